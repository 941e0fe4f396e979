package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;


import host.AppTest;

import org.junit.Test;


/**
 * The volume button opens the volume popup only in modes 2 to 5; its slider sends the volume of the
 * current mode, takes the clock's reported volume when the clock reports, and the popup hides 5 s after the
 * last touch or report.
 */
public class VolumePopupTest extends AppTest {
    private SeekBar slider() {
        try {
            return (SeekBar) phone.find("seekBarVolume", 0);
        } catch (IllegalArgumentException notShown) {
            return null;
        }
    }

    @Test
    public void popupSendsFollowsAndHides() {
        connectedSS201();
        phone.waitFor(600);

        phone.tap("volButton", 0);   // clock mode (1): no volume
        assertEquals(null, slider());

        phone.waitFor(600);
        phone.pressButton("Night");
        waitUntil("night mode", 3000, () -> ss201.mode() == 4);
        phone.waitFor(700);
        phone.tap("volButton", 0);
        assertTrue("popup shown", slider() != null);
        assertEquals("the clock's night volume", ss201.volume(4), slider().getProgress());

        phone.slide("seekBarVolume", 17);
        waitUntil("night volume sent", 2000, () -> ss201.volume(4) == 17);
        assertEquals("other modes keep theirs", 10, ss201.volume(2));

        // moved while the link is down, the slider goes back to what the clock reports when it returns
        ss201.takeOffAir();
        ss201.dropLink();
        waitUntil("link down", 3000, () -> !linked());
        phone.slide("seekBarVolume", 3);
        ss201.putOnAir();
        waitUntil("slider follows the clock's report", 4500, () -> slider() != null && slider().getProgress() == 17);
        long reported = System.currentTimeMillis();
        assertEquals(17, ss201.volume(4));

        waitUntil("popup hidden", 7000, () -> slider() == null);
        long shown = System.currentTimeMillis() - reported;
        assertTrue("hidden after about 5 s, took " + shown, shown > 4000);
    }
}
