/*
 * Feeds raw reports straight to the shared SS201_BLEData parser through parseReport, with no
 * connection, and reads back the parsed fields. A taken report returns its command byte and a
 * refused one returns -1. The field checks after each group of refusals show that a refused report
 * writes nothing. Some tests build on state set earlier in the same method, such as the FM test's
 * preset 2 at 85.8 and the sleep test's 45 minutes.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.Common;
import com.bluetooth.SS201_BLEData;

import host.AppTest;

import org.junit.Test;

/** SS201_BLEData.parseData: each command family's length and range checks, its clamps, and what it refuses. */
public class ParseDataRulesTest extends AppTest {
    private final SS201_BLEData d = SS201_BLEData.shared();

    private void refused(int... v) {
        assertEquals("refused " + java.util.Arrays.toString(v), -1, parseReport(v));
    }

    @Test
    public void emptyAndUnknownRefused() {
        // An empty report, the unknown commands 99 and 0xFF, and 30, one past 29, the highest
        // command used here, are all refused.
        refused();
        refused(99, 1);
        refused(0xFF);
        refused(30, 1);
    }

    @Test
    public void modeAndVolumesRefuseOutOfRange() {
        // Mode 5 is taken, but 6, -1 and a bare command byte are each refused, so the mode stays
        // 5.
        assertEquals(0, parseReport(0, 5));
        assertEquals(5, d.BLEDATA_MODE_APP);
        refused(0, 6);
        refused(0, -1);
        refused(0);
        assertEquals(5, d.BLEDATA_MODE_APP);

        // Command 1 carries four volumes in this order: music, FM, drowsy, relax. 30 is taken; 31,
        // -1 and a three-volume report are each refused.
        assertEquals(1, parseReport(1, 0, 30, 7, 12));
        assertEquals(30, d.BLEDATA_VOL_FM);
        refused(1, 1, 31, 1, 1);
        refused(1, 1, 2, 3, -1);
        refused(1, 1, 2, 3);
        assertEquals(0, d.BLEDATA_VOL_MUSIC);
        assertEquals(30, d.BLEDATA_VOL_FM);
        assertEquals(7, d.BLEDATA_VOL_DROWSY);
        assertEquals(12, d.BLEDATA_VOL_RELAX);
    }

    @Test
    public void settingsClampIntoRange() {
        // Brightness arrives as 1 to 5 and is kept one lower and clamped to 0 to 4. For example, 3
        // is kept as 2, 9 is kept as 4, and 0 or -3 is kept as 0.
        int[][] brightness = {{1, 0}, {5, 4}, {9, 4}, {0, 0}, {-3, 0}, {3, 2}};   // wire value, shown 0-4
        for (int[] c : brightness) {
            assertEquals(2, parseReport(2, c[0]));
            assertEquals(c[1], d.BLEDATA_SETTING_BRIGHTNESS);
        }
        // Bass is not shifted, only clamped to 0 to 3: 7 is kept as 3 and -1 as 0.
        int[][] bass = {{2, 2}, {7, 3}, {-1, 0}};
        for (int[] c : bass) {
            assertEquals(3, parseReport(3, c[0]));
            assertEquals(c[1], d.BLEDATA_SETTING_BASS);
        }
        // Auto power off is clamped at 60, so 90 is kept as 60, and 0xFF reads as 0.
        int[][] power = {{45, 45}, {90, 60}, {0xFF, 0}};
        for (int[] c : power) {
            assertEquals(5, parseReport(5, c[0]));
            assertEquals(c[1], d.BLEDATA_SETTING_AUTO_POWER_OFF);
        }
        refused(2);
        refused(3);
        refused(5);
        // The 0 from the 0xFF case survives the three bare reports.
        assertEquals(0, d.BLEDATA_SETTING_AUTO_POWER_OFF);
    }

