package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.SeekBar;


import host.AppTest;

import org.junit.Test;

import ss201.ss201Activity;
import ss201.ss201Setting;

/**
 * The SS201 settings screen. Its brightness, bass and auto power off sliders show and send the clock's
 * settings and take the clock's values back when it reports them; the power-off notice shows when auto power
 * off is first turned on, until its "don't show" box is ticked; the startup-sync switch is saved; the version
 * is shown; Back returns to the main screen.
 */
public class SettingsTest extends AppTest {
    private static final String NOTICE = "Auto power off is on";

    private int progress(String id) {
        return ((SeekBar) phone.find(id, 0)).getProgress();
    }

    @Test
    public void slidersNoticeSwitchVersionAndBack() {
        connectedOnSettings();
        waitUntil("settings screen state sent", 2000, () -> ss201.takeLog().contains("screen 139"));
        assertTrue(shows("ver 2.0.0"));
        assertEquals("brightness 3 on the clock is step 2", 2, progress("seekBarbrtigh"));

        phone.slide("seekBarbrtigh", 4);
        phone.slide("seekBarBass", 2);
        waitUntil("brightness and bass sent", 2000, () -> ss201.brightness() == 5 && ss201.bass() == 2);
        assertFalse(shows(NOTICE));
        phone.slide("seekBarPoff", 2);
        waitUntil("auto power off sent", 2000, () -> ss201.autoPowerOff() == 30);
        assertTrue("notice on first turning it on", shows(NOTICE));
        phone.tap("show_message", 0);
        phone.pressButton("OK");
        assertFalse(shows(NOTICE));
        phone.slide("seekBarPoff", 0);
        phone.slide("seekBarPoff", 1);
        waitUntil("15 min sent", 2000, () -> ss201.autoPowerOff() == 15);
        assertFalse("box ticked: no notice", shows(NOTICE));

        // moved while the link is down, the sliders go back to what the clock reports when it returns
        ss201.takeOffAir();
        ss201.dropLink();
        waitUntil("link down", 3000, () -> !linked());
        phone.slide("seekBarbrtigh", 0);
        phone.slide("seekBarBass", 0);
        phone.slide("seekBarPoff", 4);
        phone.waitFor(400);
        phone.pressButton("Back");
        waitUntil("main screen", 2000, () -> on(ss201Activity.class));
        phone.waitFor(600);
        phone.tap("settingButton", 0);
        waitUntil("settings again", 2000, () -> on(ss201Setting.class));
        assertEquals("reopened, it shows the chosen step", 4, progress("seekBarPoff"));
        ss201.putOnAir();
        waitUntil("sliders follow the clock", 8000,
                () -> progress("seekBarbrtigh") == 4 && progress("seekBarBass") == 2 && progress("seekBarPoff") == 1);
        assertEquals(15, ss201.autoPowerOff());

        // startup sync switch, then back to the main screen
        phone.tap("toggleButton", 0);
        assertEquals("ON", phone.app.getSharedPreferences("DataStore", Context.MODE_PRIVATE).getString("SwitchDataSS201", ""));
        phone.pressButton("Back");
        waitUntil("main screen", 2000, () -> on(ss201Activity.class));
        phone.waitFor(500);
        assertEquals("ON", phone.app.getSharedPreferences("DataStore", Context.MODE_PRIVATE).getString("SwitchDataSS201", ""));
    }
}
