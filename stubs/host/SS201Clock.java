// STAND-IN for the SS201 clock radio (a device, not rebuilt): it plays the clock's side of the BLE link for
// the app under Robolectric. Its answers are built from its own state, and the state changes only from what
// the app writes (or from setDeviceAlarm, storePreset and previewOnClock, the clock's own buttons).
package host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The SS201 clock radio. Services: 1806/2a16 (the time, write without response), 1805/2a2b (current time,
 * read: the app's ping), ffe0/ffe3 (commands, write without response) and ffe0/ffe1 (reports, notify).
 * A command packet is [cmd, args...]; every command is answered with the reports SS201_BLEData.parseData
 * reads, built from the new state. Frequencies come in as tenths of a MHz and are reported in hundredths.
 */
public class SS201Clock extends FakeClock {
    private static final int MIN_FREQ = 760, MAX_FREQ = 1080;  // tenths of a MHz
    private static final long MINUTE = 60_000;
    private static final String[] MODES = {"off", "clock", "music", "FM", "night", "relax"};
    private static final String[] SCREENS = {"launch", "select", "main", "FM", "FM edit", "FM name edit",
            "alarm", "alarm edit", "alarm sound", "alarm repeat", "sleep", "setting"};

    /** One of the seven alarms, as the clock stores it (on is 0 or 1). */
    public static final class Alarm {
        public final int no, on, hour, minute, volume, sound, repeat;
        public final boolean snooze;

        Alarm(byte[] d) {
            no = d[1]; on = u8(d[2]); hour = d[3]; minute = d[4]; volume = d[5]; sound = d[6];
            repeat = d.length > 7 ? u8(d[7]) : 0;
            snooze = d.length > 8 && d[8] == 1;
        }

        byte[] packet(int onByte) {
            return bytes(7, no, onByte, hour, minute, volume, sound, repeat, snooze ? 1 : 0);
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "alarm %d %d:%02d %s vol %d sound %d repeat 0x%02x%s",
                    no, hour, minute, on == 1 ? "on" : "off", volume, sound, repeat, snooze ? " snooze" : "");
        }
    }

    private final BluetoothGattCharacteristic timeWrite = characteristic("2a16",
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic currentTime = characteristic("2a2b",
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattCharacteristic command = characteristic("ffe3",
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic report = characteristic("ffe1",
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

    // the clock's state
    private Duration clockOffset = Duration.ZERO;
    private LocalDateTime clockSetTo;
    private int mode = 1;
    private final int[] volumes = {10, 10, 10, 10};       // music, FM, night, relax
    private int brightness = 3;                            // 1 to 5 on the wire (the app shows 0 to 4)
    private int bass = 0;                                  // 0 to 3
    private int sleepMinutes = 120, sleepCountdown = 0;    // minutes
    private int autoPowerOff = 0;                          // minutes: 0, 15, 30, 45, 60
    private boolean deviceAlarmOn = true;
    private int deviceAlarmHour = 7, deviceAlarmMinute = 0;
    private final TreeMap<Integer, Alarm> alarms = new TreeMap<>();
    private final int[] presetFreq = new int[6];           // slots 1 to 5, tenths; 0 = empty
    private final byte[][] presetName = new byte[6][0];    // name bytes as the app sent them
    private int tuned = 760;                               // tenths
    private int previewSound = 0, previewVolume = 0;      // 0 = no preview playing

    public SS201Clock(String address) {
        this(address, "SS201 SEIKO");
    }

    /** name: "SS201 SEIKO", or "SS201 GATT" for the specified-connect variant. */
    public SS201Clock(String address, String name) {
        super(address, name);
        currentTime.setValue(currentTimeValue());
        BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        ccc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        report.addDescriptor(ccc);
    }

    // ---- read-only state for tests ----

    public int mode() { return mode; }

    /** The volume of mode 2 (music), 3 (FM), 4 (night) or 5 (relax). */
    public int volume(int mode) { return volumes[mode - 2]; }

    /** 1 to 5 as sent on the wire; the app's slider shows it minus one. */
    public int brightness() { return brightness; }

    public int bass() { return bass; }

    /** Minutes: 0 (off), 15, 30, 45 or 60. */
    public int autoPowerOff() { return autoPowerOff; }

    /** Minutes left on the sleep timer, 0 when it is not running. */
    public int sleepCountdown() { return sleepCountdown; }

    public boolean deviceAlarmOn() { return deviceAlarmOn; }

    /** The stored alarms in number order. */
    public List<Alarm> alarms() { return new ArrayList<>(alarms.values()); }

    /** Preset slot 1 to 5 as {"85.8", name}, or null when the slot is empty. */
    public String[] preset(int slot) {
        if (presetFreq[slot] == 0) return null;
        return new String[]{mhz(presetFreq[slot]), new String(presetName[slot], StandardCharsets.UTF_8)};
    }

    /** The sound code being previewed (1 to 5 fixed, 6 to 10 FM presets), 0 when none. */
    public int previewSound() { return previewSound; }

    /** The tuned frequency, e.g. "76.0". */
    public String tunedMHz() { return mhz(tuned); }

    /** The time last written to 2a16, or null. */
    public LocalDateTime clockSetTo() { return clockSetTo; }

    // ---- the clock's own buttons ----

    /** The device alarm set on the clock itself; reported to the app (cmd 6). */
    public void setDeviceAlarm(final boolean on, final int hour, final int minute) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) throw new IllegalArgumentException(hour + ":" + minute);
        main.post(() -> {
            deviceAlarmOn = on; deviceAlarmHour = hour; deviceAlarmMinute = minute;
            log("button: device alarm " + deviceAlarmWords());
            send(deviceAlarmPacket());
        });
    }

    /** The alarm preview button on the clock itself: reported as 28 on or off, while the app's screens wait. */
    public void previewOnClock(final boolean on) {
        main.post(() -> {
            log("button: alarm preview " + (on ? "on" : "off"));
            send(bytes(28, on ? 1 : 0));
        });
    }

    /** A preset stored on the clock itself (slot 1 to 5, e.g. "85.8", name); reported to the app (22 and 22+slot). */
    public void storePreset(final int slot, String frequency, String name) {
        final int f = Math.round(Float.parseFloat(frequency) * 10);
        if (slot < 1 || slot > 5 || f < MIN_FREQ || f > MAX_FREQ) throw new IllegalArgumentException(slot + " " + frequency);
        final byte[] n = name.getBytes(StandardCharsets.UTF_8);
        main.post(() -> {
            presetFreq[slot] = f;
            presetName[slot] = Arrays.copyOf(n, Math.min(n.length, 19));
            log("button: preset " + slot + " = " + mhz(f) + " \"" + name + "\"");
            send(presetNamePacket(slot));
            send(presetPacket(slot));
        });
    }

    // ---- GATT ----

    @Override
    protected List<BluetoothGattService> services() {
        return Arrays.asList(service("1806", timeWrite), service("1805", currentTime),
                service("ffe0", command, report));
    }

    @Override
    protected void onRead(BluetoothGattCharacteristic c) {
        if (c == currentTime) {
            c.setValue(currentTimeValue());
            log("  ping: current time " + LocalDateTime.now().plus(clockOffset).withNano(0));
        }
    }

    @Override
    protected void onNotifyEnabled(BluetoothGattCharacteristic c) {
        log("  notify on");
    }

    /** Writes may come from the app's Timer threads: each is handled in order on the main looper. */
    @Override
    protected void onWrite(final BluetoothGattCharacteristic c, byte[] value) {
        final byte[] d = value == null ? new byte[0] : value.clone();
        main.post(() -> {
            if (c == timeWrite) setClock(d);
            else if (c == command) handle(d);
        });
    }

    /** 2a16: [year lo, year hi, month, day, hour, minute, second, weekday, 0, 0]. */
    private void setClock(byte[] d) {
        if (d.length < 7) { log("  refused: short time"); return; }
        try {
            LocalDateTime t = LocalDateTime.of(u8(d[0]) | u8(d[1]) << 8, d[2], d[3], d[4], d[5], d[6]);
            clockOffset = Duration.between(LocalDateTime.now(), t);
            clockSetTo = t;
            log("  clock set to " + t + (d.length > 7 ? " (weekday byte " + d[7] + ")" : ""));
        } catch (DateTimeException e) {
            log("  refused: bad time " + e.getMessage());
        }
    }

    private void handle(byte[] d) {
        if (d.length == 0) { log("  refused: empty"); return; }
        int cmd = u8(d[0]);
        switch (cmd) {
            case 0:   // [0, mode 0-5]
                if (d.length < 2 || !in(d[1], 0, 5)) break;
                mode = d[1];
                log("  set mode " + mode + " (" + MODES[mode] + ")");
                send(modePacket());
                return;
            case 1:   // [1, music, FM, night, relax] each 0-30
                if (d.length < 5 || !in(d[1], 0, 30) || !in(d[2], 0, 30) || !in(d[3], 0, 30) || !in(d[4], 0, 30)) break;
                for (int i = 0; i < 4; i++) volumes[i] = d[i + 1];
                log("  set volumes music " + d[1] + ", FM " + d[2] + ", night " + d[3] + ", relax " + d[4]);
                send(volumePacket());
                return;
            case 2:   // [2, brightness 1-5]
                if (d.length < 2 || !in(d[1], 1, 5)) break;
                brightness = d[1];
                log("  set brightness " + brightness);
                send(bytes(2, brightness));
                return;
            case 3:   // [3, bass 0-3]
                if (d.length < 2 || !in(d[1], 0, 3)) break;
                bass = d[1];
                log("  set bass " + bass);
                send(bytes(3, bass));
                return;
            case 4:   // [4, minutes 0-120 (0 keeps the last), countdown 0-120 (0 stops)]
                if (d.length < 3 || !in(d[1], 0, 120) || !in(d[2], 0, 120)) break;
                if (d[1] != 0) sleepMinutes = d[1];
                sleepCountdown = d[2];
                main.removeCallbacks(sleepTick);
                if (sleepCountdown > 0) main.postDelayed(sleepTick, MINUTE);
                log(sleepCountdown > 0 ? "  sleep timer " + sleepCountdown + " min" : "  sleep timer off");
                send(sleepPacket());
                return;
            case 5:   // [5, minutes 0-60]
                if (d.length < 2 || !in(d[1], 0, 60)) break;
                autoPowerOff = d[1];
                log("  set auto power off " + autoPowerOff + " min");
                send(bytes(5, autoPowerOff));
                return;
            case 6:   // [6, on 0/1, hour, minute]
                if (d.length != 4 || !in(d[1], 0, 1) || !in(d[2], 0, 23) || !in(d[3], 0, 59)) break;
                deviceAlarmOn = d[1] == 1; deviceAlarmHour = d[2]; deviceAlarmMinute = d[3];
                log("  set device alarm " + deviceAlarmWords());
                send(deviceAlarmPacket());
                return;
            case 7:   // [7, no 1-7, on 0/1 (0xFF deletes), hour, minute, volume, sound, repeat, snooze]
                if (d.length < 7 || !in(d[1], 1, 7) || !in(d[3], 0, 23) || !in(d[4], 0, 59)) break;
                onAlarm(d);
                return;
            case 8:   // [8, sound (0 stops), volume]
                if (d.length < 3 || !in(d[1], 0, 10) || !in(d[2], 0, 30)) break;
                previewSound = d[1]; previewVolume = d[2];
                // The app's own preview; only a preview started on the clock is reported (28, see previewOnClock).
                log(previewSound == 0 ? "  sound preview off" : "  sound preview " + previewSound + " at volume " + previewVolume);
                return;
            case 10: case 11: case 20: case 21:   // seek next (10, 20 in edit) / previous (11, 21): [cmd, pressed]
                if (d.length < 2) break;
                if (d[1] != 1) { log("  seek released at " + mhz(tuned)); return; }
                int step = cmd == 10 || cmd == 20 ? 1 : -1;
                tuned = tuned + step > MAX_FREQ ? MIN_FREQ : tuned + step < MIN_FREQ ? MAX_FREQ : tuned + step;
                log("  seek " + (step > 0 ? "up" : "down") + " to " + mhz(tuned));
                send(tunedPacket());
                return;
            case 12:   // [12, slot 1-5, frequency hi, lo] in tenths
                if (d.length != 4 || !in(d[1], 1, 5)) break;
                onSelect(d[1], freq(d));
                return;
            case 13:   // [13, screen 128-139]
                if (d.length < 2) break;
                onScreen(u8(d[1]));
                return;
            case 22:   // [22, slot 1-5, frequency hi, lo] in tenths; 0 0 deletes
                if (d.length != 4 || !in(d[1], 1, 5)) break;
                onPreset(d[1], freq(d));
                return;
            case 23: case 24: case 25: case 26: case 27:   // [23 + slot - 1, name bytes, zero padded]
                onPresetName(cmd - 22, d);
                return;
            default:
                log("  unknown command " + cmd);
                return;
        }
        log("  refused: malformed command " + cmd);
    }

    private void onAlarm(byte[] d) {
        int no = d[1], on = u8(d[2]);
        Alarm old = alarms.get(no);
        if (on == 0xFF) {
            alarms.remove(no);
            log("  delete alarm " + no + (old == null ? " (not stored)" : ""));
            send((old != null ? old : new Alarm(d)).packet(0xFF));
        } else if (on == 0 || on == 1) {
            Alarm a = new Alarm(d);
            alarms.put(no, a);
            log("  " + (old == null ? "store " : "update ") + a);
            send(a.packet(a.on));
        } else {
            log("  refused: alarm switch " + on);
        }
    }

    private void onSelect(int slot, int f) {
        if (f >= MIN_FREQ && f <= MAX_FREQ) tuned = f;
        log("  select station " + slot + " (" + (presetFreq[slot] == 0 ? "empty" : mhz(presetFreq[slot])) + "), tuned " + mhz(tuned));
        if (presetFreq[slot] != 0) send(bytes(12, slot, presetFreq[slot] * 10 >> 8, presetFreq[slot] * 10));
        send(withName(13 + slot, presetName[slot]));
        send(tunedPacket());
    }

    private void onPreset(int slot, int f) {
        if (f == 0) {
            presetFreq[slot] = 0;
            presetName[slot] = new byte[0];
            log("  delete preset " + slot);
        } else if (f >= MIN_FREQ && f <= MAX_FREQ) {
            presetFreq[slot] = f;
            tuned = f;
            log("  store preset " + slot + " = " + mhz(f));
        } else {
            log("  refused: preset frequency " + f);
            return;
        }
        send(presetPacket(slot));
    }

    private void onPresetName(int slot, byte[] d) {
        int n = 0;
        while (1 + n < d.length && d[1 + n] != 0 && n < 19) n++;
        presetName[slot] = Arrays.copyOfRange(d, 1, 1 + n);
        log("  preset " + slot + " name \"" + new String(presetName[slot], StandardCharsets.UTF_8) + "\"");
        send(presetNamePacket(slot));
    }

    /** What each screen shows, reported when the app says it is on that screen. */
    private void onScreen(int s) {
        log("  screen " + s + (s >= 128 && s <= 139 ? " (" + SCREENS[s - 128] + ")" : ""));
        switch (s) {
            case 130:   // main
                send(modePacket());
                send(volumePacket());
                send(bytes(2, brightness));
                send(bytes(3, bass));
                send(sleepPacket());
                send(bytes(5, autoPowerOff));
                break;
            case 131: case 132:   // FM, FM edit: the presets, then the tuned frequency
                for (int slot = 1; slot <= 5; slot++) {
                    send(presetNamePacket(slot));
                    send(presetPacket(slot));
                }
                send(tunedPacket());
                break;
            case 133:   // FM name editor
                send(tunedPacket());
                break;
            case 134:   // alarm
                send(deviceAlarmPacket());
                for (Alarm a : alarms.values()) send(a.packet(a.on));
                break;
            case 138:   // sleep
                send(sleepPacket());
                break;
            case 139:   // setting
                send(bytes(2, brightness));
                send(bytes(3, bass));
                send(bytes(5, autoPowerOff));
                break;
            default:
                break;
        }
    }

    private final Runnable sleepTick = new Runnable() {
        @Override
        public void run() {
            if (sleepCountdown <= 0) return;
            sleepCountdown--;
            log("sleep timer " + sleepCountdown + " min left");
            send(sleepPacket());
            if (sleepCountdown > 0) {
                main.postDelayed(this, MINUTE);
            } else if (mode >= 2) {   // the sound goes off: back to the clock
                mode = 1;
                log("sleep timer ended: mode 1 (clock)");
                send(modePacket());
            }
        }
    };

    // ---- reports ----

    private void send(byte[] packet) {
        notifyApp(report, packet);
    }

    private byte[] modePacket() { return bytes(0, mode); }

    private byte[] volumePacket() { return bytes(1, volumes[0], volumes[1], volumes[2], volumes[3]); }

    private byte[] sleepPacket() { return bytes(4, sleepMinutes, sleepCountdown); }

    private byte[] deviceAlarmPacket() {
        return bytes(6, deviceAlarmOn ? 1 : 0, deviceAlarmHour, deviceAlarmMinute);
    }

    /** [9, hi, lo]: the tuned frequency in hundredths. */
    private byte[] tunedPacket() { return bytes(9, tuned * 10 >> 8, tuned * 10); }

    /** [22, slot, hi, lo] in hundredths, or 0 0 for an empty slot. */
    private byte[] presetPacket(int slot) {
        int h = presetFreq[slot] * 10;
        return bytes(22, slot, h >> 8, h);
    }

    private byte[] presetNamePacket(int slot) { return withName(22 + slot, presetName[slot]); }

    /** [cmd, name bytes], or [cmd, 0] for no name. */
    private static byte[] withName(int cmd, byte[] name) {
        if (name.length == 0) return bytes(cmd, 0);
        byte[] p = new byte[1 + name.length];
        p[0] = (byte) cmd;
        System.arraycopy(name, 0, p, 1, name.length);
        return p;
    }

    /** Current Time (2a2b): [year lo, year hi, month, day, hour, minute, second, weekday 1-7, 0, 0]. */
    private byte[] currentTimeValue() {
        LocalDateTime t = LocalDateTime.now().plus(clockOffset);
        return bytes(t.getYear(), t.getYear() >> 8, t.getMonthValue(), t.getDayOfMonth(), t.getHour(),
                t.getMinute(), t.getSecond(), t.getDayOfWeek().getValue(), 0, 0);
    }

    // ---- helpers ----

    private String deviceAlarmWords() {
        return String.format(Locale.ROOT, "%d:%02d %s", deviceAlarmHour, deviceAlarmMinute, deviceAlarmOn ? "on" : "off");
    }

    private static BluetoothGattCharacteristic characteristic(String id, int properties, int permissions) {
        return new BluetoothGattCharacteristic(uuid(id), properties, permissions);
    }

    private static BluetoothGattService service(String id, BluetoothGattCharacteristic... cs) {
        BluetoothGattService s = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : cs) s.addCharacteristic(c);
        return s;
    }

    private static int freq(byte[] d) { return u8(d[2]) << 8 | u8(d[3]); }

    private static String mhz(int tenths) { return tenths / 10 + "." + tenths % 10; }

    private static boolean in(byte b, int lo, int hi) { return b >= lo && b <= hi; }

    private static int u8(byte b) { return b & 0xFF; }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }
}
