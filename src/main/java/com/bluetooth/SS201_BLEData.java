/*
 * Keeps the app's single copy of the connected device's settings and translates them to and from
 * the short byte packets exchanged over BLE. Every packet starts with a command code (the step
 * constants), followed by that command's values. The send methods build packets from the public
 * fields and pass them to BLEManager. parseData reads an incoming packet, checks its length and
 * ranges, clamps values, stores them in the same fields and returns the code so the caller knows
 * what changed. FM presets sit in a five-slot list indexed 0 to 4 but numbered 1 to 5 on the wire,
 * and deleting a preset rebuilds the alarm sound list and resends alarms whose sound vanished.
 */
package com.bluetooth;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Common;
import com.Common.AlarmInfo;
import com.Common.FMInfo;
import com.Common.SoundInfo;
import com.activity.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ss201.ss201App;

/**
 * BLEデータ処理
 */
public class SS201_BLEData {
    /**
     * Created lazily by shared(); the other methods read and write state through this reference
     * rather than through this.
     */
    private static SS201_BLEData self; //ss201_BLEData シングルトン
    /**
     * Alarms reported by the device, looked up by alarmNo and re-sorted by time of day after each
     * alarm packet.
     */
    public ArrayList<AlarmInfo> BLE_ALARM;
    /**
     * Alarm sound choices: the five fixed sounds, then one entry per FM preset that has a
     * frequency; rebuilt by updateAlarmSoundList.
     */
    public ArrayList<SoundInfo> BLE_ALARM_SOUND;
    /**
     * Fixed sounds with codes 1 to 5. The same objects are re-added on each rebuild, so renaming
     * them here also renames the copies in BLE_ALARM_SOUND.
     */
    private ArrayList<SoundInfo> fixedSoundData;

    /**
     * Side results of the latest parseData call, cleared at its start: "NewAlarm" holds the number
     * of a newly added alarm, and "DELETE" marks a deleted FM preset.
     */
    public Map<String, String> BLEDATA_PARSED_DATA = new HashMap<>();

    /* BLEデータ処理エラー */
    public static final int BLE_DATA_ERROR = -1;

    /* 最大値／最小値 */
    private final static byte SLEEP_MIN_VAL = 0;
    /**
     * Upper bound for both the relax timer length and its countdown when parsed.
     */
    private final static byte SLEEP_MAX_VAL = 120;
    /**
     * A name packet is 20 bytes with the command code in byte 0, which leaves at most 19 name
     * bytes.
     */
    private final static int FM_NAME_MAXLENGTH = 19;
    private final static int LAUCH_SCREEN_CONNECT_TIMEOUT = 3;
    private final static int NO_OPERATION_TIME = 300;
    private final static int BRIGHT_MIN = 0;
    /**
     * The wire value is one higher than this range, so 0 to 4 here travels as 1 to 5.
     */
    private final static int BRIGHT_MAX = 4; // ブライト値はOFF ~ 4の5段階です
    private final static int BASS_MIN = 0;
    private final static int BASS_MAX = 3; // Bass値はOFF ~ ３です
    private final static int VOL_MIN = 0;
    private final static int VOL_MAX = 30; //音量値は0 ~ 30です
    private final static byte AUTOPOWER_MIN = 0;
    private final static byte AUTOPOWER_MAX = 60;//数値はOFF ~ 60です。

    /* ステップ */
    public static final int SS201_VOL_STEP = 1;
    /**
     * Each step constant is the command code carried in byte 0 of a packet in both directions.
     */
    public static final int SS201_BRIGHTNESS_STEP = 2;
    public static final int SS201_BASS_STEP = 3;
    public static final int SS201_SLEEP_MIN = 4;
    public static final int SS201_AUTO_POWER_OFF = 5;
    public static final int SS201_DEVICE_ALARM = 6;
    public static final int SS201_ALARM_NO = 7;
    public static final int SS201_ALARM_SOUND = 8;
    /**
     * Codes 28 and 29 are only parsed here; each carries a single flag byte.
     */
    public static final int SS201_ALARM_SOUND_PREVIEW = 28;
    public static final int SS201_ALARM_TRIGGERING = 29;
    //FM
    public static final int SS201_FM_FREQUENCY = 9; //FMの送信側や周波数変動など
    /**
     * The _EDIT codes address a stored preset slot, while the plain codes act on the station
     * currently being tuned.
     */
    public static final int SS201_FM_FREQUENCY_EDIT = 19;//編集時のみに使う
    public static final int SS201_FM_SEEK_NEXT = 10;
    public static final byte SS201_FM_SEEK_NEXT_EDIT = 20;//編集時のみに使う
    public static final int SS201_FM_SEEK_PREV = 11;
    public static final byte SS201_FM_SEEK_PREV_EDIT = 21;//編集時のみに使う
    public static final int SS201_FM_STATION = 12;
    public static final int SS201_FM_STATION_EDIT = 22;//編集時のみに使う
    public static final int SS201_FM_STATION_NAME_1 = 14; //FM　放送局のお気に入りに表記名の１
    public static final int SS201_FM_STATION_NAME_1_EDIT = 23;//編集時のみに使う
    public static final int SS201_FM_STATION_NAME_2 = 15;
    public static final int SS201_FM_STATION_NAME_2_EDIT = 24;//編集時のみに使う
    public static final int SS201_FM_STATION_NAME_3 = 16;
    public static final int SS201_FM_STATION_NAME_3_EDIT = 25;//編集時のみに使う
    public static final int SS201_FM_STATION_NAME_4 = 17;
    public static final int SS201_FM_STATION_NAME_4_EDIT = 26;//編集時のみに使う
    public static final int SS201_FM_STATION_NAME_5 = 18;
    public static final int SS201_FM_STATION_NAME_5_EDIT = 27;//編集時のみに使う

