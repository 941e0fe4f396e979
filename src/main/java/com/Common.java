/*
 * Shared app-wide state and helpers for the SS201 companion app: request codes, broadcast action
 * names, BLE UUIDs and timeouts, screen and mode enums, and the AlarmInfo, FMInfo and SoundInfo
 * records. Static flags such as isInBackground and the timers are read and written from activities
 * and from Timer threads alike. appWillEnterBackground stamps when the app left the foreground,
 * and appWillBecomeActive uses that stamp to time a reconnect through SS201_BLE. The record
 * classes are non-static inner classes, so they are built from the instance that shared() returns;
 * AlarmInfo derives its display text from string resources and from the alarm sound list in
 * SS201_BLEData.
 */
package com;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;

import com.activity.R;
import com.bluetooth.SS201_BLE;
import com.bluetooth.SS201_BLEData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ss201.ss201App;

@SuppressWarnings("unused")
public class Common {

    /**
     * Request codes; REQUEST_LOCATION_CODE is what startResolutionForResult hands back with the
     * location dialog's result, so the three values must stay distinct to be told apart.
     */
    public static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    public static final int REQUEST_CODE_ENABLE_BT = 2;
    public static final int REQUEST_LOCATION_CODE = 0x03;

    // Constants Screen
    public  enum ScreenState {
        /**
         * Each screen carries a consecutive numeric code from 128 to 139, read through getNumVal;
         * renumbering changes any stored or compared value.
         */
        ScreenState_LAUCH(128), ScreenState_SELECT(129),
        ScreenState_Main(130), ScreenState_FM(131), ScreenState_FM_EDIT(132),
        ScreenState_FM_EDIT_SCREEN(133),
        ScreenState_AlarmTop(134), ScreenState_AlarmEdit(135),
        ScreenState_AlarmSound(136), ScreenState_AlarmRepeat(137),
        ScreenState_SLEEP(138),ScreenState_SETTING(139);
        private int numVal;
        ScreenState(int value) { numVal = value; }
        public int getNumVal() { return numVal; }
    }

    // Define Intents boardcast
    public static final String LOCATION_REQUESTED = "com.SS201.LOCATION_REQUESTED";
    /**
     * Broadcast action strings; sender and receiver must use the same constant, so changing one
     * text stops delivery without any error.
     */
    public static final String ALARM_APP_MODE_CHANGE = "com.SS201.ALARM.APP_MODE_CHANGE";
    public static final String ALARM_DEVICE_TIME_CHANGED = "com.SS201.ALARM.DEVICE_TIME";
    public static final String ALARM_ITEM_CHANGED = "com.SS201.ALARM.ITEM_CHANGED";
    public static final String ALARM_NO_OPERATION = "com.SS201.ALARM.NO_OPERATION";
    public static final String ALARM_PREVIEW_SOUND = "com.SS201.ALARM.ALARM_PREVIEW_SOUND";
    public static final String ALARM_REPEAT_CLOSE = "com.SS201.ALARM.ALARM_REPEAT_CLOSE";
    public static final String ALARM_SETTING_CLOSE = "com.SS201.ALARM.ALARM_SETTING_CLOSE";
    public static final String ALARM_SOUND_CHANGED = "com.SS201.ALARM.SOUND_CHANGED";
    public static final String ALARM_SOUND_CLOSE = "com.SS201.ALARM.ALARM_SOUND_CLOSE";
    public static final String ALARM_TRIGGERING = "com.SS201.ALARM.ALARM_TRIGGERING";
    public static final String BLE_DISCONNECTED = "com.SS201.BLE_DISCONNECTED";
    public static final String BT_REQUEST = "com.SS201.BT.REQUEST";
    public static final String FM_CURRENT_CHANGED = "com.SS201.FM.CURRENT_CHANGED";
    public static final String FM_LIST_CHANGED = "com.SS201.FM.LIST_CHANGED";
    public static final String FM_TURNING_CHANGED = "com.SS201.FM.TURNING_CHANGED";
    public static final String FM_VOLUME_CHANGED = "com.SS201.FM.VOLUME_CHANGED";
    public static final String SETTING_DIM_CHANGED = "com.SS201.SETTING.DIM_CHANGED";
    public static final String SETTING_BASS_CHANGED = "com.SS201.SETTING.BASS_CHANGED";
    public static final String SETTING_AUTOPOWER_CHANGED = "com.SS201.SETTING.AUTOPOWER_CHANGED";
    public static final String SLEEP_COUNT_DOWN_CHANGED = "com.SS201.SLEEP.COUNT_DOWN_CHANGED";

