package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.Common;
import com.bluetooth.SS201_BLE;
import com.bluetooth.SS201_BLEData;

import host.AppTest;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import ss201.ss201AlarmSetting;
import ss201.ss201AlarmTop;
import ss201.ss201SleepSetting;

/** The alarm rules: list order and numbering, repeat texts, and the sleep timer's 1 to 120 minutes. */
public class AlarmRulesTest extends AppTest {
    private final SS201_BLEData data = SS201_BLEData.shared();

    private String order() {
        return data.BLE_ALARM.stream().map(a -> a.alarmNo + "@" + a.alarmHour + ":" + a.alarmMinute)
                .collect(Collectors.joining(" "));
    }

    @Test
    public void alarmsSortByTimeAndANewOneTakesTheFirstFreeNumber() {
        // Device reports (cmd 7: no, on, hour, minute, volume, sound, repeat, snooze) in number order.
        SS201_BLE.shared().BleReceivedData(new byte[]{7, 1, 1, 8, 5, 10, 1, 0, 0});
        SS201_BLE.shared().BleReceivedData(new byte[]{7, 2, 1, 6, 30, 10, 1, 0, 0});
        SS201_BLE.shared().BleReceivedData(new byte[]{7, 4, 0, 21, 0, 10, 1, 0, 0});
        assertEquals("2@6:30 1@8:5 4@21:0", order());

        // A new alarm (number -1) saved on the setting screen at 7:00: number 3, the first free, placed by time.
        phone.launch(ss201AlarmTop.class, new Intent());
        Common.AlarmInfo added = Common.shared().new AlarmInfo();
        added.alarmNo = -1; added.alarmHour = 7; added.alarmMinute = 0; added.alarmSound = 1; added.alarmVolume = 10;
        ss201AlarmSetting.editAlarm = added;
        phone.callResult(phone.top(), ss201AlarmTop.ALARM_ITEM, Activity.RESULT_OK, new Intent());
        phone.settle();
        assertEquals("2@6:30 3@7:0 1@8:5 4@21:0", order());
        assertEquals(1, added.on);
        List<String> texts = phone.texts();
        assertTrue(texts.toString(), texts.indexOf("6:30") < texts.indexOf("7:00") && texts.indexOf("6:30") >= 0);
    }

    @Test
    public void repeatTexts() {
        Common.AlarmInfo a = Common.shared().new AlarmInfo();
        int[] masks = {0x7F, 0x1F, 0x40, 0x05, 0x3E, 0};   // bit 0 Monday ... bit 6 Sunday
        String[] texts = {"Every day", "Weekdays", "Every Sun", "Every Mon, Wed", "Every Tue, Wed, Thu, Fri, Sat", "Never"};
        for (int i = 0; i < masks.length; i++) {
            a.setAlarmRepeat(masks[i]);
            assertEquals(texts[i], a.getRepeatDisplayString());
        }
    }

    /** The minutes the start button takes from the wheels. */
    private int started() {
        phone.tap("SleepStart", 0);
        return data.BLEDATA_SLEEP_COUNT_DOWN;
    }

    @Test
    public void sleepWheelsKeepOneTo120Minutes() {
        SS201_BLE.shared().BleReceivedData(new byte[]{4, 120, 0});   // last setting 120, no countdown
        phone.launch(ss201SleepSetting.class, new Intent());
        assertEquals(120, started());
        pick("recycleMin", "01");   // 2:01 is past the end: the hour drops to 1
        assertEquals(61, started());
        assertTrue(phone.texts().contains("hour"));
        pick("recycleHour", "2");   // 2 hours: the minutes go back to 00
        assertEquals(120, started());
        pick("recycleHour", "0");   // 0:00 is not a time: the minutes go to 01
        assertEquals(1, started());
        pick("recycleMin", "00");   // nor is it this way: the hour goes to 1
        assertEquals(60, started());
    }
}
