package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.AppTest;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ss201.ss201Activity;
import ss501.ss501Activity;

import java.time.LocalDate;

/**
 * Launch with startup sync ON for the saved device connects first, then opens its main screen marked
 * success (the clock set), or marked failed when the connect times out. The methods run in name order: the
 * app's BLE singletons live on between them, as in one process.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupSyncTest extends AppTest {
    static final String SYNCED = "The time has been synchronised.";

    @Test
    public void a_ss201ConnectsFirstThenOpensMarkedSuccess() {
        saved(1, true, false);
        ss201.putOnAir();
        launch();
        waitUntil("SS201 main screen", 8000, () -> on(ss201Activity.class));
        assertTrue("connected before the screen opened", ss201.isConnected());
        assertTrue(shows(SYNCED));
        waitUntil("clock sent", 3000, () -> ss201.clockSetTo() != null);
    }

    @Test
    public void b_ss501SendsTheClockDisconnectsThenOpensMarkedSuccess() {
        saved(2, false, true);
        ss501.putOnAir();
        boolean[] linked = {false};
        launch();
        waitUntil("SS501 main screen", 8000, () -> {
            linked[0] |= ss501.isConnected();
            return on(ss501Activity.class);
        });
        assertTrue("linked before the screen opened", linked[0]);
        waitUntil("the clock set", 1500, () -> ss501.time() != null);  // at the next whole second
        assertEquals("the weekday", LocalDate.now().getDayOfWeek().getValue(), ss501.time()[6]);
        assertTrue(shows(SYNCED));
        waitUntil("SS501 link closed", 3000, () -> !ss501.isConnected());
    }

    @Test
    public void c_ss501OffAirOpensMarkedFailed() {
        saved(2, false, true);
        launch();
        waitUntil("SS501 main screen", 8000, () -> on(ss501Activity.class));
        assertFalse(shows(SYNCED));
        // marked failed: the screen goes on trying on its own and then reports the failure
        waitUntil("failure message", 10000, () -> shows("Could not connect to the device"));
        assertNull(ss501.time());
    }
}