    //APP
    public static final int SS201_MODE = 0;

    /**
     * Screen-state packets carry an option code taken from Common.ScreenState.
     */
    public static final int SS201_SCREEN_STATE = 13;

    /** アプリモード */
    public static final int SS201_MODE_OFF = 0;
    /**
     * Values sent after code 0 by the mode senders; parseData accepts 0 to 5 for the mode.
     */
    public static final int SS201_MODE_CLOCK = 1;
    public static final int SS201_MODE_MUSIC = 2;
    public static final int SS201_MODE_FM = 3;
    public static final int SS201_MODE_DROWSY = 4;
    public static final int SS201_MODE_RELAX = 5;

    /** 既存Appモード */
    public static final int APP_OFF_MODE = 0;
    public static final int APP_CLOCK_MODE = 1;
    public static final int APP_MUSIC_MODE = 2;
    public static final int APP_FM_MODE = 3;
    public static final int APP_DROWSY_MODE = 4;
    public static final int APP_RELAX_MODE = 5;
    /**
     * No matching SS201_MODE value exists for this one, so it falls outside the 0 to 5 range that
     * parseData accepts for a mode.
     */
    public static final int APP_NO_MODE = 6;

    /**
     * BLEのモード
     */
    public int BLEDATA_MODE_APP;

    /** 音量 */
    public byte BLEDATA_VOL_MUSIC;
    /**
     * Each mode keeps its own volume, and all four are always sent and parsed together, each in 0
     * to 30.
     */
    public byte BLEDATA_VOL_FM;
    public byte BLEDATA_VOL_DROWSY;
    public byte BLEDATA_VOL_RELAX;

    /** 明るさ */
    public byte BLEDATA_SETTING_BRIGHTNESS;

    /** ベース */
    public byte BLEDATA_SETTING_BASS;

    /** スリープ */
    public byte BLEDATA_SLEEP_MIN;// リラックスタイマー値
    /**
     * Starts at -1, which sendSleepData sends as the byte 0xFF until a sleep packet is parsed.
     */
    public byte BLEDATA_SLEEP_COUNT_DOWN;//リラックスタイマのカウントダウン
    public byte BLEDATA_SETTING_AUTO_POWER_OFF; //自動オフ

    /** アラーム */
    public int DEVICE_ALARM;
    /**
     * Hour and minute are clamped to 0 to 23 and 0 to 59 when parsed.
     */
    public int DEVICE_ALARM_HOUR;
    public int DEVICE_ALARM_MIN;

    /**
     * Both flags are set only when the device sends exactly 1 as the value byte.
     */
    public boolean IS_ALARM_SOUND_PREVIEW;
    public boolean IS_ALARM_TRIGGERING;

    /** FMリスト[0] ～ [4]でデータを記入します。*/
    public ArrayList<FMInfo> BLEDATA_FM_CHANNEL_LIST;
    /**
     * The station being tuned or last selected; its channelNo is a list index 0 to 4, or -1 after
     * the device clears it.
     */
    public FMInfo BLEDATA_CURRENT_CHANNEL;

    /**
     * SS201_BLEData シングルトン
     */
    public static SS201_BLEData shared() {
        // Not synchronized, so the first call decides which instance every caller shares.
        if (self == null) {
            // self is assigned before initData runs, so the shared() call inside initData returns
            // this instance instead of creating another.
            self = new SS201_BLEData();
            self.initData();
        }
        return self;
    }

    private void initData() {
        // -1 means no countdown is known yet.
        self.BLEDATA_SLEEP_COUNT_DOWN = -1;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ss201App.getAppContext());
        // Restores the relax timer length that parseData last saved, with 120 minutes when nothing
        // is stored.
        shared().BLEDATA_SLEEP_MIN = (byte) preferences.getInt("KEY_SS201_SLEEP_MIN", 120);

        // Always five slots, so the get(pos) and get(channelNo - 1) calls with 0 to 4 stay in
        // range.
        self.BLEDATA_FM_CHANNEL_LIST = new ArrayList<>(5);
        self.BLEDATA_FM_CHANNEL_LIST.add(Common.shared().new FMInfo());
        self.BLEDATA_FM_CHANNEL_LIST.add(Common.shared().new FMInfo());
        self.BLEDATA_FM_CHANNEL_LIST.add(Common.shared().new FMInfo());
        self.BLEDATA_FM_CHANNEL_LIST.add(Common.shared().new FMInfo());
        self.BLEDATA_FM_CHANNEL_LIST.add(Common.shared().new FMInfo());

        // Slot i gets channelNo i; the wire number is channelNo + 1.
        int index = 0;
        for (FMInfo fmInfo : self.BLEDATA_FM_CHANNEL_LIST) {
            fmInfo.channelNo = index;
            index++;
        }

