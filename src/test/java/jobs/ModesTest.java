package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;


import host.AppTest;

import org.junit.Test;

import ss201.ss201Activity;
import ss201.ss201RadioTop;

/**
 * The mode buttons set the clock's mode; music opens the phone's music app and FM the radio screen once
 * the clock reports that mode; night, relax and clock only change the mode.
 */
public class ModesTest extends AppTest {
    private void mode(String button, int mode) {
        phone.waitFor(600);   // the main screen drops a tap within 500 ms of the last one
        phone.pressButton(button);
        waitUntil("mode " + mode, 3000, () -> ss201.mode() == mode);
    }

    @Test
    public void modeButtonsChangeTheClocksMode() {
        connectedSS201();
        phone.external.clear();

        mode("Music", 2);
        waitUntil("music app opened", 2000, () -> phone.external.contains(Intent.ACTION_MAIN));
        assertTrue(on(ss201Activity.class));

        phone.waitFor(600);
        phone.tap("imgFm", 0);
        waitUntil("radio screen", 3000, () -> on(ss201RadioTop.class));
        assertEquals(3, ss201.mode());
        phone.back();
        waitUntil("back on the main screen", 2000, () -> on(ss201Activity.class));

        mode("Night", 4);
        mode("Relax", 5);
        mode("Clock", 1);
        assertEquals("only music opened another app", 1, phone.external.size());
        assertTrue(on(ss201Activity.class));
    }
}
