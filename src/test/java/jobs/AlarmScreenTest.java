package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.Common;
import com.bluetooth.SS201_BLEData;

import host.AppTest;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ss201.ss201Activity;
import ss201.ss201AlarmTop;

/**
 * The alarm screen opens after the ping and the device's alarm report, shows the device alarm and the app
 * alarms, sends the switches, shows the battery notice once, and closes after 5 minutes without use.
 */
public class AlarmScreenTest extends AppTest {

    /** Alarms an earlier use stored on the clock: {no, hour, minute, sound, repeat}. */
    private void storedOnClock(int[]... alarms) {
        for (int[] s : alarms) {
            Common.AlarmInfo a = Common.shared().new AlarmInfo();
            a.alarmNo = s[0]; a.on = 1; a.alarmHour = s[1]; a.alarmMinute = s[2];
            a.alarmVolume = 10; a.alarmSound = s[3]; a.setAlarmRepeat(s[4]);
            SS201_BLEData.shared().sendAlarmInfo(a);
        }
        waitUntil("alarms stored", 2000, () -> ss201.alarms().size() == alarms.length);
    }

    private boolean checked(String id, int n) {
        return ((CompoundButton) phone.find(id, n)).isChecked();
    }

    /**
     * The screen's no-use countdown is a java.util.Timer on real time (not the looper's clock), 5 minutes long:
     * its pending task, read from the Timer's queue (java.util is not open to reflection, hence Unsafe).
     */
    private static TimerTask closeTask() throws Exception {
        Field f = ss201AlarmTop.class.getDeclaredField("noOperation5MinuteTimer");
        f.setAccessible(true);
        Timer timer = (Timer) f.get(null);
        Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        sun.misc.Unsafe u = (sun.misc.Unsafe) uf.get(null);
        Object queue = u.getObject(timer, u.objectFieldOffset(Timer.class.getDeclaredField("queue")));
        TimerTask[] tasks = (TimerTask[]) u.getObject(queue, u.objectFieldOffset(queue.getClass().getDeclaredField("queue")));
        return tasks[1];   // the heap's head: the next task due
    }

    @Test
    public void alarmScreen() throws Exception {
        connectedSS201();
        ss201.setDeviceAlarm(true, 6, 45);
        waitUntil("device alarm reported", 2000, () -> SS201_BLEData.shared().DEVICE_ALARM_MIN == 45);
        storedOnClock(new int[]{1, 8, 5, 2, 0x1F}, new int[]{2, 6, 30, 1, 0x7F});
        ss201.takeLog();

        phone.tap("alermButton", 0);
        waitUntil("alarm screen", 5000, () -> on(ss201AlarmTop.class));
        String log = ss201.takeLog();
        // The ping (a read of the current time), then the alarm screen state, answered by the device alarm (cmd 6).
        int ping = log.indexOf("read 2a2b"), screen = log.indexOf("screen 134");
        assertTrue(log, ping >= 0 && ping < screen && log.indexOf("out 06 01 06 2D", screen) > 0);

        // The battery notice, with its "don't show" box.
        assertTrue(shows("If its battery runs out"));
        phone.tap("show_message", 0);
        phone.pressButton("OK");
        assertFalse(shows("If its battery runs out"));
        assertTrue(phone.app.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
                .getBoolean("KEY_NO_SHOW_BATTERY_WARNING", false));

        // Device alarm on at 6:45; app alarms by time, with sound and repeat, locked while it is on.
        List<String> texts = phone.texts();
        assertTrue(texts.toString(), texts.contains("6:45") && checked("switchHontai", 0));
        assertTrue(texts.toString(), texts.indexOf("6:30") < texts.indexOf("8:05") && texts.indexOf("6:30") > 0);
        assertTrue(texts.contains("Sound 1, Every day") && texts.contains("Sound 2, Weekdays"));
        assertFalse(phone.find("AppSw", 0).isEnabled());

        phone.tap("switchHontai", 0);
        waitUntil("device alarm off", 2000, () -> !ss201.deviceAlarmOn());
        assertTrue(phone.find("AppSw", 0).isEnabled());

        phone.tap("AppSw", 0);   // the 6:30 alarm, number 2
        waitUntil("alarm 2 off on the device", 2000, () -> ss201.alarms().get(1).on == 0);
        assertEquals(1, ss201.alarms().get(0).on);

        // A touch restarts the 5-minute countdown; when it runs out the screen closes.
        phone.waitFor(2000);
        long touched = System.currentTimeMillis();
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
        phone.top().getWindow().getDecorView().dispatchTouchEvent(down);
        TimerTask close = closeTask();
        long due = close.scheduledExecutionTime() - touched;
        assertTrue("due " + due, due >= 299_000 && due <= 301_000);
        close.run();
        waitUntil("back on the main screen", 2000, () -> on(ss201Activity.class));
    }
}
