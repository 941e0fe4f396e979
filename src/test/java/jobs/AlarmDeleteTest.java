package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.Common;
import com.bluetooth.SS201_BLEData;

import host.AppTest;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import ss201.ss201AlarmTop;

/** Alarms deleted in edit mode (handle, then delete) and by a swipe (SwipeHelper's delete button). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the swiped row's button is drawn, then touched where it shows
public class AlarmDeleteTest extends AppTest {

    @Test
    public void deleteByHandleAndBySwipe() {
        connectedWithAppAlarms();
        // Alarms an earlier use stored on the clock: 1 at 8:05, 2 at 6:30.
        int[][] stored = {{1, 8, 5}, {2, 6, 30}};
        for (int[] s : stored) {
            Common.AlarmInfo a = Common.shared().new AlarmInfo();
            a.alarmNo = s[0]; a.on = 1; a.alarmHour = s[1]; a.alarmMinute = s[2]; a.alarmVolume = 10; a.alarmSound = 1;
            SS201_BLEData.shared().sendAlarmInfo(a);
        }
        waitUntil("alarms stored", 2000, () -> ss201.alarms().size() == 2);
        phone.tap("alermButton", 0);
        waitUntil("alarm screen", 5000, () -> on(ss201AlarmTop.class));
        assertTrue(shows("6:30") && shows("8:05"));

        // Edit mode: the first row's handle shows its delete button, which deletes 6:30 (number 2).
        phone.tap("action_edit", 0);
        assertTrue(shows("Done"));
        phone.tap("item_swip", 0);
        phone.tap("item_del", 0);
        waitUntil("alarm 2 deleted on the device", 2000, () -> ss201.alarms().size() == 1);
        assertEquals(1, ss201.alarms().get(0).no);
        assertTrue(!shows("6:30") && shows("8:05"));
        phone.tap("action_edit", 0);   // Done

        // A swipe to the left on the first row (8:05, number 1) uncovers its delete button; a tap on it deletes.
        phone.swipe("list_view", 0);
        assertTrue("swiped open", ((ViewGroup) phone.find("list_view", 0)).getChildAt(0).getTranslationX() < 0);
        phone.pressButton("Delete");
        waitUntil("alarm 1 deleted on the device", 2000, () -> ss201.alarms().isEmpty());
        assertTrue(!shows("8:05") && shows("No alarms"));
    }
}
