package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.Common;
import com.activity.SelectActivity;
import com.bluetooth.BLEService;
import com.bluetooth.SS201_BLE;

import host.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * SS201_BLE's connect state machine, driven directly with a delegate that records what it is told: a
 * time-out is reported while the scan goes on; a dropped device is reconnected without telling the UI it
 * disconnected; Bluetooth turned off during a link asks to turn it on, but not when no link is wanted.
 */
public class SS201ConnectRulesTest extends AppTest {
    private final List<String> told = new ArrayList<>();

    private synchronized void tell(String s) {
        told.add(s);
    }

    private synchronized boolean wasTold(String s) {
        return told.contains(s);
    }

    private synchronized void forget() {
        told.clear();
    }

    private final SS201_BLE.SS201_BLEDelegate recorder = new SS201_BLE.SS201_BLEDelegate() {
        public void SS201_didConnected(boolean synced) { tell("didConnected"); }
        public void SS201_didDisconnected() { tell("didDisconnected"); }
        public boolean SS201_requestBTOn() { tell("requestBTOn"); return true; }
        public void SS201_BLEReceiveCmd(int cmd) { }
        public void SS201_performCleanData() { }
        public void SS201_sendDone() { }
        public void SS201_BTFuncDisable() { tell("BTFuncDisable"); }
        public void SS201_connectFailed() { tell("connectFailed"); }
    };

    private void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        phone.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        phone.settle();
    }

    private void waitNewLink(String what) {
        StringBuilder log = new StringBuilder();
        waitUntil(what, 5000, () -> log.append(ss201.takeLog()).indexOf(": connected\n") >= 0 && ss201.isConnected());
    }

    @Test
    public void timeoutDropAndBluetoothOff() {
        phone.app.startService(new Intent(phone.app, BLEService.class));
        phone.launch(SelectActivity.class, new Intent());
        Common.IS_SS201 = true;
        SS201_BLE ble = SS201_BLE.shared();
        ble.setActivity(phone.top());
        ble.delegate = recorder;

        // time-out: reported after the given time; the scan goes on and finds the clock when it appears
        long start = System.currentTimeMillis();
        ble.connect(1500);
        waitUntil("time-out reported", 4000, () -> wasTold("connectFailed"));
        assertTrue(System.currentTimeMillis() - start >= 1500);
        assertEquals(Common.BLEConnectState.Connecting, ble.getConnectState());
        ss201.putOnAir();
        waitNewLink("connected after the time-out");
        waitUntil("connect reported", 2000, () -> wasTold("didConnected"));
        assertEquals(Common.BLEConnectState.Connected, ble.getConnectState());

        // the device drops: the app scans again and reconnects, the screen is not told of a disconnect
        forget();
        ss201.dropLink();
        waitNewLink("reconnected after the drop");
        assertEquals(Common.BLEConnectState.Connected, ble.getConnectState());
        assertTrue(wasTold("BTFuncDisable"));
        assertFalse(wasTold("didDisconnected"));

        // Bluetooth off during the link: the app asks to turn it on
        forget();
        bluetooth(false);
        assertTrue(wasTold("requestBTOn"));
        assertEquals(Common.BLEConnectState.ConnectNone, ble.getConnectState());

        // Bluetooth back on: the wanted scan starts again by itself
        bluetooth(true);
        waitNewLink("reconnected when Bluetooth is back");

        // no link wanted (the app disconnected): Bluetooth off asks for nothing
        ble.disconnect();
        phone.settle();
        forget();
        bluetooth(false);
        assertTrue(wasTold("BTFuncDisable"));
        assertFalse(wasTold("requestBTOn"));
        assertEquals(Common.BLEConnectState.ConnectNone, ble.getConnectState());
    }
}