    public static final String SETTING_DID_DISCONNECT = "com.SS201.SETTING.DID_DISCONNECT";

    // variable syn with SS201
    public static final     String KEY_SS201_MAC_ADDRESS                        = "SS201_MAC_ADDRESS";
    /**
     * Connection timeouts in milliseconds; SS201_CONNECT_TIMEOUT is the value appWillBecomeActive
     * passes to SS201_BLE.connect when reconnecting.
     */
    public static final     int SS201_CONNECT_TIMEOUT                           = 30000;
    public static final     int SS501_CONNECT_TIMEOUT                           = 10000;
    public static final     int LAUCH_SCREEN_CONNECT_TIMEOUT                    = 3000;

    //Common Shared
    static Common shareInstance = null;

    // Define UUID With SS201
    public static final String SS201_SERVICE                                    = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String SS201_NOTIFY_CHARACTERISTIC                      = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String SS201_WRITE_CHARACTERISTIC                       = "0000ffe3-0000-1000-8000-00805f9b34fb";
    /**
     * These use the Bluetooth base UUID with SIG-assigned short numbers: 0x1805 Current Time
     * Service, 0x2A2B Current Time, 0x1806 Reference Time Update Service, 0x2A16 Time Update
     * Control Point, and 0x2902 the Client Characteristic Configuration descriptor.
     */
    public static final String CURRENT_TIME_SERVICE_UUID                        = "00001805-0000-1000-8000-00805f9b34fb";
    public static final String CURRENT_TIME_CHARACTERISTIC_UUID                 = "00002a2b-0000-1000-8000-00805f9b34fb";
    public static final String REFERENCE_TIME_UPDATE_SERVICE_UUID               = "00001806-0000-1000-8000-00805f9b34fb";
    public static final String TIME_UPDATE_CONTROL_POINT_CHARACTERISTIC_UUID    = "00002a16-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG                     = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String SS201_DEVICE_NAME                                = "SS201 SEIKO";
    public static final String SS201_SPECIFY_DEVICE_NAME                        = "SS201 GATT";

    public static boolean IS_SS201;
    public static boolean IsSpecifyConnect                                      = false;

    // BLE State
    public static boolean IS_RECEIVED_NOTIFY_DATA = false;
    public static boolean IS_NEED_TO_RESET_NOTIFY = false;

    // View state
    public enum SliderMode{MAIN_VOL, FM_VOL, ALARM_VOL,BRIGHTNESS,BASS,POWEROFF}
    /**
     * Defaults to the main screen until something assigns another state.
     */
    public static ScreenState appScreen                                                     = ScreenState.ScreenState_Main;
    public static final int MAX_ALARM                                                       = 7;
    /**
     * Also fixes the width of the alarm repeat bitmask: seven bits, so parseRepeat accepts masks
     * from 1 to 127 (2^7 - 1).
     */
    public static final int DAYS_OF_WEEK                                                    = 7;
    public static PendingIntent dialoghandle;
    /**
     * Callback run by performSendSliderRealtime once slider input settles, told which slider
     * changed.
     */
    public interface Execute{
        void perform(SliderMode mode);
    }

    // Screen transfer data
    public static final String NEED_CLEAR_WHEN_BLE_CONNECTED                    = "com.SS201.NEED_CLEAR_WHEN_BLE_CONNECTED";

    // BLE check isOnBackground
    public static  boolean isInBackground = false;
    public static boolean isSwitchDevice = false;

    // public enum
    public enum BLEConnectState {Connecting, Connected, Connect_Retry, ConnectNone }
    public enum AlarmMode {ALARM_MODE_DISABLE, ALARM_MODE_LIST,ALARM_MODE_LIST_DEL,ALARM_MODE_EDIT,ALARM_MODE_EDIT_DEL}
    public enum FMRowMode{MODE_LIST, MODE_EDIT, MODE_EDIT_DEL}
    public enum LauchScreenConnectState{LauchScreenConnectNone, LauchScreenConnectSuccess, LauchScreenConnectFailured}

