package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;


import host.AppTest;
import host.SS201Clock;

import org.junit.Test;


/**
 * "Connect to a device" in the SS201 settings shows the switching popup, drops the current link and
 * links the SS201 that advertises "SS201 GATT" (a clock put in pairing mode), then shows the found message;
 * when nothing advertises that name the popup closes at the time-out with no found message, the ordinary
 * "SS201 SEIKO" clock on air not being taken instead.
 */
public class SpecifiedConnectTest extends AppTest {
    private static final String POPUP = "Switching the connected device";
    private static final String FOUND = "Connected to the device.";

    @Test
    public void connectsToTheGattDeviceOrTimesOut() {
        connectedOnSettings();

        SS201Clock other = new SS201Clock("C0:00:00:00:02:02", "SS201 GATT");
        other.putOnAir();
        phone.tap("txtSpecifyBtn", 0);
        assertTrue(shows(POPUP));
        assertFalse("button off while connecting", phone.find("txtSpecifyBtn", 0).isEnabled());
        waitUntil("found message", 10000, () -> shows(FOUND));
        assertTrue(other.isConnected());
        assertFalse(ss201.isConnected());
        assertFalse(shows(POPUP));
        assertEquals(other.address(), PreferenceManager.getDefaultSharedPreferences(phone.app).getString("SS201_MAC_ADDRESS", ""));
        phone.pressButton("OK");

        // nothing advertises "SS201 GATT" now: the popup closes at the time-out, nothing found
        other.takeOffAir();
        phone.waitFor(600);
        phone.tap("txtSpecifyBtn", 0);
        assertTrue(shows(POPUP));
        phone.waitFor(20000);
        assertTrue("still looking", shows(POPUP));
        assertFalse("the SEIKO clock is not taken for it", ss201.isConnected());
        waitUntil("time-out", 13000, () -> !shows(POPUP));
        assertTrue(phone.find("txtSpecifyBtn", 0).isEnabled());
        assertFalse(shows(FOUND));
        assertFalse(other.isConnected());
    }
}
