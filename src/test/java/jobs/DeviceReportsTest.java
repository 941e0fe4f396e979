package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Common;
import com.bluetooth.SS201_BLEData;

import host.AppTest;
import host.SS201Clock;

import org.junit.Before;
import org.junit.Test;

import ss201.ss201Activity;
import ss201.ss201AlarmTop;

/**
 * A report the clock sends on its own reaches the open screen through SS201_BLEData.parseData; malformed
 * packets on the same link are refused and change nothing.
 */
public class DeviceReportsTest extends AppTest {

    /** The SS201, able to send a raw packet on its report characteristic as a faulty clock would. */
    static class RawClock extends SS201Clock {
        RawClock(String address) {
            super(address);
        }

        void sendRaw(int... v) {
            byte[] p = new byte[v.length];
            for (int i = 0; i < v.length; i++) p[i] = (byte) v[i];
            notifyApp(gatt.getService(uuid("ffe0")).getCharacteristic(uuid("ffe1")), p);
        }
    }

    private RawClock clock;

    @Before
    public void rawClock() {
        ss201 = clock = new RawClock("C0:00:00:00:02:01");
    }

    @Test
    public void deviceAlarmReportShownAndMalformedRefused() {
        saved(1, false, false);
        clock.putOnAir();
        launch();
        waitUntil("SS201 connected", 20000, () -> on(ss201Activity.class) && Common.isConnectedToSS201());
        phone.waitFor(500);
        phone.tap("alermButton", 0);
        waitUntil("alarm screen with the device alarm", 5000, () -> on(ss201AlarmTop.class) && shows("7:00"));

        // the clock's own alarm button: cmd 6 reaches the open alarm screen
        clock.setDeviceAlarm(true, 6, 45);
        waitUntil("6:45 shown", 3000, () -> shows("6:45"));

        // malformed: short and long alarm reports, empty, unknown command, short volume, mode out of range
        SS201_BLEData data = SS201_BLEData.shared();
        byte fmVolume = data.BLEDATA_VOL_FM;
        int mode = data.BLEDATA_MODE_APP;
        clock.sendRaw(6, 1, 5);
        clock.sendRaw(6, 1, 5, 30, 0);
        clock.sendRaw();
        clock.sendRaw(99, 1);
        clock.sendRaw(1, 20);
        clock.sendRaw(0, 9);
        phone.waitFor(500);
        assertTrue(shows("6:45"));
        assertEquals(6, data.DEVICE_ALARM_HOUR);
        assertEquals(45, data.DEVICE_ALARM_MIN);
        assertEquals(fmVolume, data.BLEDATA_VOL_FM);
        assertEquals(mode, data.BLEDATA_MODE_APP);
        clock.sendRaw(6, 1, 9, 5);   // then a good one: the link still works
        waitUntil("9:05 shown", 3000, () -> shows("9:05"));
        assertTrue(on(ss201AlarmTop.class));
    }
}