    // public structor
    public class SoundInfo{
        /**
         * soundCode is the value matched against AlarmInfo.alarmSound in getSoundDisplayString.
         */
        public boolean  isFM;
        public int      soundCode;
        public String   soundName;
    }

    /**
     * Alarm record whose repeat days are a bitmask, day i at bit i; the label is cached in
     * repeatStringParsed and refreshed only by setAlarmRepeat, so repeat changes must go through
     * that setter.
     */
    public class AlarmInfo implements Serializable{
        public int alarmNo;
        public int alarmVolume;
        public int alarmSound;
        public int alarmHour;
        public int alarmMinute;
        public int on;
        public boolean isSnooze;
        public Common.AlarmMode mode = Common.AlarmMode.ALARM_MODE_DISABLE;
        public boolean isAddedNew = true;
        private int alarmRepeat;
        private String repeatStringParsed = "";

        public String getRepeatDisplayString(){
            return repeatStringParsed;
        }
        public void setAlarmRepeat(int repeat){
            alarmRepeat = repeat;
            repeatStringParsed = this.parseRepeat();
        }

        public int getAlarmRepeat() {
            return alarmRepeat;
        }

        /**
         * Looks up the name for alarmSound in the shared sound list; if nothing matches, it resets
         * alarmSound to the first entry's code and returns that name, so the list must not be
         * empty or get(0) throws.
         */
        public String getSoundDisplayString(){
            ArrayList<Common.SoundInfo> temp = SS201_BLEData.shared().BLE_ALARM_SOUND;
            for (Common.SoundInfo item : temp)
            {
                if (item.soundCode == alarmSound)
                {
                    return item.soundName;
                }
            }
            Common.SoundInfo item = temp.get(0);
            alarmSound = item.soundCode;
            return item.soundName;
        }

        /**
         * Tests bit day of the repeat mask. Example: repeat 9 (binary 1001) with day 3 gives 2^3 =
         * 8, 9 & 8 = 8, so true; with day 1, 9 & 2 = 0, so false.
         */
        public boolean isDaySelected(int day){
            return (alarmRepeat & (int) Math.pow(2, day)) == (int) Math.pow(2, day);
        }


        /**
         * Builds the repeat label: masks outside 1..127 read as never, all seven days as everyday,
         * a single day as every + day name + suffix, exactly days 0 to 4 as weekday, and any other
         * set as every followed by the day names joined by rep_sep and closed by rep_last.
         */
        private String parseRepeat(){
            Resources res = ss201App.getAppContext().getResources();
            if (alarmRepeat > 0 && alarmRepeat <= 127 ){
                ArrayList<Integer> daySeleted = new ArrayList<>(10);
                for (int i = 0; i < DAYS_OF_WEEK; i++){
                    if (isDaySelected(i)){
                        daySeleted.add(i);
                    }
                }
                if (daySeleted.size() == DAYS_OF_WEEK){
                    return res.getString(R.string.everyday);
                }
                else if (daySeleted.size() == 1)
                {
                    // Day names are looked up by name, so string resources day0 to day6 must
                    // exist. Example: mask 4 selects only day 2 and reads every + day2 + surfix.
                    String resouce = "day" + daySeleted.get(0);
                    return String.format(Locale.JAPAN,
                            "%s%s%s",
                            res.getString(R.string.every),
                            getStringResourceByName(resouce, res),
                            res.getString(R.string.surfix));
                }
                else if (daySeleted.size() == 5){
                    // The empty loop stops at the first position whose day differs from its index;
                    // reaching 5 means days 0 to 4. Mask 31 (bits 0 to 4) gives weekday, while
                    // mask 62 (bits 1 to 5) also has five days but falls through to the list form.
                    int i = 0;
                    for (i = 0; i < 5 && daySeleted.get(i) == i; i++){}
                    if (i == 5){
                        return res.getString(R.string.weekday);
                    }
                }
                // Every day but the last is followed by rep_sep; the last gets rep_last. Example:
                // mask 5 selects days 0 and 2 and reads every + day0 + rep_sep + day2 + rep_last.
                int lastIndex = daySeleted.size() - 1;
                String dayName = "";
                for(int i = 0; i < lastIndex; i++){
                    String resouce = "day" + daySeleted.get(i);
                    dayName = String.format(Locale.JAPAN, "%s%s%s", dayName, getStringResourceByName(resouce, res), res.getString(R.string.rep_sep));
                }
                String resouce = "day" + daySeleted.get(lastIndex);
                dayName = String.format(Locale.JAPAN, "%s%s%s%s", res.getString(R.string.every), dayName, getStringResourceByName(resouce, res), res.getString(R.string.rep_last));
                return dayName;
            }
            return res.getString(R.string.never);
        }

