package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.Common;
import com.bluetooth.SS201_BLE;

import host.AppTest;

import org.junit.Test;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;


/**
 * The sync button pings the clock, writes the phone's time at the next whole second and shows the
 * success message; with the clock gone it shows the failure message after the 30 s connect time-out; a tap
 * on the spinner cancels a sync, so no time is written when the clock comes back.
 */
public class TimeSyncTest extends AppTest {
    private static final String SUCCESS = "The time has been synchronised.";
    private static final String FAILURE = "Could not connect to the device.";

    private boolean spinner() {
        return phone.top().findViewById(com.activity.R.id.progressBarSyncBtn).getVisibility() == View.VISIBLE;
    }

    @Test
    public void syncWritesClockFailsWhenGoneAndCancels() {
        connectedSS201();
        phone.waitFor(1000);
        ss201.takeLog();

        // tap just after a second starts: the clock must be written in the next second, not this one
        phone.waitFor(1000 - System.currentTimeMillis() % 1000);
        while (System.currentTimeMillis() % 1000 > 500) Thread.yield();
        LocalDateTime tapped = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        phone.tap("syncButton", 0);
        waitUntil("success message", 4000, () -> shows(SUCCESS));
        String log = ss201.takeLog();
        assertTrue(log, log.contains("ping") && log.indexOf("ping") < log.indexOf("clock set to"));
        LocalDateTime set = ss201.clockSetTo();
        assertNotNull(set);
        assertTrue("written at the next whole second: tapped " + tapped + ", set " + set, set.isAfter(tapped));
        assertTrue("the phone's time: " + set, Math.abs(Duration.between(set, LocalDateTime.now()).getSeconds()) <= 2);
        assertTrue(log, log.contains("(weekday byte " + set.getDayOfWeek().getValue() + ")"));
        assertFalse("the ping's time-out ended with its answer", SS201_BLE.shared().removeFailsafeTimer());
        phone.pressButton("OK");
        assertFalse(shows(SUCCESS));

        // the clock leaves: the sync fails after the connect time-out
        ss201.takeOffAir();
        ss201.dropLink();
        phone.waitFor(1000);
        phone.tap("syncButton", 0);
        assertTrue(spinner());
        phone.waitFor(25000);
        assertFalse(shows(FAILURE));
        waitUntil("failure message", 7000, () -> shows(FAILURE));
        assertFalse(spinner());
        phone.pressButton("OK");

        // a sync cancelled from its spinner writes nothing when the clock comes back
        phone.waitFor(600);
        phone.tap("syncButton", 0);
        assertTrue(spinner());
        phone.waitFor(700);
        phone.tap("progressBarSyncBtn", 0);
        assertFalse(spinner());
        LocalDateTime before = ss201.clockSetTo();
        ss201.putOnAir();
        waitUntil("linked again", 20000, () -> ss201.isConnected()
                && SS201_BLE.shared().getConnectState() == Common.BLEConnectState.Connected);
        phone.waitFor(2500);
        assertEquals("no time written", before, ss201.clockSetTo());
        assertFalse(shows(SUCCESS) || shows(FAILURE));
    }
}
