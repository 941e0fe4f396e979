/*
 * Checks start-up with AppTest's launch(): with no saved device, BLEService is up at once, the
 * splash still shows at 2.5 s and selection follows within 2 s more; with the SS201 saved, its
 * main screen opens unlinked, since the clock never advertises.
 */
package jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.activity.SelectActivity;
import com.activity.SplashActivity;
import com.bluetooth.BLEService;

import host.AppTest;

import org.junit.Test;

import ss201.ss201Activity;

/** Launch starts BLEService, then opens device selection after 3 s, or the saved device's screen. */
public class LaunchTest extends AppTest {
    @Test
    public void noSavedDeviceOpensSelectionAfterThreeSeconds() {
        launch();
        assertNotNull("BLEService started", BLEService.shared);
        // 2.5 s plus the 2 s wait brackets the 3 s delay: selection must arrive between 2.5 and
        // 4.5 s.
        phone.waitFor(2500);
        assertTrue(on(SplashActivity.class));
        waitUntil("device selection", 2000, () -> on(SelectActivity.class));
        assertTrue(shows("SS201"));
    }

    @Test
    public void savedSS201OpensItsMainScreen() {
        saved(1, false, false);
        launch();
        waitUntil("SS201 main screen", 5000, () -> on(ss201Activity.class));
        assertFalse(ss201.isConnected());
    }
}
