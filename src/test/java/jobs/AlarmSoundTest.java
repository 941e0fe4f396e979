/*
 * Stores one FM station on the clock, then opens the sound list from a new alarm's setting screen.
 * It checks that the list shows the five fixed sounds and the station, and previews the station
 * and sets its volume. Going back must stop the preview, and the saved alarm must carry that sound
 * and volume.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.bluetooth.SS201_BLEData;

import host.AppTest;

import org.junit.Test;

import java.util.List;

import ss201.ss201AlarmSetting;
import ss201.ss201AlarmSound;
import ss201.ss201AlarmTop;

/** The alarm sound screen lists the fixed sounds and the stored FM stations, previews, sets the volume, returns. */
public class AlarmSoundTest extends AppTest {

    @Test
    public void chooseStationSoundAndVolume() {
        connectedWithAppAlarms();
        ss201.storePreset(1, "85.8", "Jazz FM");   // a station stored on the clock
        // The wait is for the app's station list to hold the name, so the sound screen opened
        // later can list it.
        waitUntil("station reported", 2000, () -> "Jazz FM".equals(SS201_BLEData.shared().BLEDATA_FM_CHANNEL_LIST.get(0).channelName));
        phone.tap("alermButton", 0);
        waitUntil("alarm screen", 5000, () -> on(ss201AlarmTop.class));
        phone.tap("appAlarmAdd", 0);
        assertTrue(on(ss201AlarmSetting.class));
        assertTrue(shows("Sound 1"));

        phone.tap("SoundText", 0);   // the row around the label takes the touch
        assertTrue(on(ss201AlarmSound.class));
        List<String> texts = phone.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Sound 1", "Sound 2", "Sound 3", "Sound 4", "Sound 5", "Jazz FM")));

        // Row index 5 comes after the five fixed sounds, so it is the station, which the clock
        // reports as sound 6.
        phone.tapItem("listSound", 5);
        waitUntil("station previewed on the device", 2000, () -> ss201.previewSound() == 6);
        ss201.takeLog();
        phone.slide("seekBarVolume", 20);
        waitUntil("preview volume sent", 2000, () -> ss201.takeLog().contains("sound preview 6 at volume 20"));

        phone.pressButton("< Back");
        assertTrue(on(ss201AlarmSetting.class));
        assertTrue(shows("Jazz FM"));
        waitUntil("preview stopped", 2000, () -> ss201.previewSound() == 0);

        phone.tap("action_done", 0);
        waitUntil("alarm stored", 2000, () -> ss201.alarms().size() == 1);
        // The station's preview number 6 becomes the alarm's sound, and the slider's 20 becomes
        // its volume.
        assertEquals(6, ss201.alarms().get(0).sound);
        assertEquals(20, ss201.alarms().get(0).volume);
    }
}
