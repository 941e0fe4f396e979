/*
 * Keeps the app's device settings in memory in one private ss201Item built in onCreate: mode,
 * per-mode volumes, display and timer values, popup flags, a device alarm, a list of app alarms
 * and five radio presets. The getters and setters read and write that object directly, and nothing
 * in this class writes it to storage. The app-alarm getters and setAppAlarmSw check the index and
 * log instead of throwing, while the list set/add/remove methods and the radio accessors pass the
 * index straight to the list or array. onCreate also stores the application context in a static
 * field for getAppContext.
 */
package ss201;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.activity.R;

import java.util.ArrayList;
import java.util.List;

public class ss201App extends Application {

    /**
     * Single settings record owned by this Application; fields that onCreate doesn't set keep Java
     * defaults, so brightness, bass and power_off start at 0, the pop flags false and sleep null.
     */
    private class ss201Item {
        int mode;
        int[] volume;
        int brightness,bass;
        int power_off;
        boolean poff_pop;
        String sleep;
        boolean alarm_pop;
        AlarmItem alarm;
        RadioItem radio;
    }
    private ss201Item ss201item;

    //全般設定メモリデータ
    public static final int SS201_MODE_OFF   = 0x00;
    public static final int SS201_MODE_CLOCK = 0x01;
    public static final int SS201_MODE_MUSIC = 0x02;
    public static final int SS201_MODE_FM    = 0x03;
    public static final int SS201_MODE_NIGHT = 0x04;
    public static final int SS201_MODE_RELAX = 0x05;

    //アラームメモリデータ
    public static final int SS201_ALARM_MAX = 7;
    public static final int SS201_PRESET_SOUND = 5;

    //FM/ソースデータ
    public static final int SS201_RADIO_MAX = 5;

    /**
     * Set once in onCreate; null before the Application is created.
     */
    private static Context context;
    
    // ラジオリスト
    final String[][] defRadioList = new String[][] {
            {"77.5",    "NHK FM"},
            {"80.0",    "TOKYO FM"},
            {"81.3",    ""},
            {"76.1",    "Inter FM"},
            {"",        ""}
    };

    // ラジオ保存用チャンネルアイコンID
    private final int RadioChannelID[][] = {
        {R.drawable.ss201_fm1_w,R.drawable.ss201_fm1_g},
        {R.drawable.ss201_fm2_w,R.drawable.ss201_fm2_g},
        {R.drawable.ss201_fm3_w,R.drawable.ss201_fm3_g},
        {R.drawable.ss201_fm4_w,R.drawable.ss201_fm4_g},
        {R.drawable.ss201_fm5_w,R.drawable.ss201_fm5_g},
    };



    @Override
    public void onCreate() {

        super.onCreate();

        // Every nested object is created here, and the getters dereference them with no null
        // checks.
        ss201item = new ss201Item();
        ss201item.mode = SS201_MODE_OFF;
        // Four slots, one for each mode with its own volume: MUSIC, FM, NIGHT, RELAX in that
        // order.
        ss201item.volume = new int[4];
        ss201item.alarm = new AlarmItem();
        ss201item.alarm.dev = new DevAlarmItem();
        ss201item.alarm.app = new ArrayList<>();
        ss201item.radio = new RadioItem();
        // SS201_RADIO_MAX is 5, and defRadioList and RadioChannelID each have 5 rows, so each idx
        // here is valid in all three.
        ss201item.radio.channel = new RadioChannelItem[SS201_RADIO_MAX];
        for(int idx = 0; idx < ss201item.radio.channel.length; idx++ ) {
            ss201item.radio.channel[idx] = new RadioChannelItem();
        }

        //ラジオ機能の初期値設定
        ss201item.radio.iSelect = 0;
        // Copies each default frequency/name pair into a preset; an empty string marks a missing
        // frequency or name, and the last row has both empty.
        for( int idx = 0; idx < ss201item.radio.channel.length; idx++ ) {
            ss201item.radio.channel[idx].sFrequency = defRadioList[idx][0];
            ss201item.radio.channel[idx].sStation = defRadioList[idx][1];
        }


        // The device alarm starts switched on at the time string "7:00"; the app alarm list starts
        // empty.
        ss201item.alarm.dev.bSw = true;
        ss201item.alarm.dev.sTime = "7:00";

        context = getApplicationContext();  // get application context

    }