    @Test
    public void sleepKeepsItsMinutesOnZeroAndClamps() {
        // Command 4 holds the sleep minutes, then the countdown. The minutes are also saved to the
        // default shared preferences.
        assertEquals(4, parseReport(4, 30, 10));
        assertEquals(30, d.BLEDATA_SLEEP_MIN);
        assertEquals(10, d.BLEDATA_SLEEP_COUNT_DOWN);
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(phone.app).getInt("KEY_SS201_SLEEP_MIN", 0));
        assertEquals(4, parseReport(4, 0, 0));   // a cancel keeps the minutes
        assertEquals(30, d.BLEDATA_SLEEP_MIN);
        assertEquals(0, d.BLEDATA_SLEEP_COUNT_DOWN);
        // Both values are clamped to 120.
        assertEquals(4, parseReport(4, 125, 121));
        assertEquals(120, d.BLEDATA_SLEEP_MIN);
        assertEquals(120, d.BLEDATA_SLEEP_COUNT_DOWN);
        assertEquals(4, parseReport(4, 45, 0xF0));
        assertEquals(0, d.BLEDATA_SLEEP_COUNT_DOWN);
        // A report with only the minutes is refused, so the 45 from the previous report stays.
        refused(4, 30);
        assertEquals(45, d.BLEDATA_SLEEP_MIN);
    }

    @Test
    public void deviceAlarmNeedsFourBytesAndClampsTime() {
        // Command 6 holds an on flag, an hour and a minute.
        assertEquals(6, parseReport(6, 1, 7, 30));
        assertEquals(1, d.DEVICE_ALARM);
        assertEquals(7, d.DEVICE_ALARM_HOUR);
        assertEquals(30, d.DEVICE_ALARM_MIN);
        // Out-of-range times are clamped to 23:59 and negative ones to 0, while the flag is taken
        // as sent.
        assertEquals(6, parseReport(6, 0, 25, 61));
        assertEquals(0, d.DEVICE_ALARM);
        assertEquals(23, d.DEVICE_ALARM_HOUR);
        assertEquals(59, d.DEVICE_ALARM_MIN);
        assertEquals(6, parseReport(6, 1, -1, -1));
        assertEquals(0, d.DEVICE_ALARM_HOUR);
        assertEquals(0, d.DEVICE_ALARM_MIN);
        // Only the four-byte length is taken: three or five bytes are refused.
        refused(6, 1, 8);
        refused(6, 1, 8, 15, 0);
        assertEquals(0, d.DEVICE_ALARM_HOUR);
    }

    @Test
    public void alarmsAddSortUpdateAndDelete() {
        // Cleared so that alarm 2 counts as new.
        d.BLE_ALARM.clear();
        // The first report of an unknown number stores that number under NewAlarm.
        assertEquals(7, parseReport(7, 2, 1, 8, 5, 12, 3, 0x1F, 1));
        assertEquals("2", d.BLEDATA_PARSED_DATA.get("NewAlarm"));
        assertEquals(7, parseReport(7, 1, 0, 7, 30, 10, 6, 0x7F, 0));
        assertEquals(1, d.BLE_ALARM.get(0).alarmNo);    // 7:30 before 8:05
        Common.AlarmInfo second = d.BLE_ALARM.get(1);
        // The second entry is alarm 2, whose snooze byte 1 and repeat 0x1F were kept.
        assertTrue(second.isSnooze);
        assertEquals(0x1F, second.getAlarmRepeat());

        assertEquals(7, parseReport(7, 2, 0, 6, 0, 20, 2));   // 7 bytes: repeat and snooze kept
        // Alarm 2 is already known, so NewAlarm is removed.
        assertNull(d.BLEDATA_PARSED_DATA.get("NewAlarm"));
        // Moved to 6:00, alarm 2 now sorts ahead of alarm 1's 7:30.
        assertEquals(2, d.BLE_ALARM.get(0).alarmNo);
        assertEquals(0, d.BLE_ALARM.get(0).on);
        assertEquals(0x1F, d.BLE_ALARM.get(0).getAlarmRepeat());
        assertTrue(d.BLE_ALARM.get(0).isSnooze);

        assertEquals(7, parseReport(7, 2, 0xFF, 6, 0, 20, 2));  // a switch byte other than 0/1 deletes a known alarm
        assertEquals(1, d.BLE_ALARM.size());
        assertEquals(7, parseReport(7, 5, 0xFF, 6, 0, 20, 2));  // ... and is ignored for an unknown one
        assertEquals(1, d.BLE_ALARM.size());
        // A six-byte alarm report is refused, so the list keeps its one alarm.
        refused(7, 3, 1, 6, 0, 20);
        assertEquals(1, d.BLE_ALARM.size());
    }

    @Test
    public void fmPacketsCheckLengthAndSlot() {
        // Each FM command is refused at any length but its own, whether too short or one byte too
        // long.
        refused(9, 0x21);
        refused(9, 0x21, 0x84, 0);
        refused(19, 0x21);
        refused(12, 1, 0x21);
        refused(22, 1, 0x21, 0x84, 0);

        // 0x21 * 256 + 0x84 = 8580. That is 1000 or more, so it reads as hundredths: 85.8 MHz for
        // preset 2.
        assertEquals(22, parseReport(22, 2, 0x21, 0x84));
        // Name commands start at 23 for preset 1, so 23 + 1 names preset 2, which is list index 1.
        assertEquals(23 + 1, parseReport(23 + 1, 'A', 'B'));
        assertEquals("AB", d.BLEDATA_FM_CHANNEL_LIST.get(1).channelName);
        assertEquals(1, d.BLEDATA_CURRENT_CHANNEL.channelNo);
        assertEquals(22, parseReport(22, 0, 0x1D, 0xB0));   // slot out of 1-5: taken, but nothing changes
        assertEquals(22, parseReport(22, 6, 0x1D, 0xB0));
        assertEquals(12, parseReport(12, 7, 0x1D, 0xB0));
        // Only preset 2 has a frequency, so every slot outside 1 to 5 was ignored.
        for (Common.FMInfo fm : d.BLEDATA_FM_CHANNEL_LIST) {
            if (fm.channelNo != 1) assertNull(fm.channelFrequency);
        }

        assertEquals(16, parseReport(16, 'J', 'W'));   // current station name, slot 3
        assertEquals(2, d.BLEDATA_CURRENT_CHANNEL.channelNo);
        assertEquals("JW", d.BLEDATA_CURRENT_CHANNEL.channelName);
        // Command 15 names the current station as preset 2, which is channelNo 1. A zero byte
        // gives an empty name, and preset 2's frequency comes with it.
        assertEquals(15, parseReport(15, 0));           // slot 2, no name
        assertEquals(1, d.BLEDATA_CURRENT_CHANNEL.channelNo);
        assertEquals("", d.BLEDATA_CURRENT_CHANNEL.channelName);
        assertEquals("85.8", d.BLEDATA_CURRENT_CHANNEL.channelFrequency);

        assertEquals(12, parseReport(12, 2, 0, 0));     // no frequency: no current slot, the preset stays
        assertEquals(-1, d.BLEDATA_CURRENT_CHANNEL.channelNo);
        assertEquals("85.8", d.BLEDATA_FM_CHANNEL_LIST.get(1).channelFrequency);

        assertEquals(24, parseReport(24, 0));           // name cleared
        assertEquals("", d.BLEDATA_FM_CHANNEL_LIST.get(1).channelName);
        assertEquals(22, parseReport(22, 2, 0, 0));     // preset deleted
        assertEquals("YES", d.BLEDATA_PARSED_DATA.get("DELETE"));
        assertNull(d.BLEDATA_FM_CHANNEL_LIST.get(1).channelFrequency);
    }

    @Test
    public void previewAndTriggeringNeedTwoBytes() {
        // The preview and triggering flags each take exactly one value byte. Without one, or with
        // two, the report is refused and the flag is left as it was.
        assertEquals(28, parseReport(28, 1));
        assertTrue(d.IS_ALARM_SOUND_PREVIEW);
        refused(28);
        refused(28, 0, 0);
        assertTrue(d.IS_ALARM_SOUND_PREVIEW);
        assertEquals(28, parseReport(28, 0));
        assertFalse(d.IS_ALARM_SOUND_PREVIEW);

        assertEquals(29, parseReport(29, 1));
        assertTrue(d.IS_ALARM_TRIGGERING);
        refused(29, 1, 1);
        // A triggering value of 2 clears the flag.
        assertEquals(29, parseReport(29, 2));
        assertFalse(d.IS_ALARM_TRIGGERING);
    }
}
