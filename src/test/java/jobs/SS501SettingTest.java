/*
 * Walks the SS501 settings screen from the main screen. The toggle writes "SwitchData" to the
 * "DataStore" preferences at once. The toolbar arrow returns to the main screen, and a later visit
 * shows the saved switch state. "Change model" leaves only device selection on the stack.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.activity.SelectActivity;

import host.AppTest;

import org.junit.Test;

import ss501.ss501Activity;
import ss501.ss501Setting;

/** SS501 settings: toolbar back, the startup-sync switch saved as "SwitchData", version, model change. */
public class SS501SettingTest extends AppTest {

    /**
     * Returns null if the switch was never written.
     */
    private String switchData() {
        return phone.app.getSharedPreferences("DataStore", Context.MODE_PRIVATE).getString("SwitchData", null);
    }

    /** The toolbar's up arrow, as the user taps it. */
    private void tapToolbarBack() {
        // The up arrow has no id to find, so the first ImageButton child of the toolbar stands for
        // it.
        Toolbar bar = (Toolbar) phone.find("tool_bar", 0);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (v instanceof ImageButton) {
                v.performClick();
                // Settles so the back navigation finishes before the caller checks the screen.
                phone.settle();
                return;
            }
        }
        throw new AssertionError("no up arrow on the toolbar");
    }

    @Test
    public void switchVersionBackAndModelChange() {
        saved(2, false, false);
        launch();
        waitUntil("SS501 main screen", 5000, () -> on(ss501Activity.class));
        phone.tap("settingButton", 0);
        assertTrue(on(ss501Setting.class));
        assertTrue(shows("ver 2.0.0") && shows("ClockSync"));

        phone.tap("toggleButton", 0);
        assertEquals("ON", switchData());
        tapToolbarBack();
        assertTrue(on(ss501Activity.class));

        phone.waitFor(1000);  // the button ignores a second tap within 600 ms
        phone.tap("settingButton", 0);
        // The reopened screen must read the stored "ON" back, not start from a default.
        assertTrue("the switch comes back ON", ((ToggleButton) phone.find("toggleButton", 0)).isChecked());
        phone.tap("toggleButton", 0);
        assertEquals("OFF", switchData());

        phone.pressButton("Change model");
        assertTrue(on(SelectActivity.class));
        // A stack of one shows that the SS501 main and settings screens were closed, not left
        // beneath selection.
        assertEquals(1, phone.stack.size());
    }
}
