/*
 * Holds a second set of BLE and broadcast constants, many repeating values found in Common, plus a
 * debug logger. Not all match: the connect timeout here is 10000 ms and assignable, against the
 * final 30000 ms in Common. Its BLEConnectState and LauchScreenConnectState are separate types
 * from Common's enums of the same names, so values of one cannot be compared with the other's.
 */
package com;

import android.util.Log;

public class Define {

    // Constants BLE
    public static int SS201_CONNECT_TIMEOUT = 10000;

    // Define Intents boardcast
    public static final String FM_VOLUME_CHANGED = "com.SS201.FM.VOLUME_CHANGED";
    public static final String SETTING_DIM_CHANGED = "com.SS201.SETTING.DIM_CHANGED";
    public static final String SETTING_BASS_CHANGED = "com.SS201.SETTING.BASS_CHANGED";
    public static final String SETTING_AUTOPOWER_CHANGED = "com.SS201.SETTING.AUTOPOWER_CHANGED";
    public static final String SLEEP_COUNT_DOWN_CHANGED = "com.SS201.SLEEP.COUNT_DOWN_CHANGED";

    // variable syn with SS201
    public static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    public static final int REQUEST_CODE_ENABLE_BT = 2;

    // Define UUID With SS201
    public static final String SS201_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String SS201_NOTIFY_CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String SS201_WRITE_CHARACTERISTIC = "0000ffe3-0000-1000-8000-00805f9b34fb";
    public static final String CURRENT_TIME_SERVICE_UUID = "00001805-0000-1000-8000-00805f9b34fb";
    public static final String CURRENT_TIME_CHARACTERISTIC_UUID = "00002a2b-0000-1000-8000-00805f9b34fb";
    public static final String REFERENCE_TIME_UPDATE_SERVICE_UUID = "00001806-0000-1000-8000-00805f9b34fb";
    public static final String TIME_UPDATE_CONTROL_POINT_CHARACTERISTIC_UUID = "00002a16-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String SS201_DEVICE_NAME = "SS201 SEIKO";

    public static boolean IS_SS201;

    // public enum

    public enum BLEConnectState {
        Connecting, Connected, Connect_Retry, ConnectNone
    }

    /**
     * Same names as in Common's enum but in a different order, so ordinals differ between the two.
     */
    public enum LauchScreenConnectState {
        LauchScreenConnectSuccess, LauchScreenConnectFailured, LauchScreenConnectNone
    }

    /**
     * Writes the message to logcat at debug level under the CLOCKSYNC tag.
     */
    public static void NSLog(String string) {
        Log.d("CLOCKSYNC", string);
    }
}
