package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.preference.PreferenceManager;


import host.AppTest;
import host.FakeClock;

import org.junit.Test;

import java.util.List;

import ss201.ss201Activity;

/**
 * The SS201 link. The app scans, picks the SS201 by its name among other clocks, connects, discovers,
 * enables notifications and saves the address; after a drop it reconnects; when the clock's notifications go
 * silent (its 2902 descriptor reset) the watchdog writes the descriptor again and the reports flow again.
 */
public class SS201LinkTest extends AppTest {
    private final StringBuilder seen = new StringBuilder();

    private boolean logged(String text) {
        seen.append(ss201.takeLog());
        return seen.indexOf(text) >= 0;
    }

    @Test
    public void linksReconnectsAndReRegistersSilentNotify() {
        saved(1, false, false);
        ss501.putOnAir();   // another clock advertising: not an SS201
        ss201.putOnAir();
        launch();
        waitUntil("SS201 linked", 15000, () -> on(ss201Activity.class) && linked() && logged("screen 130"));
        assertTrue(seen.toString(), seen.indexOf("services discovered") >= 0 && seen.indexOf("in  descriptor 2902 01 00") >= 0);
        assertFalse("the SS501 is not chosen", ss501.isConnected());
        assertEquals(ss201.address(), PreferenceManager.getDefaultSharedPreferences(phone.app).getString("SS201_MAC_ADDRESS", ""));

        // the link drops: the app scans and links again, notifications enabled anew
        ss201.dropLink();
        seen.setLength(0);
        waitUntil("relinked", 15000, () -> logged("connect request") && linked() && logged("notify on") && logged("screen 130"));

        // the clock's subscription is reset: its reports are dropped until the app writes 2902 again
        phone.waitFor(1000);
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ss201.address())).getBluetoothGatts();
        BluetoothGattDescriptor ccc = gatts.get(gatts.size() - 1).getService(FakeClock.uuid("ffe0"))
                .getCharacteristic(FakeClock.uuid("ffe1")).getDescriptor(FakeClock.CCC);
        ccc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        seen.setLength(0);
        waitUntil("notify silent", 5000, () -> logged("notify dropped"));
        waitUntil("descriptor written again", 8000, () -> logged("in  descriptor 2902 01 00"));
        int rewritten = seen.indexOf("in  descriptor 2902 01 00");
        waitUntil("screen state resent after the reset", 8000,
                () -> logged("screen 130") && seen.indexOf("screen 130") > rewritten && seen.lastIndexOf("out ") > rewritten);
    }
}
