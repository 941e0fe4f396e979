/*
 * Launches SplashActivity only after the Bluetooth, GPS and clock setup and the preference writes,
 * so the app's first screen starts from that state. Steps are separated by semicolons and split at
 * the first colon into a word and an argument, with "wait:4" when no steps are given. The tap,
 * item and swipe steps read "name#n", where n defaults to 0, and wait takes seconds as a decimal.
 * An unknown word throws. After the launch and after each step, report prints and then clears the
 * outside-app actions and each clock's log.
 */
package host;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import static org.robolectric.Shadows.shadowOf;

/**
 * LAUNCHER (the host's part, not a test): starts the app from SplashActivity on a Robolectric phone with the
 * clock stand-ins on air, then runs the user's steps and prints, after each one, the screen, its texts and what
 * the clocks logged. Run with: mvn -q test -Dtest=Launcher -Dsteps="..." (see README for the step words).
 * -Dclocks=ss201,ss501 picks the stand-ins put on air (none: -Dclocks=); -Dtarget=1|2 and -DsyncSS201=ON /
 * -DsyncSS501=ON preset the preferences an earlier use left; -Dbt=off and -Dgps=off start with them off, and
 * -DbtAnswer=deny has the user refuse the system's Bluetooth dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        phone.allowBluetooth = !"deny".equals(System.getProperty("btAnswer"));
        if ("off".equals(System.getProperty("bt"))) shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        if ("off".equals(System.getProperty("gps"))) phone.setGps(false);
        String clocks = System.getProperty("clocks", "ss201,ss501");
        SS201Clock ss201 = new SS201Clock("C0:00:00:00:02:01");
        SS501Clock ss501 = new SS501Clock("C0:00:00:00:05:01");
        if (clocks.contains("ss201")) ss201.putOnAir();
        if (clocks.contains("ss501")) ss501.putOnAir();
        String target = System.getProperty("target");
        if (target != null) {
            PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putInt("CONN_TARGET_KEY", Integer.parseInt(target)).commit();
        }
        phone.app.getSharedPreferences("DataStore", Context.MODE_PRIVATE).edit()
                .putString("SwitchDataSS201", System.getProperty("syncSS201", "OFF"))
                .putString("SwitchData", System.getProperty("syncSS501", "OFF")).commit();

        phone.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        report(phone, "start", ss201, ss501);
        for (String step : System.getProperty("steps", "wait:4").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            String[] p = step.split(":", 2);
            String arg = p.length > 1 ? p[1] : "";
            String[] kv = arg.split("=", 2);
            switch (p[0]) {
                case "tap":
                    String[] idn = arg.split("#");
                    phone.tap(idn[0], idn.length > 1 ? Integer.parseInt(idn[1]) : 0);
                    break;
                case "item":
                    String[] li = arg.split("#");
                    phone.tapItem(li[0], li.length > 1 ? Integer.parseInt(li[1]) : 0);
                    break;
                case "swipe":
                    String[] sw = arg.split("#");
                    phone.swipe(sw[0], sw.length > 1 ? Integer.parseInt(sw[1]) : 0);
                    break;
                case "press": phone.touch(arg, true); break;
                case "release": phone.touch(arg, false); break;
                case "button": phone.pressButton(arg); break;
                case "slide": phone.slide(kv[0], Integer.parseInt(kv[1])); break;
                case "type": phone.type(kv[0], kv.length > 1 ? kv[1] : ""); break;
                case "back": phone.back(); break;
                case "wait": phone.waitFor((long) (Double.parseDouble(arg) * 1000)); break;
                case "shot": phone.screenshot(arg); break;
                case "gatt": ss201.rename("SS201 GATT"); break;
                case "drop": ss201.dropLink(); break;
                case "off": ("ss501".equals(arg) ? ss501 : ss201).takeOffAir(); break;
                case "on": ("ss501".equals(arg) ? ss501 : ss201).putOnAir(); break;
                case "bt":
                    ShadowBluetoothAdapter a = shadowOf(BluetoothAdapter.getDefaultAdapter());
                    a.setEnabled("on".equals(arg));
                    phone.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                            "on".equals(arg) ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                    phone.settle();
                    break;
                case "gps": phone.setGps("on".equals(arg)); phone.settle(); break;
                case "location": phone.answerLocation("yes".equals(arg)); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            report(phone, step, ss201, ss501);
        }
    }

    private static void report(Phone phone, String step, FakeClock... clocks) {
        StringBuilder s = new StringBuilder("\n== ").append(step).append('\n');
        s.append("screen: ").append(phone.top() == null ? "(none)" : phone.top().getClass().getName()).append('\n');
        s.append("texts: ").append(phone.texts()).append('\n');
        if (!phone.external.isEmpty()) {
            s.append("opened outside the app: ").append(phone.external).append('\n');
            phone.external.clear();
        }
        for (FakeClock c : clocks) s.append(c.takeLog());
        System.out.print(s);
        System.out.flush();
    }
}
