package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.Common;
import com.activity.R;
import com.bluetooth.SS201_BLEData;

import host.AppTest;

import org.junit.Test;

import ss201.ss201RadioTop;

/** Radio edit mode, the name editor (19 bytes), save, cancel, delete (its alarms fall back to sound 1). */
public class RadioEditTest extends AppTest {

    private boolean listShown() {
        return phone.top().findViewById(R.id.list_view).getVisibility() == View.VISIBLE;
    }

    private void alarmWithSound(int no, int sound) {
        Common.AlarmInfo a = Common.shared().new AlarmInfo();
        a.alarmNo = no; a.on = 1; a.alarmHour = 6; a.alarmMinute = 10 * no; a.alarmVolume = 10; a.alarmSound = sound;
        SS201_BLEData.shared().sendAlarmInfo(a);   // an alarm saved earlier with this sound
    }

    @Test
    public void editSaveCancelDelete() {
        ss201.storePreset(1, "77.5", "NHK FM");
        ss201.storePreset(2, "80.0", "TOKYO FM");
        ss201.storePreset(3, "81.3", "J-WAVE");
        connectedSS201();
        alarmWithSound(1, 7);   // preset 2
        alarmWithSound(2, 6);   // preset 1
        waitUntil("two alarms known", 3000, () -> SS201_BLEData.shared().BLE_ALARM.size() == 2);
        phone.tap("imgFm", 0);
        waitUntil("radio screen", 5000, () -> on(ss201RadioTop.class) && shows("J-WAVE"));

        // edit mode
        ss201.takeLog();
        phone.tap("action_edit", 0);
        assertTrue(shows("Done"));
        assertTrue(ss201.takeLog().contains("screen 132 (FM edit)"));

        // the name editor on preset 2: seek there (edit seek), a name over 19 bytes, save
        phone.tap("channel_name", 1);
        assertFalse(listShown());
        assertTrue(shows("Save") && shows("Cancel"));
        phone.touch("btnSeekNext", true);
        phone.touch("btnSeekNext", false);
        waitUntil("80.1 shown in the editor", 3000, () -> "80.1".equals(ss201.tunedMHz()) && shows("80.1"));
        assertTrue(ss201.takeLog().contains("in  ffe3 14 01"));
        phone.type("stationName", "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        phone.tap("action_edit", 0);
        waitUntil("preset 2 renamed on the clock", 3000, () -> "80.1".equals(ss201.preset(2)[0]));
        assertArrayEquals(new String[]{"80.1", "ABCDEFGHIJKLMNOPQRS"}, ss201.preset(2));
        waitUntil("list back with the new name", 3000, () -> listShown() && shows("ABCDEFGHIJKLMNOPQRS"));
        assertFalse(shows("ABCDEFGHIJKLMNOPQRST"));

        // cancel: nothing sent, the old name stays
        phone.tap("channel_name", 2);
        assertFalse(listShown());
        phone.type("stationName", "Nope");
        phone.waitFor(500);   // the editor's own screen state reaches the clock first
        ss201.takeLog();
        phone.tap("action_cancel", 0);
        waitUntil("list back", 3000, this::listShown);
        phone.waitFor(500);
        String log = ss201.takeLog();
        assertFalse(log, log.contains("name"));
        assertArrayEquals(new String[]{"81.3", "J-WAVE"}, ss201.preset(3));
        assertTrue(shows("J-WAVE") && !shows("Nope"));

        // delete preset 2 by its handle: the clock forgets it, its alarm falls back to sound 1
        phone.tap("item_swip", 1);
        phone.tap("item_del", 0);
        waitUntil("preset 2 deleted", 3000, () -> ss201.preset(2) == null);
        waitUntil("alarm 1 back on sound 1", 3000, () -> ss201.alarms().get(0).sound == 1);
        assertEquals(6, ss201.alarms().get(1).sound);
        assertFalse(shows("ABCDEFGHIJKLMNOPQRS"));
        assertTrue(shows("Not registered"));
    }
}
