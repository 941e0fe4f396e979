package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.Common;
import com.activity.SplashActivity;
import com.bluetooth.BLEService;

import host.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import ss201.ss201Activity;
import ss201.ss201AlarmTop;

/**
 * Life cycle on the SS201 main screen. Background and return reconnects a link lost meanwhile;
 * Bluetooth turned off brings the system's request to turn it on; GPS turned off brings the location request,
 * answered by the host (BaseActivityLocationResult), before the app scans again; a locale change restarts the
 * app; closing it from the task list returns the clock to its main screen.
 */
public class LifeCycleTest extends AppTest {
    private ActivityController<? extends Activity> top() {
        return phone.stack.get(phone.stack.size() - 1);
    }

    /** Waits for a new link to the clock (one made since the clock's log was last taken). */
    private void waitConnected(String what) {
        StringBuilder log = new StringBuilder();
        waitUntil(what, 6000, () -> log.append(ss201.takeLog()).indexOf(": connected\n") >= 0 && ss201.isConnected());
    }

    private void staysDisconnected(long millis) {
        phone.waitFor(millis);
        assertFalse(ss201.isConnected());
    }

    /** Blocks System.exit (Common.doRestart ends the process) and records its status. */
    static class NoExit extends SecurityManager {
        final List<Integer> exits = new ArrayList<>();
        @Override public void checkPermission(Permission p) { }
        @Override public void checkPermission(Permission p, Object context) { }
        @Override public void checkExit(int status) {
            exits.add(status);
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void backgroundBluetoothLocationRestartAndTaskRemoval() {
        saved(1, false, false);
        ss201.putOnAir();
        launch();
        waitUntil("SS201 main screen", 5000, () -> on(ss201Activity.class));
        waitConnected("connected at start");

        // background: the link drops and the app does not scan; back in front, it reconnects
        top().pause().stop();
        ss201.dropLink();
        staysDisconnected(1200);
        top().restart().resume();
        waitConnected("reconnected after return");

        // Bluetooth turned off: the system's request to turn it on; the user agrees and the app reconnects
        phone.external.clear();
        ss201.takeLog();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        phone.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        phone.settle();
        assertTrue(phone.external.contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        waitConnected("reconnected after Bluetooth on");

        // GPS turned off: the location request waits for the host's answer; the lost link comes back after it
        phone.setGps(false);
        phone.settle();
        assertEquals("ss201.BaseActivityLocationResult", Common.getResLocation().getClass().getName());
        ss201.dropLink();
        staysDisconnected(1200);
        phone.answerLocation(true);
        waitConnected("reconnected after location on");

        // locale change: the app schedules its own relaunch in 100 ms and ends the process
        NoExit noExit = new NoExit();
        System.setSecurityManager(noExit);
        long before = System.currentTimeMillis();
        try {
            RuntimeEnvironment.setQualifiers("ja-rJP");
            top().configurationChange(phone.app.getResources().getConfiguration());
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(List.of(0), noExit.exits);
        ShadowAlarmManager.ScheduledAlarm relaunch =
                shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertNotNull(relaunch);
        assertEquals(AlarmManager.RTC, relaunch.type);
        assertTrue(relaunch.triggerAtTime >= before + 100 && relaunch.triggerAtTime <= System.currentTimeMillis() + 100);
        assertEquals(SplashActivity.class.getName(), shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());

        // closed from the task list while on the alarm screen: the clock goes back to its main screen
        phone.waitFor(700);
        phone.tap("alermButton", 0);
        waitUntil("alarm screen", 5000, () -> on(ss201AlarmTop.class));
        phone.settle();
        assertFalse(ss201.takeLog().contains("screen 130"));
        BLEService.shared.onTaskRemoved(new Intent());
        phone.settle();
        assertTrue(ss201.takeLog().contains("screen 130 (main)"));
        assertTrue(shadowOf(BLEService.shared).isStoppedBySelf());
    }
}
