package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.activity.SelectActivity;

import host.AppTest;

import org.junit.Test;

import ss501.ss501Activity;

/** SS501: selecting it opens its screen, syncing first when its startup sync is ON; the choice is saved. */
public class SelectSS501Test extends AppTest {
    @Test
    public void ss501WithStartupSyncSyncsFirst() {
        saved(0, false, true);
        ss501.putOnAir();
        launch();
        waitUntil("device selection", 5000, () -> on(SelectActivity.class));
        phone.tap("SS501", 0);
        waitUntil("SS501 main screen", 8000, () -> on(ss501Activity.class));
        // connected and marked synced; the time itself goes at the next whole second
        waitUntil("the clock set", 1500, () -> ss501.time() != null);
        assertTrue(shows(StartupSyncTest.SYNCED));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(phone.app).getInt(SelectActivity.CONN_TARGET_KEY, -1));
    }
}
