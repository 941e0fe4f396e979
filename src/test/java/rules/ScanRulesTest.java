package rules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.Common;
import com.activity.SelectActivity;
import com.bluetooth.BLEManager;
import com.bluetooth.BLEService;

import host.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * BLEManager's scan for an SS201, fed sightings of devices chosen here: the stored address connects at its
 * first sighting, and others are ignored for 10 s after the scan starts; after that a device connects only
 * when seen a second time within 320 ms, and a candidate being confirmed holds off other devices.
 */
public class ScanRulesTest extends AppTest {
    private final List<String> connected = new ArrayList<>();

    private BluetoothDevice device(String address) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName("SS201 SEIKO");
        shadowOf(d).setGattConnectionInterceptor(g -> connected.add(address));
        return d;
    }

    private void seen(BluetoothDevice d) {
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            cb.onLeScan(d, -60, new byte[0]);
        }
    }

    private List<String> connectedTo() {
        List<String> c = new ArrayList<>(connected);
        connected.clear();
        return c;
    }

    @Test
    public void storedAddressWindowThenSecondSighting() {
        String stored = "C0:00:00:00:02:0A", other = "C0:00:00:00:02:0B", third = "C0:00:00:00:02:0C";
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("SS201_MAC_ADDRESS", stored).commit();
        phone.app.startService(new Intent(phone.app, BLEService.class));
        phone.launch(SelectActivity.class, new Intent());
        Common.IS_SS201 = true;
        BLEManager ble = BLEManager.sharedBLE();
        ble.setActivityClass(phone.top());
        BluetoothDevice s = device(stored), x = device(other), y = device(third);

        // the stored address connects at once; another device seen twice meanwhile is ignored
        ble.startScan();
        seen(x);
        seen(x);
        seen(s);
        assertEquals(List.of(stored), connectedTo());

        // a new scan: for 10 s only the stored address would do
        ble.startScan();
        long start = System.currentTimeMillis();
        seen(x);
        seen(x);
        phone.waitFor(9000 - (System.currentTimeMillis() - start));
        seen(x);
        seen(x);
        assertEquals(List.of(), connectedTo());

        // after 10 s: the first sighting of y makes it the candidate; x is held off while y is confirmed
        phone.waitFor(10300 - (System.currentTimeMillis() - start));
        seen(y);
        seen(x);
        seen(x);
        assertEquals(List.of(), connectedTo());
        // y seen again too late (past 320 ms) is a first sighting again; within 320 ms it connects
        phone.waitFor(800);
        seen(y);
        assertEquals(List.of(), connectedTo());
        phone.waitFor(100);
        seen(y);
        assertEquals(List.of(third), connectedTo());
    }
}
