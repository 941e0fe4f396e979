/*
 * Drives the SS501 main screen with the SS501 saved and advertising. It checks the displayed clock
 * and date against the phone's own time, taps sync and waits for the success text. It then reads
 * back the time the fake clock was given.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import host.AppTest;

import org.junit.Test;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.Locale;

import ss501.ss501Activity;

/** The SS501 main screen shows a 12-hour clock and the date; sync scans, connects, writes the time. */
public class SS501MainTest extends AppTest {

    private String text(String id) {
        return String.valueOf(((TextView) phone.find(id, 0)).getText());
    }

    /**
     * Maps hour 0 to 12 AM and 13 to 1 PM, e.g. 13:05:09 gives "1:05:09 PM"; the ROOT locale keeps
     * the digits ASCII.
     */
    private static String clock12(LocalDateTime t) {
        int h = t.getHour() % 12 == 0 ? 12 : t.getHour() % 12;
        return String.format(Locale.ROOT, "%d:%02d:%02d %s", h, t.getMinute(), t.getSecond(), t.getHour() < 12 ? "AM" : "PM");
    }

    /**
     * Full English weekday and month names, with the day of the month unpadded.
     */
    private static String date(LocalDateTime t) {
        return t.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + ", " + t.getDayOfMonth() + " "
                + t.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    @Test
    public void clockDateAndSync() {
        saved(2, false, false);
        ss501.putOnAir();
        launch();
        waitUntil("SS501 main screen", 5000, () -> on(ss501Activity.class));
        waitUntil("12-hour clock", 2000, () -> clock12(LocalDateTime.now()).equals(text("timeViewText") + " " + text("ampmViewText")));
        waitUntil("date", 2000, () -> date(LocalDateTime.now()).equals(text("dayViewTextEnglish")));

        phone.tap("syncButton", 0);
        waitUntil("success message", 6000, () -> shows(StartupSyncTest.SYNCED));
        // Reads year, month, day, hour, minute and second as indices 0 to 5, and the weekday as
        // index 6.
        int[] t = ss501.time();
        assertNotNull(t);
        LocalDateTime written = LocalDateTime.of(t[0], t[1], t[2], t[3], t[4], t[5]);
        // A 2 s tolerance covers the write waiting for the next whole second plus the test's own
        // delay.
        assertTrue("clock set to the phone's time: " + written,
                Math.abs(Duration.between(written, LocalDateTime.now()).getSeconds()) <= 2);
        // The weekday uses the ISO value, Monday 1 to Sunday 7.
        assertEquals("the weekday", written.getDayOfWeek().getValue(), t[6]);
    }
}