    public static Context getAppContext() {
        return context;
    }

    //**************************************************//
    //                                                  //
    //               現在のデバイスモード               //
    //                                                  //
    //**************************************************//
    public int getDevMode() {
        return ss201item.mode;
    }
    public void setDevMode(int mode) {
        ss201item.mode = mode;
    }


    //**************************************************//
    //                                                  //
    //                    全般設定項目                  //
    //                                                  //
    //**************************************************//

    //モード別音量
    public int getVolume(int mode) {
        // Maps a mode code to its volume slot; e.g. SS201_MODE_FM (3) reads volume[1]. OFF, CLOCK
        // and any unknown code have no slot and return 0.
        switch (mode) {
            case SS201_MODE_MUSIC:  return ss201item.volume[0];
            case SS201_MODE_FM:     return ss201item.volume[1];
            case SS201_MODE_NIGHT:  return ss201item.volume[2];
            case SS201_MODE_RELAX:  return ss201item.volume[3];
            default:                return 0;
        }
    }
    public void setVolume(int mode, int vol) {
        // Unlisted modes are ignored with no write, so getVolume still returns 0 for them.
        switch (mode) {
            case SS201_MODE_MUSIC:  ss201item.volume[0] = vol; break;
            case SS201_MODE_FM:     ss201item.volume[1] = vol; break;
            case SS201_MODE_NIGHT:  ss201item.volume[2] = vol; break;
            case SS201_MODE_RELAX:  ss201item.volume[3] = vol; break;
        }
    }

    //明るさ
    public int getBrightness() {
        return ss201item.brightness;
    }
    public void setBrightness(int val) {
        ss201item.brightness = val;
    }

    //スピーカー低音補正
    public int getBass() {
        return ss201item.bass;
    }
    public void setBass(int val) {
        ss201item.bass = val;
    }

    //パワーオフタイマー
    public int getPowerOff() {
        return ss201item.power_off;
    }
    public void setPowerOff(int val) {
        ss201item.power_off = val;
    }

    //パワーオフタイマーPOP
    public boolean getPoffPop() {
        return ss201item.poff_pop;
    }
    public void setPoffPop(boolean val) {
        ss201item.poff_pop = val;
    }

    //スリープタイマー
    public String getSleep() {
        return ss201item.sleep;
    }
    public void setSleep(String val) {
        ss201item.sleep = val;
    }

    //アラームPOP
    public boolean getAlarmPop() {
        return ss201item.alarm_pop;
    }
    public void setAlarmPop(boolean val) {
        ss201item.alarm_pop = val;
    }


    //**************************************************//
    //                                                  //
    //                アラーム設定項目                  //
    //                                                  //
    //**************************************************//

    //デバイスアラーム
    public boolean getDevAlarmSw() {
        return ss201item.alarm.dev.bSw;
    }
    public void setDevAlarmSw(boolean val) {
        ss201item.alarm.dev.bSw = val;
    }
    public String getDevAlarmTime() {
        return ss201item.alarm.dev.sTime;
    }
    public void setDevAlarmTime(String val) {
        ss201item.alarm.dev.sTime = val;
    }