        // A separate object from the list slots; the parsers copy frequency, number and name into
        // it.
        self.BLEDATA_CURRENT_CHANNEL = Common.shared().new FMInfo();

        // -1 marks no device alarm received yet.
        self.DEVICE_ALARM = -1;
        self.BLE_ALARM = new ArrayList<>(Common.MAX_ALARM);
        self.IS_ALARM_SOUND_PREVIEW = false;
        self.IS_ALARM_TRIGGERING = false;

        // Must run after the FM list exists, because later sound-list rebuilds walk that list.
        initSoundData();


    }

    public void sendClock() {
        // Mode packets are two bytes: code 0 and the mode value.
        BLEManager.sharedBLE().sendData(new byte[]{0, SS201_MODE_CLOCK});
    }

    public void sendMusic() {
        BLEManager.sharedBLE().sendData(new byte[]{0, SS201_MODE_MUSIC});
    }

    public void sendFM() {
        BLEManager.sharedBLE().sendData(new byte[]{0, SS201_MODE_FM});
    }

    public void sendDrowsy() {
        BLEManager.sharedBLE().sendData(new byte[]{0, SS201_MODE_DROWSY});
    }

    public void sendRelax() {
        BLEManager.sharedBLE().sendData(new byte[]{0, SS201_MODE_RELAX});
    }

    public void sendVolume() {
        // Byte order matches what parseData expects for code 1: music, FM, drowsy, relax.
        byte[] bytes = new byte[]{SS201_VOL_STEP, self.BLEDATA_VOL_MUSIC, self.BLEDATA_VOL_FM, self.BLEDATA_VOL_DROWSY, self.BLEDATA_VOL_RELAX};
        BLEManager.sharedBLE().sendData(bytes);
    }

    public void sendBrightness() {
        // Shifts 0 to 4 up to the device's 1 to 5; parseData subtracts the 1 again.
        byte[] bytes = new byte[]{SS201_BRIGHTNESS_STEP, (byte) (self.BLEDATA_SETTING_BRIGHTNESS + 1)};
        BLEManager.sharedBLE().sendData(bytes);
    }

    public void sendBass() {
        byte[] bytes = new byte[]{SS201_BASS_STEP, self.BLEDATA_SETTING_BASS};
        BLEManager.sharedBLE().sendData(bytes);
    }

    public void sendAutoPowerOff() {
        int time = 0;
        // Sends the setting's 0, 15, 30, 45 or 60 minutes; any other value sends 0.
        switch (self.BLEDATA_SETTING_AUTO_POWER_OFF) {
            case 0:
                time = 0;
                break;
            case 15:
                time = 15;
                break;
            case 30:
                time = 30;
                break;
            case 45:
                time = 45;
                break;
            case 60:
                time = 60;
                break;
            default:
                time = 0;
                break;
        }

        // After the switch, time is 0, 15, 30, 45 or 60, so it always fits in one byte.
        byte[] bytes = new byte[]{SS201_AUTO_POWER_OFF, (byte) time};
        BLEManager.sharedBLE().sendData(bytes);
    }

    public void sendSleepData() {
        // A countdown still at -1 is sent as 0xFF.
        byte[] bytes = new byte[]{SS201_SLEEP_MIN, self.BLEDATA_SLEEP_MIN, self.BLEDATA_SLEEP_COUNT_DOWN};
        BLEManager.sharedBLE().sendData(bytes);
    }

    public void sendSleepCancel() {
        // Zero length and zero countdown together stop the relax timer.
        byte[] bytes = {SS201_SLEEP_MIN, 0, 0};
        BLEManager.sharedBLE().sendData(bytes);
    }

    /**
     * Send Selected channel
     */
    public void sendSelectedFMChannel() {
        // Switches the device to FM before the station packet goes out 100 ms later.
        self.sendFM();
        // The frequency string is scaled to tenths, for example "85.8" gives 858.
        final int tmp = (int) (10 * Float.parseFloat(self.BLEDATA_CURRENT_CHANNEL.channelFrequency));

        // Wire channel is index + 1, and the frequency travels big-endian: 858 becomes 0x03, 0x5A,
        // and index 2 is sent as 3.
        final byte[] data = {SS201_FM_STATION, (byte) (self.BLEDATA_CURRENT_CHANNEL.channelNo + 1), (byte) (tmp >> 8), (byte) (tmp & 0xff)};
        // The delay runs on a new Timer thread, so this method returns before the station packet
        // is sent.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                BLEManager.sharedBLE().sendData(data);
            }
        }, 100);
    }

    public void sendDeleteFMChannel(final FMInfo fm) {
        // First clears the slot's frequency by sending 0, 0 under the edit code.
        final byte[] data = {SS201_FM_STATION_EDIT, (byte) (fm.channelNo + 1), 0, 0};
        BLEManager.sharedBLE().sendData(data);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // 24 - 1 + channelNo picks the name-edit code 23 to 27 for slots 0 to 4; nineteen
                // zero bytes blank the name.
                byte[] data2 = new byte[]{(byte) (24 - 1 + fm.channelNo), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                BLEManager.sharedBLE().sendData(data2);
            }
        }, 100);
    }

    public void sendNextFrequency(boolean isSend, boolean isEdit) {

        if (isSend) {
            self.sendFM();
        }

        // Byte 1 is 1 when the FM mode packet was sent first and 0 otherwise.
        final byte[] data = {(isEdit ? SS201_FM_SEEK_NEXT_EDIT : SS201_FM_SEEK_NEXT), isSend ? (byte) 1 : 0};

        // Delayed by 100 ms so that, when isSend is true, the mode packet goes out first.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                BLEManager.sharedBLE().sendData(data);
            }
        }, 100);
    }

    public void sendPreviousFrequency(boolean isSend, boolean isEdit) {

        if (isSend) {
            self.sendFM();
        }

        // Same layout as sendNextFrequency, using the previous-seek codes 11 or 21.
        final byte[] data = {(isEdit ? SS201_FM_SEEK_PREV_EDIT : SS201_FM_SEEK_PREV), isSend ? (byte) 1 : 0};

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                BLEManager.sharedBLE().sendData(data);
            }
        }, 100);
    }

    public void sendScreenState(int optionCode) {

        // Launch and select-station screens are not sent to the device.
        if (optionCode == Common.ScreenState.ScreenState_LAUCH.getNumVal()
                || optionCode == Common.ScreenState.ScreenState_SELECT.getNumVal()) {
            return;
        }

        // The option code is truncated to one byte.
        byte[] data = {SS201_SCREEN_STATE, (byte) optionCode};
        BLEManager.sharedBLE().sendData(data);
    }

    public void sendAlarmInfo(Common.AlarmInfo info) {
        // Same field order that parseAlarm reads: number, on, hour, minute, volume, sound, repeat,
        // snooze.
        byte[] data = new byte[]{SS201_ALARM_NO, (byte) info.alarmNo, (byte) (info.on), (byte) info.alarmHour
                , (byte) info.alarmMinute, (byte) info.alarmVolume, (byte) info.alarmSound, (byte) info.getAlarmRepeat()
                , info.isSnooze ? (byte) 1 : 0};
        BLEManager.sharedBLE().sendData(data);
    }

    public void sendDeviceAlarm() {
        // Byte 1 is always sent as 0; only the hour and minute come from the fields.
        byte[] data = new byte[]{SS201_DEVICE_ALARM, 0, (byte) self.DEVICE_ALARM_HOUR, (byte) self.DEVICE_ALARM_MIN};
        BLEManager.sharedBLE().sendData(data);
    }

    public void sendSound(int alarmNo, int sound) {
        // Sets only the sound of one alarm, leaving its other settings out of the packet.
        byte[] data = new byte[]{SS201_ALARM_SOUND, (byte) alarmNo, (byte) sound};
        BLEManager.sharedBLE().sendData(data);
    }

    public void sendUpdateFMChannel() {
        // Frequency in tenths, for example "90.5" gives 905, sent as 0x03, 0x89.
        int tmp = (int) (10 * Float.parseFloat(self.BLEDATA_CURRENT_CHANNEL.channelFrequency));
        final byte[] data = {SS201_FM_STATION_EDIT, (byte) (self.BLEDATA_CURRENT_CHANNEL.channelNo + 1), (byte) (tmp >> 8), (byte) (tmp & 0xff)};
        // getBytes uses the platform default charset, so the byte count can differ from the
        // character count.
        byte[] tmpName = self.BLEDATA_CURRENT_CHANNEL.channelName.getBytes();
        byte[] data2 = new byte[20];
        // 23 + channelNo is the name-edit code for this slot, 23 to 27.
        data2[0] = (byte) (23 + self.BLEDATA_CURRENT_CHANNEL.channelNo);
        // Name bytes fill slots 1 onward, so only names of up to 19 bytes fit.
        System.arraycopy(tmpName, 0, data2, 1, tmpName.length);
        for (int i = 1 + tmpName.length; i < 20; i++) {
            data2[i] = 0;
        }

        // The name packet goes out at once and the frequency packet follows 100 ms later.
        BLEManager.sharedBLE().sendData(data2);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                BLEManager.sharedBLE().sendData(data);
            }
        }, 100);

    }

    int parseData(byte[] data) {
        // Cleared first so that keys left by an earlier packet are not read as this packet's
        // results.
        BLEDATA_PARSED_DATA.clear();
        int tmpDataLength = data.length;
        if (tmpDataLength < 1) {
            Common.NSLog("BLE データ不正");
            return BLE_DATA_ERROR;
        }
        // The command code is returned on success so the caller can tell which fields changed.
        int top = data[0];

        // Each case checks length and ranges before writing any field; any unknown code returns
        // BLE_DATA_ERROR.
        switch (data[0]) {
            case SS201_MODE:
                //1.モードデータ
                if (tmpDataLength < 2 || data[1] < 0 || data[1] > 5) {
                    Common.NSLog("MODE データ不正");
                    return BLE_DATA_ERROR;
                }
                Common.NSLog(String.format(Locale.JAPAN, "MODE changed to: %d", data[1]));
                self.BLEDATA_MODE_APP = data[1];
                break;
            case SS201_VOL_STEP:
                //2.ボリュームデータ
                if (tmpDataLength < 5
                        || data[1] < VOL_MIN || data[1] > VOL_MAX
                        || data[2] < VOL_MIN || data[2] > VOL_MAX
                        || data[3] < VOL_MIN || data[3] > VOL_MAX
                        || data[4] < VOL_MIN || data[4] > VOL_MAX) {

                    Common.NSLog("VOL データ不正");
                    return BLE_DATA_ERROR;
                }
                // All four volumes are replaced together only after every one passes the 0 to 30
                // check.
                Common.NSLog(String.format(Locale.JAPAN, "Vol changed to: %d-%d-%d-%d", data[1], data[2], data[3], data[4]));
                self.BLEDATA_VOL_MUSIC = data[1];
                self.BLEDATA_VOL_FM = data[2];
                self.BLEDATA_VOL_DROWSY = data[3];
                self.BLEDATA_VOL_RELAX = data[4];
                break;
            case SS201_BRIGHTNESS_STEP:
                //3.明るさデータ 0-4
                if (tmpDataLength < 2) {
                    Common.NSLog("Brightness データ不正");
                    return BLE_DATA_ERROR;
                }
                // Undoes the +1 from sendBrightness and then clamps: byte 1 gives 0, and byte 9
                // gives 8, which becomes 4.
                int val = data[1] - 1;
                if (val < BRIGHT_MIN)
                    val = BRIGHT_MIN;
                else if (val > BRIGHT_MAX)
                    val = BRIGHT_MAX;

                self.BLEDATA_SETTING_BRIGHTNESS = (byte) val;
                break;
            case SS201_BASS_STEP:
                //4.低音データ
                if (tmpDataLength < 2) {
                    Common.NSLog("Bass データ不正");
                    return BLE_DATA_ERROR;
                }
                // Values outside 0 to 3 are clamped rather than rejected.
                self.BLEDATA_SETTING_BASS = data[1];
                if (self.BLEDATA_SETTING_BASS < BASS_MIN) {
                    self.BLEDATA_SETTING_BASS = BASS_MIN;
                } else if (self.BLEDATA_SETTING_BASS > BASS_MAX) {
                    self.BLEDATA_SETTING_BASS = BASS_MAX;
                }
                break;
            case SS201_SLEEP_MIN:
                //5.リラックスタイマデータ
                if (tmpDataLength < 3) {
                    Common.NSLog("Bass データ不正");
                    return BLE_DATA_ERROR;
                }
                // Keeps the previous length so a 0 in the packet can leave it unchanged and a
                // change can be detected.
                byte tempByte = self.BLEDATA_SLEEP_MIN;

                // Clamped to 0 to 120. For example, a stored 120 and an incoming 30 give 30; an
                // incoming 0 keeps 120.
                self.BLEDATA_SLEEP_MIN = data[1] == 0 ? tempByte : data[1];
                self.BLEDATA_SLEEP_MIN = (byte) Math.min(SLEEP_MAX_VAL, self.BLEDATA_SLEEP_MIN);
                self.BLEDATA_SLEEP_MIN = (byte) Math.max(SLEEP_MIN_VAL, self.BLEDATA_SLEEP_MIN);

                // Only a changed, nonzero length is saved, which initData reads back on the next
                // start.
                if (tempByte != self.BLEDATA_SLEEP_MIN && self.BLEDATA_SLEEP_MIN != 0) {

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ss201App.getAppContext());
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("KEY_SS201_SLEEP_MIN", self.BLEDATA_SLEEP_MIN);
                    editor.apply();
                }

                // The countdown is clamped to 0 to 120 on each sleep packet.
                self.BLEDATA_SLEEP_COUNT_DOWN = (byte) Math.min(data[2], SLEEP_MAX_VAL);
                self.BLEDATA_SLEEP_COUNT_DOWN = (byte) Math.max(self.BLEDATA_SLEEP_COUNT_DOWN, SLEEP_MIN_VAL);

                break;
            case SS201_AUTO_POWER_OFF:
                if (tmpDataLength < 2) {
                    Common.NSLog("Auto Power Off データ不正");
                    return BLE_DATA_ERROR;
                }
                // The clamp to 0 to 60 is written back into data[1], so the caller's array is
                // changed too.
                data[1] = (byte) Math.min(data[1], AUTOPOWER_MAX);
                data[1] = (byte) Math.max(data[1], AUTOPOWER_MIN);
                self.BLEDATA_SETTING_AUTO_POWER_OFF = data[1];
                break;
            case SS201_DEVICE_ALARM:
                // Device alarm packets must be exactly 4 bytes: code, alarm value, hour, minute.
                if (tmpDataLength != 4) {
                    Common.NSLog("SS201_DEVICE_ALARM データ不正");
                    return BLE_DATA_ERROR;
                }
                // Stored as sent; only the hour and minute are clamped.
                self.DEVICE_ALARM = data[1];
                self.DEVICE_ALARM_HOUR = data[2];
                self.DEVICE_ALARM_HOUR = Math.max(self.DEVICE_ALARM_HOUR, 0);
                self.DEVICE_ALARM_HOUR = Math.min(self.DEVICE_ALARM_HOUR, 23);
                self.DEVICE_ALARM_MIN = data[3];
                self.DEVICE_ALARM_MIN = Math.max(self.DEVICE_ALARM_MIN, 0);
                self.DEVICE_ALARM_MIN = Math.min(self.DEVICE_ALARM_MIN, 59);
                break;
            case SS201_ALARM_NO:
                // Seven bytes are required, while the repeat and snooze bytes at 7 and 8 are
                // optional.
                if (tmpDataLength < 7) {
                    Common.NSLog("SS201_ALARM_NO データ不正");
                    return BLE_DATA_ERROR;
                }
                parseAlarm(data);
                break;
            case SS201_FM_STATION:
                if (tmpDataLength != 4) {
                    Common.NSLog("FM Station データ不正");
                    return BLE_DATA_ERROR;
                }
                parseFMCurrentFrequency(data);
                break;
            // Codes 14 to 18 name the current station in slots 0 to 4; these packets have no
            // length check.
            case SS201_FM_STATION_NAME_1:
                parseFMCurrentStationName(data, 0);
                break;
            case SS201_FM_STATION_NAME_2:
                parseFMCurrentStationName(data, 1);
                break;
            case SS201_FM_STATION_NAME_3:
                parseFMCurrentStationName(data, 2);
                break;
            case SS201_FM_STATION_NAME_4:
                parseFMCurrentStationName(data, 3);
                break;
            case SS201_FM_STATION_NAME_5:
                parseFMCurrentStationName(data, 4);
                break;
            // Both tuning codes carry a two-byte frequency and update only the current channel.
            case SS201_FM_FREQUENCY:
            case SS201_FM_FREQUENCY_EDIT:
                if (tmpDataLength != 3) {
                    Common.NSLog("FM Frequency データ不正");
                    return BLE_DATA_ERROR;
                }
                parseFMTuningFrequency(data);
                break;
            // Exactly 4 bytes: code, wire channel 1 to 5, and two frequency bytes.
            case SS201_FM_STATION_EDIT:
                if (tmpDataLength != 4) {
                    Common.NSLog("FM Frequency データ不正");
                    return BLE_DATA_ERROR;
                }
                parseFMFrequency(data);
                break;
            // Codes 23 to 27 set the stored name of slots 0 to 4.
            case SS201_FM_STATION_NAME_1_EDIT:
                parseFMStationName(data, 0);
                break;
            case SS201_FM_STATION_NAME_2_EDIT:
                parseFMStationName(data, 1);
                break;
            case SS201_FM_STATION_NAME_3_EDIT:
                parseFMStationName(data, 2);
                break;
            case SS201_FM_STATION_NAME_4_EDIT:
                parseFMStationName(data, 3);
                break;
            case SS201_FM_STATION_NAME_5_EDIT:
                parseFMStationName(data, 4);
                break;

            case SS201_ALARM_SOUND_PREVIEW:
                if (tmpDataLength != 2) {
                    Common.NSLog("SS201 SOUND PREVIEW ALARM データ不正");
                    return BLE_DATA_ERROR;
                }
                // Any value other than 1 turns the flag off.
                self.IS_ALARM_SOUND_PREVIEW = data[1] == 1;
                break;

            case SS201_ALARM_TRIGGERING:
                if (tmpDataLength != 2) {
                    Common.NSLog("SS201 TRIGGER  ALARM データ不正");
                    return BLE_DATA_ERROR;
                }
                self.IS_ALARM_TRIGGERING = data[1] == 1;
                break;
            default:
                // Unknown codes leave every field unchanged apart from the cleared
                // BLEDATA_PARSED_DATA.
                return BLE_DATA_ERROR;
        }

        // Returned as a signed value of byte 0, which for every accepted code is 0 to 29.
        return top;
    }

    private void parseAlarm(byte[] data) {
        // An on/off byte other than 0 or 1 means the alarm should not exist.
        byte alarmNo = data[1];
        byte switchOnOff = data[2];

        AlarmInfo info = null;
        // Alarm numbers identify entries, so a repeated number updates the existing alarm instead
        // of adding one.
        for (AlarmInfo alarmInfo : self.BLE_ALARM) {
            if (alarmInfo.alarmNo == alarmNo) {
                info = alarmInfo;
                break;
            }
        }

        // An unknown alarm number with an invalid on/off byte is ignored, and a valid one is added
        // and reported under "NewAlarm".
        if (info == null) {
            if (switchOnOff != 0x00 && switchOnOff != 0x01) {
                return;
            }
            info = Common.shared().new AlarmInfo();
            info.alarmNo = alarmNo;
            info.alarmHour = data[3];
            info.alarmMinute = data[4];
            self.BLEDATA_PARSED_DATA.put("NewAlarm", "" + alarmNo);
            self.BLE_ALARM.add(info);
        } else {
            // A known alarm whose on/off byte is not 0 or 1 is removed from the list.
            if (switchOnOff != 0x00 && switchOnOff != 0x01) {
                self.BLE_ALARM.remove(info);
                return;
            }
        }
        // Both new and existing alarms take all fields from the packet, with on storing the raw 0
        // or 1.
        info.on = data[2];
        info.alarmHour = data[3];
        info.alarmMinute = data[4];
        info.alarmVolume = data[5];
        info.alarmSound = data[6];
        // Repeat and snooze keep their old values when the packet stops before them.
        if (data.length > 7) {
            info.setAlarmRepeat(data[7]);
        }
        if (data.length > 8) {
            info.isSnooze = data[8] == 1;
        }

        // Orders by minutes since midnight: 7:30 is 450 and comes before 22:00 at 1320; the sort
        // is stable, so equal times keep their order.
        Collections.sort(self.BLE_ALARM, new Comparator<AlarmInfo>() {
            public int compare(AlarmInfo o1, AlarmInfo o2) {
                return o1.alarmHour * 60 + o1.alarmMinute - (o2.alarmHour * 60 + o2.alarmMinute);
            }
        });

    }

    /**
     * FMの選局中に設定した選局番号のTX側の送信DATAを解析する。(23-27)
     */
    private void parseFMStationName(byte[] data, int pos) {
        int tmpDataLength = data.length;
        FMInfo fmInfo = self.BLEDATA_FM_CHANNEL_LIST.get(pos);
        // A two-byte packet holding 0 clears the name, and also clears the current channel's name
        // when it is the same slot.
        if (tmpDataLength == 2 && data[1] == 0) {
            fmInfo.channelName = "";
            if (fmInfo.channelNo == self.BLEDATA_CURRENT_CHANNEL.channelNo) {
                self.BLEDATA_CURRENT_CHANNEL.channelName = "";
            }
        } else {
            // Uses at most 19 bytes after the code, decoded with the platform default charset; a
            // one-byte packet yields an empty name.
            fmInfo.channelName = new String(data, 1, Math.min(FM_NAME_MAXLENGTH, tmpDataLength - 1));
        }
    }

    /**
     * 0x16:選局番号と主波数を設定
     */
    private void parseFMFrequency(byte[] data) {
        byte channelNo = data[1];
        // Wire channels 1 to 5 map to list slots 0 to 4; anything else is logged and ignored.
        if (channelNo < 1 || channelNo > 5) {
            Common.NSLog("FM Frequency データ不正");
            return;
        }
        FMInfo fmInfo = self.BLEDATA_FM_CHANNEL_LIST.get(channelNo - 1);
        // A zero frequency deletes the preset: its frequency becomes null, so the sound list
        // rebuild drops it.
        if (data[2] == 0 && data[3] == 0) {
            fmInfo.channelFrequency = null;
            fmInfo.channelName = "";
            // Signals the deletion to the caller through BLEDATA_PARSED_DATA.
            self.BLEDATA_PARSED_DATA.put("DELETE", "YES");
            self.updateSoundListWhenFmDelete();
            if (fmInfo.channelNo == self.BLEDATA_CURRENT_CHANNEL.channelNo) {
                self.BLEDATA_CURRENT_CHANNEL.channelName = "";
                self.BLEDATA_CURRENT_CHANNEL.channelNo = -1;
            }
        } else {
            // Reads both bytes as unsigned 0 to 255 before combining them.
            int top = byte127ToInt(data[2]);
            int bottom = byte127ToInt(data[3]);

            // Big-endian: 0x03, 0x5A gives 858.
            int newFqe = ((top << 8) | bottom);
            // Values below 1000 are tenths of a MHz and larger ones are hundredths: 858 gives
            // "85.8", while 8452 gives 84.52, formatted as "84.5".
            fmInfo.channelFrequency = String.format(Locale.JAPAN, "%.1f", (double) newFqe * (newFqe < 1000 ? 100 : 10) / 1000.0);

            // An edited preset also becomes the current channel, including its stored name.
            self.BLEDATA_CURRENT_CHANNEL.channelFrequency = fmInfo.channelFrequency;
            self.BLEDATA_CURRENT_CHANNEL.channelNo = fmInfo.channelNo;
            self.BLEDATA_CURRENT_CHANNEL.channelName = fmInfo.channelName;
        }
    }

    /**
     * FMの選局中に設定した選局番号のTX側の送信DATAを解析する。(12)
     */
    private void parseFMCurrentFrequency(byte[] data) {
        int channelNo = data[1];
        if (channelNo < 1 || channelNo > 5) {
            Common.NSLog("FM Frequency データ不正");
            return;
        }
        // A zero frequency clears only the current channel; the list slot keeps its data.
        if (data[2] == 0x00 && data[3] == 0x00) {
            self.BLEDATA_CURRENT_CHANNEL.channelName = "";
            self.BLEDATA_CURRENT_CHANNEL.channelNo = -1;
            return;
        }
        int top = byte127ToInt(data[2]);
        int bottom = byte127ToInt(data[3]);

        int newFqe = ((top << 8) | bottom);

        // Updates the slot's frequency but not the current channel, which the name packets 14 to
        // 18 set.
        FMInfo fmInfo = self.BLEDATA_FM_CHANNEL_LIST.get(channelNo - 1);
        fmInfo.channelFrequency = String.format(Locale.JAPAN, "%.1f", (double) newFqe * (newFqe < 1000 ? 100 : 10) / 1000.0);
    }

    /**
     * FMの選局中に設定した選局番号のTX側の送信DATAを解析する。(14-18)
     */
    private void parseFMCurrentStationName(byte[] data, int pos) {
        // Either branch makes this slot the current channel; only the name differs.
        if (data.length == 2 && data[1] == 0) {
            self.BLEDATA_CURRENT_CHANNEL.channelNo = pos;
            self.BLEDATA_CURRENT_CHANNEL.channelName = "";
        } else {
            self.BLEDATA_CURRENT_CHANNEL.channelName = new String(data, 1, Math.min(FM_NAME_MAXLENGTH, data.length - 1));
            self.BLEDATA_CURRENT_CHANNEL.channelNo = pos;

            // The frequency is copied only when the slot has one, so a deleted preset leaves the
            // current frequency unchanged.
            FMInfo fmInfo = self.BLEDATA_FM_CHANNEL_LIST.get(pos);
            if (fmInfo.channelFrequency != null) {
                self.BLEDATA_CURRENT_CHANNEL.channelFrequency = fmInfo.channelFrequency;
            }
        }
    }

    /**
     * FMの選局中に設定した選局番号のTX側の送信DATAを解析する。(9, 19)
     */
    private void parseFMTuningFrequency(byte[] data) {
        // Two bytes after the code form the frequency, decoded in the same way as the preset
        // packets.
        int top = byte127ToInt(data[1]);
        int bottom = byte127ToInt(data[2]);

        int newFqe = ((top << 8) | bottom);
        self.BLEDATA_CURRENT_CHANNEL.channelFrequency = String.format(Locale.JAPAN, "%.1f", (double) newFqe * (newFqe < 1000 ? 100 : 10) / 1000.0);
    }

    private void updateSoundListWhenFmDelete() {
        // Rebuilds the sound list first so the check below sees only the presets that remain.
        self.updateAlarmSoundList();
        for (AlarmInfo info : self.BLE_ALARM) {
            boolean changed = true;
            for (SoundInfo soundInfo : self.BLE_ALARM_SOUND) {
                if (info.alarmSound == soundInfo.soundCode) {
                    changed = false;
                    break;
                }
            }
            if (changed) {
                // An alarm whose sound code is gone falls back to code 1, the first fixed sound,
                // and is resent to the device.
                info.alarmSound = 0x01;
                self.sendAlarmInfo(info);
            }
        }
    }

    /**
     * This function use For set sound data list
     */
    public void updateAlarmSoundList() {
        // The list is rebuilt from scratch on every call, so repeated calls do not duplicate
        // entries.
        self.BLE_ALARM_SOUND.clear();// clear data before insert

        //First insert fixed sound list..............
        self.BLE_ALARM_SOUND.addAll(fixedSoundData);

        //After Adding fixed sounds , add dynamic sounds like FM channels name and other..
        int code = 6;
        // Preset codes start at 6 and follow slot order, and empty slots still use up a code, so
        // slot i always has code 6 + i. For example, slot 1 at "80.0" with no name becomes code 7
        // "80.0MHz".
        for (FMInfo fm : self.BLEDATA_FM_CHANNEL_LIST) {
            // A null frequency marks an empty or deleted slot.
            if (fm == null || fm.channelFrequency == null) {
                code++;
                continue;
            } else {
                SoundInfo soundInfo = Common.shared().new SoundInfo();
                soundInfo.soundCode = code;
                // Uses the frequency as the label when the name is missing or empty.
                if (fm.channelName == null || fm.channelName.equals("")){
                    soundInfo.soundName = String.format(Locale.JAPAN,"%sMHz",fm.channelFrequency);
                } else {
                    soundInfo.soundName = fm.channelName;
                }
                self.BLE_ALARM_SOUND.add(soundInfo);
            }
            code++;
        }
    }

    public void updateSoundNameLanguage() {

        // Returns early when fixedSoundData has not been built yet.
        if (fixedSoundData == null) {
            return;//Not Initialize yet.
        }

        // The array needs at least as many entries as there are fixed sounds, five here.
        String[] sounds = ss201App.getAppContext().getResources().getStringArray(R.array.sound_array);

        int position = 0;
        // Renames the fixed sound objects in place, so any list that holds them also shows the new
        // names.
        for (SoundInfo soundInfo : fixedSoundData) {
            soundInfo.soundName = sounds[position];
            position++;
        }
    }

    /**
     * This function use For default fixed sound.
     */
    private void initSoundData() {

        // BLE_ALARM_SOUND stays empty until updateAlarmSoundList is called.
        fixedSoundData = new ArrayList<>(5);
        self.BLE_ALARM_SOUND = new ArrayList<>(10);
        // Entries 0 to 4 become sound codes 1 to 5, in order.
        String[] sounds = ss201App.getAppContext().getResources().getStringArray(R.array.sound_array);

        SoundInfo soundInfo = Common.shared().new SoundInfo();
        soundInfo.soundCode = 1;
        soundInfo.soundName = sounds[0];
        fixedSoundData.add(soundInfo);

        soundInfo = Common.shared().new SoundInfo();
        soundInfo.soundCode = 2;
        soundInfo.soundName = sounds[1];
        fixedSoundData.add(soundInfo);


        soundInfo = Common.shared().new SoundInfo();
        soundInfo.soundCode = 3;
        soundInfo.soundName = sounds[2];
        fixedSoundData.add(soundInfo);


        soundInfo = Common.shared().new SoundInfo();
        soundInfo.soundCode = 4;
        soundInfo.soundName = sounds[3];
        fixedSoundData.add(soundInfo);

        soundInfo = Common.shared().new SoundInfo();
        soundInfo.soundCode = 5;
        soundInfo.soundName = sounds[4];
        fixedSoundData.add(soundInfo);
    }

    /**
     * change value from byte to int.
     */
    private int byte127ToInt(byte b) {
        // Reads a byte as unsigned: -124 (0x84) becomes 132, and 0 to 127 are unchanged.
        int amp = 256;
        int i = b;
        if (i < 0) {
            return i + amp;
        } else {
            return i;
        }
    }

}
