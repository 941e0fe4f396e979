package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.activity.SelectActivity;

import host.AppTest;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ss201.ss201Activity;

/**
 * Device selection. SS201 connects and opens its main screen; a second tap cancels and opens it; the choice
 * is saved (SelectSS501Test: SS501). Methods run in name order (the BLE singletons live on between them).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SelectTest extends AppTest {

    private int savedTarget() {
        return PreferenceManager.getDefaultSharedPreferences(phone.app).getInt(SelectActivity.CONN_TARGET_KEY, -1);
    }

    private void openSelection() {
        launch();
        waitUntil("device selection", 5000, () -> on(SelectActivity.class));
    }

    @Test
    public void a_secondTapCancelsAndOpensSS201() {
        ss201.putOnAir();
        openSelection();
        phone.tap("SS201", 0);
        assertTrue(on(SelectActivity.class));
        phone.tap("progressbar", 0);  // the spinner that replaced the button
        assertTrue(on(ss201Activity.class));
        assertEquals(1, savedTarget());
        phone.waitFor(3500);  // past the time the connect would have started
        assertFalse("cancelled: no connect", ss201.isConnected());
    }

    @Test
    public void b_ss201ConnectsThenOpensItsMainScreen() {
        ss201.putOnAir();
        openSelection();
        phone.tap("SS201", 0);
        waitUntil("SS201 main screen", 8000, () -> on(ss201Activity.class));
        assertTrue(ss201.isConnected());
        assertEquals(1, savedTarget());
    }
}
