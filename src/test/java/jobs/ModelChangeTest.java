package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.Common;
import com.activity.SelectActivity;
import com.bluetooth.SS201_BLE;

import host.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import ss201.ss201Activity;


/**
 * "Change model" in the SS201 settings drops the link and opens device selection in place of the
 * SS201 screens (closing the main screen without ending the app, as Common.isSwitchDevice marks it).
 */
public class ModelChangeTest extends AppTest {
    @Test
    public void modelChangeDisconnectsAndOpensSelection() {
        connectedOnSettings();

        phone.pressButton("Change model");
        waitUntil("device selection", 2000, () -> on(SelectActivity.class));
        assertEquals("the SS201 screens are gone", 1, phone.stack.size());
        assertFalse("link closed", ss201.isConnected());
        assertTrue(shows("SS201"));
        for (ShadowApplication.Wrapper w : shadowOf(phone.app).getRegisteredReceivers()) {
            assertNotEquals("the closed main screen's receiver", ss201Activity.class, w.broadcastReceiver.getClass().getEnclosingClass());
        }
        phone.waitFor(3000);
        assertFalse("not linked again", ss201.isConnected());
        assertEquals(Common.BLEConnectState.ConnectNone, SS201_BLE.shared().getConnectState());
    }
}