        /**
         * getIdentifier returns 0 for an unknown name, and getString(0) then throws
         * Resources.NotFoundException.
         */
        private String getStringResourceByName(String aString, Resources res) {
            int resId = res.getIdentifier(aString, "string", ss201App.getAppContext().getPackageName());
            return  res.getString(resId);
        }
    }

    public class FMInfo{
        public String channelFrequency;
        public String channelName;
        public int channelNo;
        /**
         * Row state starts as plain list display; the edit modes come from FMRowMode.
         */
        public FMRowMode mode = FMRowMode.MODE_LIST;
    }

    /**
     * Converts using the app context's display metrics, whereas dpToPx reads the system resources;
     * both truncate the float result toward zero.
     */
    public static int convertDPToPX(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                ss201App.getAppContext().getResources().getDisplayMetrics());
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards; an instance is
     * required to construct the inner record classes.
     */
    public static Common shared(){
        if (shareInstance == null){
            shareInstance = new Common();
        }
        return shareInstance;
    }

    public static void NSLog(String string) {
    }
    /**
     * Example: 10 dp at density 2.0 gives 20 px; pxToDp divides instead, and the int cast drops
     * any fraction, so 25 px gives 12 dp.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Marks the app as backgrounded, drops an attempt still in the Connecting state through
     * resetState, and stamps the time that appWillBecomeActive measures from.
     */
    public static void appWillEnterBackground(){
        isInBackground = true;
        if (SS201_BLE.shared().getConnectState() == BLEConnectState.Connecting) {
            SS201_BLE.shared().resetState();
        }
        startDisconnectTime = System.currentTimeMillis();

    }

    /**
     * True only while backgrounded with a connection attempt in progress or retrying; Connected
     * and ConnectNone both give false.
     */
    public static boolean isNeedToScan(){
        return isInBackground &&(SS201_BLE.shared().getConnectState() ==  BLEConnectState.Connecting
                                    || SS201_BLE.shared().getConnectState() == BLEConnectState.Connect_Retry);
    }

