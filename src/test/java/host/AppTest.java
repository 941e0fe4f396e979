package host;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.preference.PreferenceManager;

import com.Common;
import com.activity.SplashActivity;
import com.bluetooth.SS201_BLEData;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import ss201.ss201Activity;
import ss201.ss201Setting;

/**
 * Base of the tests that run the app as its users do: the phone (Bluetooth and GPS on, location granted) with
 * both clock stand-ins made, not yet on air. Each test class runs in its own JVM (see pom.xml), as the app's
 * singletons live as long as the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Phone phone;
    protected SS201Clock ss201;
    protected SS501Clock ss501;

    @Before
    public void setUpPhone() {
        phone = new Phone();
        ss201 = new SS201Clock("C0:00:00:00:02:01");
        ss501 = new SS501Clock("C0:00:00:00:05:01");
    }

    /** The preferences an earlier use left: saved device (0 none, 1 SS201, 2 SS501) and startup sync switches. */
    protected void saved(int target, boolean syncSS201, boolean syncSS501) {
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putInt("CONN_TARGET_KEY", target).commit();
        phone.app.getSharedPreferences("DataStore", Context.MODE_PRIVATE).edit()
                .putString("SwitchDataSS201", syncSS201 ? "ON" : "OFF")
                .putString("SwitchData", syncSS501 ? "ON" : "OFF").commit();
    }

    protected void launch() {
        phone.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /** The SS201 saved and on air: the app starts and links it on its main screen, past the 600 ms single-tap guard. */
    protected void connectedSS201() {
        saved(1, false, false);
        ss201.putOnAir();
        launch();
        waitUntil("SS201 connected", 20000, () -> on(ss201Activity.class) && linked());
        phone.waitFor(600);
    }

    /** As connectedSS201, then the settings screen opened by its button. */
    protected void connectedOnSettings() {
        connectedSS201();
        phone.tap("settingButton", 0);
        waitUntil("settings", 2000, () -> on(ss201Setting.class));
    }

    /** The clock has its link and the app's SS201 sequence counts it connected. */
    protected boolean linked() {
        return ss201.isConnected() && Common.isConnectedToSS201();
    }

    /** As connectedSS201, with the battery notice dismissed in an earlier use and the device alarm switched off on
     *  the clock, so app alarms can be edited. */
    protected void connectedWithAppAlarms() {
        phone.app.getSharedPreferences("DataStore", Context.MODE_PRIVATE).edit()
                .putBoolean("KEY_NO_SHOW_BATTERY_WARNING", true).commit();
        connectedSS201();
        ss201.setDeviceAlarm(false, 7, 0);
        waitUntil("device alarm reported", 2000, () -> SS201_BLEData.shared().DEVICE_ALARM == 0);
    }

    /** Runs the phone until the condition holds; fails after maxMillis. */
    protected void waitUntil(String what, long maxMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; screen "
                    + phone.top() + " shows " + phone.texts());
            phone.waitFor(50);
        }
    }

    /** A report from the SS201 as BLEManager hands it to SS201_BLEData.parseData; returns the command or -1 (refused). */
    protected static int parseReport(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        try {
            Method m = SS201_BLEData.class.getDeclaredMethod("parseData", byte[].class);
            m.setAccessible(true);
            return (int) m.invoke(SS201_BLEData.shared(), (Object) b);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Turns the wheel by tapping its rows, as the user does, until the row showing this text is tapped. */
    protected void pick(String wheel, String text) {
        RecyclerView rv = (RecyclerView) phone.find(wheel, 0);
        for (int turn = 0; turn < 25; turn++) {
            TextView last = null;
            for (int i = 0; i < rv.getChildCount(); i++) {
                last = (TextView) ((ViewGroup) rv.getChildAt(i)).getChildAt(0);
                if (text.contentEquals(last.getText())) {
                    last.performClick();
                    phone.settle();
                    return;
                }
            }
            last.performClick();
            phone.waitFor(30);
        }
        throw new AssertionError("no row " + text + " on " + wheel);
    }

    protected boolean shows(String text) {
        for (String t : phone.texts()) if (t.contains(text)) return true;
        return false;
    }

    protected boolean on(Class<?> screen) {
        return phone.top() != null && phone.top().getClass() == screen;
    }
}
