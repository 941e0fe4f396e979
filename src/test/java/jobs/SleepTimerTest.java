/*
 * Runs one launch against the simulated SS201 clock. The sleep button is tried unconnected, then
 * connected; a countdown is picked on the wheels, started and cancelled; a second one is started
 * and left to run out while Robolectric's main-looper clock is advanced. Each check on the cancel
 * button waits for the device's report, not for the tap.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bluetooth.SS201_BLEData;

import host.AppTest;

import org.junit.Test;

import java.time.Duration;

import ss201.ss201Activity;
import ss201.ss201SleepSetting;

/** The sleep timer screen opens when connected, its wheels choose 1 to 120 minutes, start and cancel. */
public class SleepTimerTest extends AppTest {

    /**
     * Reads SleepCancel on whichever activity is on top, so the result only means something while
     * the sleep setting screen is showing.
     */
    private boolean cancelEnabled() {
        return phone.top().findViewById(com.activity.R.id.SleepCancel).isEnabled();
    }

    @Test
    public void startCountdownAndCancel() {
        saved(1, false, false);
        launch();
        waitUntil("main screen", 10000, () -> on(ss201Activity.class));
        phone.tap("sleepButton", 0);
        assertTrue("not connected: the sleep timer stays shut", on(ss201Activity.class));
        ss201.putOnAir();
        // A countdown of zero or more is taken as the sign that the clock's sleep report has been
        // parsed.
        waitUntil("connected, countdown known", 20000, () -> SS201_BLEData.shared().BLEDATA_SLEEP_COUNT_DOWN >= 0);
        phone.waitFor(500);
        phone.tap("sleepButton", 0);
        assertTrue(on(ss201SleepSetting.class));
        assertFalse("no countdown running: cancel is off", cancelEnabled());

        // From the last setting, 2:00, to 1:02; started, then cancelled.
        pick("recycleHour", "1");
        pick("recycleMin", "02");
        phone.tap("SleepStart", 0);
        // The wheels read 1 hour and 02 minutes, so 60 + 2 = 62 minutes reach the device.
        waitUntil("device counting 62 minutes", 3000, () -> ss201.sleepCountdown() == 62);
        // Cancel is enabled by the device's report of the running countdown, which can come after
        // the value above, so it gets its own wait.
        waitUntil("device report enables cancel", 3000, this::cancelEnabled);
        // Empties the clock's log so that the check after the cancel only sees what the cancel
        // sent.
        ss201.takeLog();
        phone.tap("SleepCancel", 0);
        waitUntil("device timer off", 3000, () -> ss201.sleepCountdown() == 0);
        assertTrue(ss201.takeLog().contains("sleep timer off"));
        assertFalse(cancelEnabled());

        // 0:02 started; two minutes on the device: it counts down to 0 and reports; the screen follows.
        pick("recycleHour", "0");
        // Only the hour wheel moves; the minutes stay at 02 from before, giving 0:02, which is 2
        // minutes.
        phone.tap("SleepStart", 0);
        waitUntil("device counting 2 minutes", 3000, () -> ss201.sleepCountdown() == 2);
        waitUntil("cancel on", 3000, this::cancelEnabled);
        // Advances the main looper by 121 seconds, one second past the two-minute countdown, so
        // the device reaches zero and reports it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        // Lets the work posted during that idle run, so the screen takes the report before the
        // checks.
        phone.settle();
        assertEquals(0, ss201.sleepCountdown());
        assertFalse("countdown over: cancel is off", cancelEnabled());
    }
}
