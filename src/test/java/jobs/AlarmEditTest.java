/*
 * Drives the new-alarm screen as a user would. A cancelled edit must send no store or update to
 * the clock. A saved one must reach the clock as alarm number 1 with the hour, minute and snooze
 * picked on the wheels and switch.
 */
package jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import host.AppTest;
import host.SS201Clock;

import org.junit.Test;

import ss201.ss201AlarmSetting;
import ss201.ss201AlarmTop;

/** A new alarm from its hour and minute wheels and snooze, saved under the first free number; cancel sends nothing. */
public class AlarmEditTest extends AppTest {

    @Test
    public void addSaveAndCancel() {
        connectedWithAppAlarms();
        phone.tap("alermButton", 0);
        waitUntil("alarm screen", 5000, () -> on(ss201AlarmTop.class));

        phone.tap("appAlarmAdd", 0);
        assertTrue(on(ss201AlarmSetting.class));
        pick("recycleHour", "9");
        // The log is taken here so that the one taken after Cancel holds only what the cancel led
        // to.
        ss201.takeLog();
        phone.pressButton("Cancel");
        assertTrue(on(ss201AlarmTop.class));
        String log = ss201.takeLog();
        assertFalse(log, log.contains("store") || log.contains("update"));
        assertTrue(ss201.alarms().isEmpty());

        phone.tap("appAlarmAdd", 0);
        pick("recycleHour", "6");
        pick("recycleMin", "45");
        phone.tap("SnoozeSw", 0);
        phone.tap("action_done", 0);
        assertTrue(on(ss201AlarmTop.class));
        waitUntil("alarm stored on the device", 2000, () -> ss201.alarms().size() == 1);
        SS201Clock.Alarm a = ss201.alarms().get(0);
        // Number 1 is expected because the clock still held no alarm after the cancel.
        assertTrue(a.toString(), a.no == 1 && a.on == 1 && a.hour == 6 && a.minute == 45 && a.snooze);
        assertTrue(shows("6:45"));
    }
}
