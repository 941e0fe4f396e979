package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import host.AppTest;

import org.junit.Test;

import java.util.ArrayList;

import ss501.ss501Activity;

/**
 * ss501Activity's sync state machine: a cancelled scan connects to nothing; a clock whose connection fails
 * is tried three times, then the expired alert shows, and its OK starts a new round; a round that finds no
 * clock ends with the time-out message after 10 s.
 */
public class SS501SyncRulesTest extends AppTest {
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean onAir;
    private int attempts;

    /** An SS501 on air whose connections fail (status 133, disconnected), as with a clock out of range. */
    private final BluetoothDevice refusing = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:05:09");

    private final Runnable advertise = new Runnable() {
        public void run() {
            if (onAir) {
                for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                    cb.onLeScan(refusing, -60, new byte[0]);
                }
            }
            main.postDelayed(this, 100);
        }
    };

    private final String EXPIRED = "Could not synchronise the time after several attempts.";
    private final String TIMED_OUT = "Could not connect to the device";

    @Test
    public void cancelRetriesExpiredAndTimeout() {
        shadowOf(refusing).setName("SS501K SEIKO");
        shadowOf(refusing).setGattConnectionInterceptor(g -> {
            attempts++;
            main.post(() -> shadowOf(g).getGattCallback().onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED));
        });
        main.post(advertise);
        phone.launch(ss501Activity.class, new Intent());
        phone.waitFor(1300);  // the phone's uptime passes 600 ms: the button ignores taps closer than that

        // cancel while scanning: the scan stops, a clock that appears is not connected, no message
        phone.tap("syncButton", 0);
        phone.waitFor(1500);
        phone.tap("progressBar", 0);
        onAir = true;
        phone.waitFor(1500);
        assertEquals(0, attempts);
        assertTrue("scan stopped", shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertFalse(shows(TIMED_OUT));
        assertTrue(phone.find("syncButton", 0).isEnabled());
        assertEquals(View.INVISIBLE, phone.top().findViewById(com.activity.R.id.progressBar).getVisibility());

        // failing connections: two retries, then the expired alert
        phone.tap("syncButton", 0);
        waitUntil("expired alert", 15000, () -> shows(EXPIRED));
        assertEquals(3, attempts);

        // its OK starts a new round; with no clock found it times out after 10 s
        onAir = false;
        long ok = System.currentTimeMillis();
        phone.pressButton("OK");
        waitUntil("time-out message", 15000, () -> shows(TIMED_OUT));
        long took = System.currentTimeMillis() - ok;
        assertTrue("timed out after " + took + " ms", took >= 9000);
        assertEquals(3, attempts);
    }
}
