package rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.activity.R;
import com.bluetooth.SS201_BLEData;

import host.AppTest;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.nio.charset.Charset;

import ss201.ss201RadioEdit;
import ss201.ss201RadioTop;

/**
 * FM frequencies: reports in tenths (below 1000) or hundredths of a MHz, sent in tenths; station names: at most 19
 * bytes (the radio screen's editor, the packets) or below 20 bytes (the channel edit screen), cut whole characters.
 * Names count bytes in the phone's default charset, UTF-8 on Android.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)   // the connected test last: its timers outlive it
public class FrequencyRulesTest extends AppTest {
    private static final String A = "\u3042";   // 3 bytes in UTF-8
    private final SS201_BLEData d = SS201_BLEData.shared();


    /** Android's default charset; on the host JVM it follows file.encoding (set it to UTF-8). */
    private static void utf8() {
        assertEquals("default charset (run the JVM with -Dfile.encoding=UTF-8)", "UTF-8", Charset.defaultCharset().name());
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    @Test
    public void reportsReadTenthsAndHundredths() {
        int[][] tuning = {{0x03, 0x5A}, {0x21, 0x84}, {0x1D, 0xB0}, {0x2A, 0x30}, {0x03, 0xE7}, {0x02, 0xF8}};
        String[] shown = {"85.8", "85.8", "76.0", "108.0", "99.9", "76.0"};
        for (int i = 0; i < tuning.length; i++) {
            parseReport(9, tuning[i][0], tuning[i][1]);
            assertEquals(shown[i], d.BLEDATA_CURRENT_CHANNEL.channelFrequency);
        }
        parseReport(19, 0x20, 0xB2);   // the editor's tuning report: 8370 hundredths
        assertEquals("83.7", d.BLEDATA_CURRENT_CHANNEL.channelFrequency);
        parseReport(22, 4, 0x04, 0x38);   // preset 4 in tenths (1080 reads as hundredths: 10.8)
        assertEquals("10.8", d.BLEDATA_FM_CHANNEL_LIST.get(3).channelFrequency);
        parseReport(22, 4, 0x2A, 0x30);
        assertEquals("108.0", d.BLEDATA_FM_CHANNEL_LIST.get(3).channelFrequency);
        parseReport(12, 5, 0x03, 0x20);   // the selected station, tenths
        assertEquals("80.0", d.BLEDATA_FM_CHANNEL_LIST.get(4).channelFrequency);
    }

    @Test
    public void reportedNamesKeepNineteenBytes() {
        utf8();
        parseReport(23, 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T');
        assertEquals("ABCDEFGHIJKLMNOPQRS", d.BLEDATA_FM_CHANNEL_LIST.get(0).channelName);
        byte[] jp = (A + A + A + A + A + A + "Z").getBytes(Charset.forName("UTF-8"));   // 19 bytes
        int[] packet = new int[1 + jp.length];
        packet[0] = 14;
        for (int i = 0; i < jp.length; i++) packet[i + 1] = jp[i];
        parseReport(packet);
        assertEquals(A + A + A + A + A + A + "Z", d.BLEDATA_CURRENT_CHANNEL.channelName);
    }

    @Test
    public void channelEditScreenKeepsNamesBelowTwentyBytes() {
        utf8();
        phone.launch(ss201RadioEdit.class, new Intent().putExtra(ss201RadioTop.RADIO_EDIT, 0));
        TextView name = phone.top().findViewById(R.id.edit_name);
        phone.type("edit_name", A + A + A + A + A + A + A);   // 21 bytes: six characters kept
        assertEquals(A + A + A + A + A + A, text(name));
        phone.type("edit_name", "ABCDEFGHIJKLMNOPQ" + A);   // 20 bytes: not below 20
        assertEquals("ABCDEFGHIJKLMNOPQ", text(name));
        name.append(A);                                       // typed at the end: refused whole
        assertEquals("ABCDEFGHIJKLMNOPQ", text(name));
        name.append("\u00e9");                                // 2 bytes: 19 in all
        assertEquals("ABCDEFGHIJKLMNOPQ\u00e9", text(name));
    }

    @Test
    public void sentInTenthsAndCutAtNineteenBytesByTheRadioEditor() {
        utf8();
        ss201.storePreset(1, "76.0", "");
        ss201.storePreset(5, "108.0", "");
        connectedSS201();
        phone.waitFor(500);
        phone.tap("imgFm", 0);
        waitUntil("radio screen with the presets", 5000, () -> on(ss201RadioTop.class) && shows("108.0MHz"));
        phone.tap("action_edit", 0);

        phone.tap("channel_name", 4);   // selected: sent in tenths, 1080
        waitUntil("108.0 tuned", 3000, () -> "108.0".equals(ss201.tunedMHz()));
        phone.type("stationName", "ABCDEFGHIJKLMNOPQR" + A);   // 21 bytes: cut before the last character
        phone.tap("action_edit", 0);
        waitUntil("preset 5 named", 3000, () -> ss201.preset(5)[1].length() > 0);
        assertArrayEquals(new String[]{"108.0", "ABCDEFGHIJKLMNOPQR"}, ss201.preset(5));

        waitUntil("list back", 3000, () -> shows("ABCDEFGHIJKLMNOPQR"));
        phone.tap("channel_name", 0);   // 760: its low byte is 0xF8
        waitUntil("76.0 tuned", 3000, () -> "76.0".equals(ss201.tunedMHz()));
        phone.type("stationName", A + A + A + A + A + A + "Z");   // exactly 19 bytes: kept whole
        phone.tap("action_edit", 0);
        waitUntil("preset 1 named", 3000, () -> ss201.preset(1)[1].length() > 0);
        assertArrayEquals(new String[]{"76.0", A + A + A + A + A + A + "Z"}, ss201.preset(1));
    }
}