    //アプリアラーム
    public int getAppAlarmCount() {
        return ss201item.alarm.app.size();
    }
    public boolean getAppAlarmSw(int iNo) {
        boolean bRet = false;
        // An empty list, or an iNo at or past the size, only logs and returns false; e.g. size 3
        // with iNo 3 gives false.
        if( ss201item.alarm.app.size() == 0 || ss201item.alarm.app.size() <= iNo) {
            Log.e("AppAlarmSw", "index:"+iNo);
        } else {
            bRet = ss201item.alarm.app.get(iNo).bSw;
        }
        return bRet;
    }
    public void setAppAlarmSw(int iNo, boolean val) {
        if( ss201item.alarm.app.size() == 0 || ss201item.alarm.app.size() <= iNo) {
            Log.e("AppAlarmSw", "index:"+iNo);
        } else {
            // Changes the stored object in place; set then puts the same reference back at iNo.
            AppAlarmItem item = ss201item.alarm.app.get(iNo);
            item.bSw = val;
            ss201item.alarm.app.set(iNo,item);
        }
    }
    public AppAlarmItem getAppAlarmItem(int iNo) {
        AppAlarmItem item = null;
        // An out-of-range index returns null instead of throwing, so callers must check the
        // result.
        if( ss201item.alarm.app.size() == 0 || ss201item.alarm.app.size() <= iNo) {
            Log.e("AppAlarmSw", "index:"+iNo);
        } else {
            item = ss201item.alarm.app.get(iNo);
        }
        return item;
    }
    public void setAppAlarmItem(int iNo, AppAlarmItem val) {
        // No index check here: List.set throws IndexOutOfBoundsException unless iNo is in
        // 0..size-1.
        ss201item.alarm.app.set(iNo,val);
    }

    public void addAppAlarmItem(int iNo, AppAlarmItem val) {
        // List.add at iNo shifts later items up by one; iNo may equal the size to append, e.g.
        // size 2 with iNo 2 adds at the end.
        ss201item.alarm.app.add(iNo,val);
    }
    public void delAppAlarmItem(int iNo) {
        // remove(int) uses the index overload and shifts later items down; an index outside
        // 0..size-1 throws.
        ss201item.alarm.app.remove(iNo);
    }





    private class AlarmItem {
        DevAlarmItem dev;
        List<AppAlarmItem> app;
    }
    private class DevAlarmItem {
        boolean bSw;
        String  sTime;
    }
    /**
     * Package-visible so other classes can build items for addAppAlarmItem and setAppAlarmItem;
     * the list stores those same references.
     */
    static class AppAlarmItem {
        boolean bSw;
        int     iSound;
        int     iVolume;
        int     iRepeat;
        String  sTime;
        boolean bSnooze;
    }



    //**************************************************//
    //                                                  //
    //                    ラジオ設定項目               //
    //                                                  //
    //**************************************************//

    private class RadioItem {
        int iSelect;                    //選択中の登録局
        RadioChannelItem[] channel;     //登録局リスト
    }
    /**
     * An empty string, as written by the defaults and by clrRadioItem, marks an unset frequency or
     * station name.
     */
    static class RadioChannelItem {
        String sFrequency;  //周波数文字列
        String sStation;    //放送局名文字列
    }


    //ラジオ選択項目保存
    public int getRadioSelect()
    {
        return ss201item.radio.iSelect;
    }
    public void setRadioSelect(int iVal)
    {
        ss201item.radio.iSelect = iVal;
    }

    //ラジオ登録項目保存
    public RadioChannelItem getRadioItem(int iNo)
    {
        // Returns the stored object itself, so changes made by the caller alter the preset; iNo
        // must be 0..4.
        return ss201item.radio.channel[iNo];
    }
    public void setRadioItem(int iNo, RadioChannelItem data)
    {
        // Stores the caller's object by reference; iNo outside 0..4 makes the array access throw.
        ss201item.radio.channel[iNo] = data;
    }
    public void clrRadioItem(int iNo)
    {
        // Blanks both strings in place instead of replacing the object, so references taken
        // earlier through getRadioItem see the change.
        ss201item.radio.channel[iNo].sFrequency = "";
        ss201item.radio.channel[iNo].sStation = "";
    }

    /**
     * bSel true picks column 0 of RadioChannelID and false picks column 1; e.g.
     * getRadioChannelID(2, false) returns ss201_fm3_g. iNo must be 0..4.
     */
    public int getRadioChannelID(int iNo, boolean bSel)
    {
        int iRet = 0;
        if( bSel ) {
            iRet = RadioChannelID[iNo][0];
        } else {
            iRet = RadioChannelID[iNo][1];
        }

        return iRet;
    }

}
