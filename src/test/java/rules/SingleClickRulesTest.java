package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;
import android.view.View;

import com.Common;
import com.bluetooth.BLEManager;
import com.onSingleClickListener;

import host.AppTest;
import host.FakeClock;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ss201.ss201Activity;
import ss201.ss201Setting;

/**
 * Rules of jobs 4 to 11: the tap guards (onSingleClickListener's 600 ms per button, the main screen's 500 ms
 * across its buttons), the 30 ms debounce of slider sends, and BLEManager's notify watchdog. The methods run
 * in name order: the first links a clock, the later ones need none.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SingleClickRulesTest extends AppTest {
    private final StringBuilder seen = new StringBuilder();

    private int count(String text) {
        seen.append(ss201.takeLog());
        int n = 0;
        for (int i = seen.indexOf(text); i >= 0; i = seen.indexOf(text, i + 1)) n++;
        return n;
    }

    /** BLEManager's check timer: while no notification has come since the link, it writes 2902 again every
     *  3 s; once one comes it resends the screen state and stops. */
    @Test
    public void a_linkWatchdogReRegistersUntilNotificationsCome() {
        saved(0, false, false);
        launch();   // BLEService up, then device selection
        waitUntil("device selection", 5000, () -> on(com.activity.SelectActivity.class));
        Common.appScreen = Common.ScreenState.ScreenState_Main;   // the screen state the watchdog resends
        final BLEManager m = BLEManager.sharedBLE();
        Common.IS_SS201 = true;
        m.delegate = new BLEManager.BleManagerCB() {
            @Override public void BleConnected() {
                // the clock loses the subscription as the link comes up: its notifications go silent
                List<BluetoothGatt> g = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ss201.address())).getBluetoothGatts();
                g.get(g.size() - 1).getService(FakeClock.uuid("ffe0")).getCharacteristic(FakeClock.uuid("ffe1"))
                        .getDescriptor(FakeClock.CCC).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            @Override public void BleDidDisconnected(boolean isBtEnabled) { }
            @Override public void BleBecomeDisable() { }
            @Override public void BlePingReply(boolean isSuccess) { }
            @Override public void BleReceivedData(byte[] data) { }
            @Override public void BlePhoneBTIsDisabled() { }
            @Override public void BleStartAutoScan() { }
        };
        m.setActivityClass(phone.top());
        ss201.putOnAir();
        m.startScan();
        waitUntil("linked", 10000, () -> m.isLink() && count("in  descriptor 2902 01 00") == 1);
        m.sendData(new byte[] {2, 3});
        waitUntil("report dropped", 2000, () -> count("notify dropped") == 1);
        waitUntil("descriptor written again", 4000, () -> count("in  descriptor 2902 01 00") == 2);
        assertEquals("nothing else sent meanwhile", 0, count("screen 130"));

        m.sendData(new byte[] {2, 3});
        waitUntil("report delivered", 2000, () -> count("out 02 03") == 1);
        waitUntil("screen state resent", 4000, () -> count("screen 130") == 1);
        int writes = count("in  descriptor 2902 01 00");
        phone.waitFor(3500);
        assertEquals("stopped", writes, count("in  descriptor 2902 01 00"));
        assertEquals(1, count("screen 130"));
        m.delegate = null;
    }

    /** ss201Activity drops a tap on any of its buttons within 500 ms of the last one it took. */
    @Test
    public void b_mainScreenButtonsShareA500msGuard() {
        saved(1, false, false);
        launch();
        waitUntil("main screen", 6000, () -> on(ss201Activity.class));
        phone.waitFor(600);
        phone.pressButton("Night");
        phone.tap("settingButton", 0);   // 300 ms later: dropped
        assertTrue(on(ss201Activity.class));
        phone.waitFor(700);
        phone.tap("settingButton", 0);
        waitUntil("settings", 2000, () -> on(ss201Setting.class));
    }

    /** A button's second click within 600 ms (inclusive) is dropped; a dropped click restarts the 600 ms. */
    @Test
    public void c_singleClickListenerDropsClicksWithin600ms() {
        final int[] clicks = {0};
        View button = new View(phone.app);
        button.setOnClickListener(new onSingleClickListener() {
            @Override public void onSingleClick(View v) {
                clicks[0]++;
            }
        });
        idle(1000);
        button.performClick();
        assertEquals(1, clicks[0]);
        idle(599);
        button.performClick();
        assertEquals("599 ms later: dropped", 1, clicks[0]);
        idle(600);
        button.performClick();
        assertEquals("600 ms after the dropped one: dropped", 1, clicks[0]);
        idle(601);
        button.performClick();
        assertEquals("601 ms later: taken", 2, clicks[0]);

        View other = new View(phone.app);   // each button keeps its own time
        other.setOnClickListener(new onSingleClickListener() {
            @Override public void onSingleClick(View v) {
                clicks[0]++;
            }
        });
        other.performClick();
        assertEquals(3, clicks[0]);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Slider sends are debounced: of calls less than 30 ms apart only the last is performed. */
    @Test
    public void d_sliderSendsAreDebounced() throws InterruptedException {
        List<Common.SliderMode> sent = new CopyOnWriteArrayList<>();
        Common.performSendSliderRealtime(sent::add, Common.SliderMode.BRIGHTNESS);
        Common.performSendSliderRealtime(sent::add, Common.SliderMode.BASS);
        Thread.sleep(300);
        assertEquals(List.of(Common.SliderMode.BASS), sent);
        Common.performSendSliderRealtime(sent::add, Common.SliderMode.POWEROFF);
        Thread.sleep(300);
        assertEquals(List.of(Common.SliderMode.BASS, Common.SliderMode.POWEROFF), sent);
        assertFalse(sent.contains(Common.SliderMode.BRIGHTNESS));
    }
}