    /**
     * Schedules one reconnect check, replacing any pending one. The delay tops the time away up to
     * 1.5 s: back after 400 ms waits 1100 ms more; after 5 s, or with no stamp yet, it waits 200
     * ms. The task runs on the Timer thread and skips the connect if the link is already
     * Connected.
     */
    public static void appWillBecomeActive(){
        long delaytime = Math.abs(System.currentTimeMillis() - startDisconnectTime);
        if (resumeTimer != null){
            resumeTimer.cancel();
            resumeTimer = null;
        }
        resumeTimer = new Timer();
        resumeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                resumeTimer = null;
                if (SS201_BLE.shared().getConnectState() == BLEConnectState.Connected){
                    return;
                }
                Common.NSLog("onResume : perform re-scan because BLE DISCONNECTED");
                SS201_BLE.shared().connect(Common.SS201_CONNECT_TIMEOUT);
            }
        }, (delaytime < 1500) ? 1500 - delaytime : 200);
    }

    /**
     * Each timer holds at most one pending task, since the scheduling methods cancel the old timer
     * before creating a new one.
     */
    static private Timer volSendTimer = null;
    static public Timer resumeTimer = null;
    /**
     * Zero until appWillEnterBackground first runs.
     */
    static private long startDisconnectTime = 0;


    /**
     * Activity used by isNeedRequestLocation for the system service, the API client and the
     * resolution dialog; it must be set before that method runs.
     */
    public static Activity activityOne = null;
    /**
     * Callback stored for reporting a location request's outcome; only the accessors below touch
     * it here.
     */
    private static requestLocationResult resLocation;

    public static requestLocationResult getResLocation() {
        return resLocation;
    }

    public static void setResLocation(requestLocationResult resLocation) {
        Common.resLocation = resLocation;
        NSLog("requestLocationResult");
    }


    public static long requestLocTimeClosedAt = 0;
    public static FMInfo fmCurrentTem = null;


    /**
     * Debounces slider input: each call cancels the pending send and schedules a new one 30 ms
     * later, so only the last call in a burst runs. Example: calls at 0, 10 and 20 ms run the task
     * once, at about 50 ms, with the third call's mode. The task runs on the Timer thread, not the
     * UI thread.
     */
    public static void performSendSliderRealtime(final Execute task , final SliderMode mode)
    {
        if (volSendTimer != null){
            volSendTimer.cancel();
            volSendTimer = null;
        }
        volSendTimer = new Timer();
        volSendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                volSendTimer = null;
                task.perform(mode);
            }
        }, 30);
    }

    /**
     * Restarts the app by scheduling its launch intent through AlarmManager 100 ms ahead and then
     * ending the process with System.exit; a null context, package manager or launch intent, or
     * any exception, only logs and leaves the app running.
     */
    public static void doRestart(Context c) {
        try {
            if (c != null) {
                PackageManager pm = c.getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(
                            c.getPackageName()
                    );
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = 223344;
                        // FLAG_CANCEL_CURRENT replaces any pending intent already registered under
                        // this request code before the new one is made.
                        PendingIntent mPendingIntent = PendingIntent
                                .getActivity(c, mPendingIntentId, mStartActivity,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
                                mPendingIntent);
                        System.exit(0);
                    } else {
                        Log.e("RESTART", "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Log.e("RESTART", "Was not able to restart application, PM null");
                }
            } else {
                Log.e("RESTART", "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Log.e("RESTART", "Was not able to restart application");
        }
    }

    public static boolean isConnectedToSS201(){
        return SS201_BLE.shared().getConnectState() == BLEConnectState.Connected;
    }

    /**
     * Returns true only when the GPS provider is off on API 23 or later, after starting an
     * asynchronous location-settings check; returns false when GPS is on or on older versions. On
     * RESOLUTION_REQUIRED the callback shows the system dialog on activityOne, whose result comes
     * back with REQUEST_LOCATION_CODE; the client is disconnected as soon as any result arrives.
     */
    public static boolean isNeedRequestLocation(Activity activity){
        LocationManager manager = (LocationManager) activityOne.getSystemService( Context.LOCATION_SERVICE );
        if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
            // location service in system is OFF
            if (Build.VERSION.SDK_INT >= 23){
                SS201_BLE.shared().isWaitingBTOn = false;
                GoogleApiClient googleApiClient = new GoogleApiClient.Builder(activityOne)
                        .addApi(LocationServices.API).build();
                googleApiClient.connect();
                SS201_BLE.shared().isWaitingBTOn = false;
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // Intervals in milliseconds; they only describe the request whose settings are
                // checked, since no location updates are requested here.
                locationRequest.setInterval(10000);
                locationRequest.setFastestInterval(5000);
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                        .addLocationRequest(locationRequest);
                builder.setAlwaysShow(true);
                PendingResult<LocationSettingsResult> result =
                        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
                result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult locationSettingsResult) {
                        googleApiClient.disconnect();
                        final Status status = locationSettingsResult.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                Log.i("AAA", "All location settings are satisfied.");
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i("AAA", "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                                try {
                                    //Show dialog by calling startResolutionForResult(), and check the result
                                    status.startResolutionForResult(activityOne, REQUEST_LOCATION_CODE);
                                } catch (IntentSender.SendIntentException e) {
                                    Log.i("AAA", "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                Log.i("AAA", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                                break;
                        }
                    }
                });
                return true;
            }
            else{
                return false;
            }
        }
        else {
            // location service in system is ON
            return false;
        }
    }
}
