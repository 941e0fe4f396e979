/*
 * Adds an alarm, opens its repeat screen from the setting screen and toggles days there. It then
 * checks the day marks, the summary text shown back on the setting screen, and the repeat bits
 * stored on the clock.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.activity.R;

import host.AppTest;

import org.junit.Test;

import ss201.ss201AlarmRepeat;
import ss201.ss201AlarmSetting;
import ss201.ss201AlarmTop;

/** Repeat days toggled on the repeat screen, returned to the alarm setting screen and shown there as text. */
public class AlarmRepeatTest extends AppTest {

    /**
     * A day counts as chosen when its mark view on the top screen is visible; the id passed is the
     * mark, not the day's label.
     */
    private boolean marked(int markId) {
        return phone.top().findViewById(markId).getVisibility() == View.VISIBLE;
    }

    @Test
    public void daysToggledAndReturned() {
        connectedWithAppAlarms();
        phone.tap("alermButton", 0);
        waitUntil("alarm screen", 5000, () -> on(ss201AlarmTop.class));
        phone.tap("appAlarmAdd", 0);
        assertTrue(on(ss201AlarmSetting.class));
        TextView repeat = (TextView) phone.find("RepeatText", 0);
        assertEquals("Never", repeat.getText().toString());

        phone.tap("RepeatText", 0);   // the row around the label takes the touch
        assertTrue(on(ss201AlarmRepeat.class));
        phone.tap("text_mon", 0);
        phone.tap("text_wed", 0);
        phone.tap("text_sun", 0);
        // Wednesday is tapped a second time and ends off, since a tap toggles the day: Mon, Wed
        // and Sun go on, then Wed goes off, leaving Mon and Sun.
        phone.tap("text_wed", 0);
        assertTrue(marked(R.id.mark_mon) && marked(R.id.mark_sun));
        assertTrue(!marked(R.id.mark_wed) && !marked(R.id.mark_tue));

        phone.pressButton("Back");
        assertTrue(on(ss201AlarmSetting.class));
        // Only Mon and Sun remain, so the summary lists those two after Every.
        assertEquals("Every Mon, Sun", ((TextView) phone.find("RepeatText", 0)).getText().toString());

        phone.tap("action_done", 0);
        waitUntil("alarm stored", 2000, () -> ss201.alarms().size() == 1);
        // 1 + 64 gives 0x41.
        assertEquals(0x41, ss201.alarms().get(0).repeat);   // Monday bit 0, Sunday bit 6
    }
}
