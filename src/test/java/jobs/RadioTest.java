package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.activity.R;

import host.AppTest;

import org.junit.Test;

import ss201.ss201RadioTop;

/** The radio screen lists the five presets, selects one, seeks, sends the FM volume, shows the station. */
public class RadioTest extends AppTest {
    private static final String[][] PRESETS = {{"77.5", "NHK FM"}, {"80.0", "TOKYO FM"}, {"81.3", "J-WAVE"},
            {"76.1", "Inter FM"}, {"82.5", "NACK5"}};

    private boolean badgeShown() {
        return phone.top().findViewById(R.id.active_no).getVisibility() == View.VISIBLE;
    }

    private String stationName() {
        return ((TextView) phone.top().findViewById(R.id.stationName)).getText().toString();
    }

    @Test
    public void presetsSelectSeekAndVolume() {
        for (int i = 0; i < 5; i++) ss201.storePreset(i + 1, PRESETS[i][0], PRESETS[i][1]);
        connectedSS201();
        phone.waitFor(500);
        phone.tap("imgFm", 0);
        waitUntil("radio screen with the presets", 5000, () -> on(ss201RadioTop.class) && shows("NACK5"));
        for (String[] p : PRESETS) assertTrue(p[1] + " listed", shows(p[1]));

        // select preset 3: FM mode first, then the station
        ss201.takeLog();
        phone.tap("channel_name", 2);
        waitUntil("station 3 tuned", 3000, () -> "81.3".equals(ss201.tunedMHz()));
        String log = ss201.takeLog();
        int mode = log.indexOf("set mode 3"), station = log.indexOf("select station 3");
        assertTrue(log, mode >= 0 && station > mode);
        assertEquals(3, ss201.mode());
        waitUntil("81.3 shown", 2000, () -> shows("81.3"));
        assertTrue(badgeShown());
        assertEquals("J-WAVE", stationName());

        // seek next by press and release: a frequency with no preset, so no badge nor name
        phone.touch("btnSeekNext", true);
        phone.touch("btnSeekNext", false);
        waitUntil("seek up shown", 3000, () -> "81.4".equals(ss201.tunedMHz()) && shows("81.4"));
        assertTrue(ss201.takeLog().contains("seek released at 81.4"));
        assertFalse(badgeShown());
        assertEquals("", stationName());

        // seek previous: back on preset 3, its badge and name again
        phone.touch("btnSeekPre", true);
        phone.touch("btnSeekPre", false);
        waitUntil("seek down shown", 3000, () -> "81.3".equals(ss201.tunedMHz()) && shows("81.3") && badgeShown());
        assertEquals("J-WAVE", stationName());

        // the volume slider sends the FM volume only
        phone.slide("seekBarVolume", 17);
        waitUntil("FM volume 17 on the clock", 2000, () -> ss201.volume(3) == 17);
        assertEquals(10, ss201.volume(2));
    }
}
