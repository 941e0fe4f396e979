/*
 * Checks the SS201 main screen's text against the test JVM's own clock and locale. The display is
 * polled, never read once, because a second can pass between reading the views and calling now().
 * The two cases rely on name order. The English case sets the JVM default locale. The Japanese
 * case swaps it and puts it back afterwards.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import host.AppTest;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.annotation.Config;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import ss201.ss201Activity;

/**
 * The SS201 main screen shows the phone's time (12-hour, ticking) and date, in English or in the ja_JP
 * form, and tells the clock it is on the main screen (state 130). The English case runs first: it links the
 * clock, and nothing pauses the main screen, so the Japanese launch after it starts clean.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainScreenTest extends AppTest {
    private String text(String id) {
        return ((TextView) phone.find(id, 0)).getText().toString();
    }

    /**
     * The time and AM/PM views are joined with a space to match the "h:mm:ss a" form, e.g.
     * "9:05:07 PM", so a leading zero or a 24-hour hour fails the match.
     */
    private boolean showsPhoneTime() {
        LocalDateTime now = LocalDateTime.now();
        return (text("timeViewText") + " " + text("ampmViewText"))
                .equals(now.format(DateTimeFormatter.ofPattern("h:mm:ss a", Locale.ENGLISH)));
    }

    /**
     * Waits for one match, then for a different time text that still matches, proving the display
     * advances rather than freezing on a correct value.
     */
    private void checkTimeTicks() {
        waitUntil("phone time shown", 3000, this::showsPhoneTime);
        String first = text("timeViewText");
        waitUntil("next second shown", 3000, () -> !text("timeViewText").equals(first) && showsPhoneTime());
    }

    /**
     * Compares the whole view text with the formatted date, so any extra character fails.
     */
    private boolean showsDate(String id, String pattern, Locale locale) {
        return text(id).equals(LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern, locale)));
    }

    @Test
    public void a_englishTimeDateAndScreenStateSent() {
        Locale.setDefault(Locale.US);
        saved(1, false, false);
        ss201.putOnAir();
        launch();
        waitUntil("main screen", 6000, () -> on(ss201Activity.class));
        checkTimeTicks();
        assertTrue(text("dayViewTextEnglish"), showsDate("dayViewTextEnglish", "EEE, d MMM", Locale.ENGLISH));
        // In English the Japanese day view is kept as a hidden placeholder (INVISIBLE), not
        // removed.
        assertEquals(View.INVISIBLE, phone.top().findViewById(com.activity.R.id.dayViewText).getVisibility());
        // Polls the clock's log for up to 15 s, as this write is not sent at once with the screen.
        waitUntil("screen state 130 sent", 15000, () -> ss201.takeLog().contains("in  ffe3 0D 82"));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void b_japaneseDate() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            saved(1, false, false);
            launch();
            waitUntil("main screen", 6000, () -> on(ss201Activity.class));
            checkTimeTicks();
            assertTrue(text("dayViewText"), showsDate("dayViewText", "M月d日(E)", Locale.JAPAN));
            // Accepts INVISIBLE or GONE, as either keeps the English line off screen.
            assertNotEquals(View.VISIBLE, phone.top().findViewById(com.activity.R.id.dayViewTextEnglish).getVisibility());
        } finally {
            // Restores the locale so later tests in the same JVM do not run in Japanese.
            Locale.setDefault(before);
        }
    }
}
