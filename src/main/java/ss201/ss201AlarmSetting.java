/*
 * Runs the screen that edits one alarm, either an entry of the shared BLE alarm list chosen by the
 * intent's index or a new alarm with default values. onCreate fills two looping wheel pickers
 * (hour and minute) built from RecyclerViews with repeated labels, and registers a receiver for
 * sound, preview and close broadcasts. Taps and settled scrolls on the pickers store the chosen
 * time in curHour and curMin. Save copies that time into editAlarm and returns RESULT_OK; Cancel
 * puts back the values saved when the screen opened. The sound and repeat sub-screens send their
 * results back through onActivityResult.
 */
package ss201;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Common;
import com.activity.R;
import com.bluetooth.SS201_BLE;
import com.bluetooth.SS201_BLEData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import ss201.adapter.timeListAdapter;

public class ss201AlarmSetting extends BaseActivity {

    /**
     * The launch intent, handed back as the result intent by both Save and Cancel.
     */
    private Intent mIntent;
    /**
     * Index into the shared alarm list, or -1 when the extra is absent.
     */
    private int selNo;
    /**
     * Values the pickers last settled on; Save reads them through getHour and getMinute.
     */
    int curHour, curMin;
    public static Common.AlarmInfo editAlarm;
    /**
     * Holds volume, sound, repeat and snooze (1 or 0) in that order; stays null for a new alarm,
     * so Cancel restores nothing then.
     */
    private int[] savedAlarm;
    View previewSoundView;
    SS201_BLEData bleData;
    RecyclerView mRecyclerViewHour, mRecyclerViewMin;
    /**
     * Handles three actions: preview state changes, sound list changes, and a request to close
     * this screen.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case "com.SS201.ALARM.ALARM_PREVIEW_SOUND":
                    updatePreviewScreen();
                    break;
                case "com.SS201.ALARM.SOUND_CHANGED":
                    updateSoundInfo();
                    break;
                case "com.SS201.ALARM.ALARM_SETTING_CLOSE":
                    try {
                        // Unregisters before finishing; onDestroy tries again and ignores the
                        // exception when the receiver is already gone.
                        unregisterReceiver(alarmReceiver);
                    } catch (Exception e) {

                    }
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ss201_alarm_setting);

        screen = Common.ScreenState.ScreenState_AlarmEdit;

        // インテントからアラーム情報を取得
        bleData = SS201_BLEData.shared();
        for (Common.AlarmInfo alm:bleData.BLE_ALARM)
            alm.setAlarmRepeat(alm.getAlarmRepeat());

        bleData.updateSoundNameLanguage();

        mIntent = getIntent();
        selNo = mIntent.getIntExtra("ss201.ALARM_SETTING", -1);

        // Any index outside the list, including the default -1, creates a new alarm: on, alarmNo
        // -1, the current hour and minute, volume 10, sound 1, no repeat days and no snooze.
        if (selNo >= 0 && selNo < bleData.BLE_ALARM.size()) {  // アラームの設定在り

            // This is the list entry itself, so sound, repeat and snooze edits write straight into
            // the shared alarm list; their values are kept for Cancel to put back.
            editAlarm = bleData.BLE_ALARM.get(selNo);
            savedAlarm = new int[]{editAlarm.alarmVolume, editAlarm.alarmSound, editAlarm.getAlarmRepeat(), editAlarm.isSnooze ? 1 : 0};
        } else {
            editAlarm = Common.shared().new AlarmInfo();
            editAlarm.on = 1;
            editAlarm.alarmNo = -1;
            editAlarm.alarmMinute = Calendar.getInstance().get(Calendar.MINUTE);
            editAlarm.alarmHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            editAlarm.alarmVolume = 10;
            editAlarm.alarmSound = 1;
            editAlarm.setAlarmRepeat(0);
            editAlarm.isSnooze = false;
        }
        AlarmSoundView();
        // A null array only shows the alarm's current repeat days without changing them.
        SetRepeatText(null);

        ToggleButton snoozeSw = findViewById(R.id.SnoozeSw);
        snoozeSw.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // The listener is attached first, so checking the box here writes the same snooze value
        // back into editAlarm.
        snoozeSw.setChecked(editAlarm.isSnooze);

        this.pickerMinuteNumberOfRow = 60;
        this.pickerMinuteVirtualRowCount = 10000;
        // The middle index is a multiple of 60, so position middle+m shows label m: 10000/60=166,
        // 166/2=83, 83*60=4980.
        this.pickerMinuteVirtualRowCountMiddleIdx = this.pickerMinuteVirtualRowCount / this.pickerMinuteNumberOfRow / 2 * this.pickerMinuteNumberOfRow;

        this.pickerHourNumberOfRow = 24;
        this.pickerHourVirtualRowCount = 10 * this.pickerHourNumberOfRow;
        // Same rule for hours: 240/24=10, 10/2=5, 5*24=120.
        this.pickerHourVirtualRowCountMiddleIdx = this.pickerHourVirtualRowCount / this.pickerHourNumberOfRow / 2 * this.pickerHourNumberOfRow;


        // Min
        ArrayList objects = new ArrayList();
        for (int i = 0; i < pickerMinuteVirtualRowCount; i++) {
            objects.add(String.format(Locale.JAPAN, "%02d", i % pickerMinuteNumberOfRow));
        }
        mRecyclerViewMin = findViewById(R.id.recycleMin);
        // Tags tell the pickers apart in the callbacks: "1" means minute, any other tag is treated
        // as hour.
        mRecyclerViewMin.setTag("1");
        initPicker(mRecyclerViewMin, objects, false);

        // Hour
        mRecyclerViewHour = findViewById(R.id.recycleHour);
        mRecyclerViewHour.setTag("2");
        objects = new ArrayList();
        objects.clear();
        for (int i = 0; i < pickerHourVirtualRowCount; i++) {
            // Hour labels are not zero-padded, unlike the two-digit minute labels.
            objects.add("" + i % pickerHourNumberOfRow);
        }
        initPicker(mRecyclerViewHour, objects, true);


        // 受信レシーバ登録
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.SS201.ALARM.SOUND_CHANGED");
        filter.addAction("com.SS201.ALARM.ALARM_SETTING_CLOSE");
        filter.addAction("com.SS201.ALARM.ALARM_PREVIEW_SOUND");

        this.registerReceiver(alarmReceiver, filter);

        // Preview View
        previewSoundView = findViewById(R.id.previewSoundView);

        final RelativeLayout layout = findViewById(R.id.ss201_alarm_setting);
        ViewTreeObserver vto = layout.getViewTreeObserver();
        // Picker heights are only known after layout, so padding and the starting scroll happen in
        // this listener, which removes itself and runs once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // The padding centres one 30dp row in the picker; with a height of 300px and a
                // 90px row, pad = 150-45 = 105, giving 101 at the top and 110 at the bottom.
                int pad = mRecyclerViewHour.getHeight() / 2 - Common.dpToPx(30) / 2;
                mRecyclerViewHour.setPadding(0, pad - 4, 0, pad + 5);
                pad = mRecyclerViewMin.getHeight() / 2 - Common.dpToPx(30) / 2;
                mRecyclerViewMin.setPadding(0, pad - 4, 0, pad + 5);

                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Scrolling to the alarm's time comes after the padding is set, so the chosen row
                // lands in the centre.
                setMinute(editAlarm.alarmMinute % pickerMinuteNumberOfRow);
                setHour(editAlarm.alarmHour % pickerHourNumberOfRow);

                // Preview Viewの高さを設定
                View firstHalf = findViewById(R.id.constraintLayout);
                int height = findViewById(R.id.viewParent).getHeight();
                int top = firstHalf.getTop();

                // The preview overlay is sized to the parent's height less twice the top offset of
                // the upper block.
                height -= 2 * top;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewSoundView.getLayoutParams();
                params.height = height;
                previewSoundView.setLayoutParams(params);
            }
        });
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        didSomeAction();
    }

    /**
     * Each user touch sends this broadcast, telling other components that the user is active.
     */
    private void didSomeAction() {
        Intent intent = new Intent();
        intent.setAction("com.SS201.ALARM.NO_OPERATION");
        sendBroadcast(intent);
    }

    /**
     * While a sound preview or a triggered alarm is active, the overlay is shown and the Done
     * button is greyed out and disabled.
     */
    private void updatePreviewScreen() {
        if (SS201_BLEData.shared().IS_ALARM_SOUND_PREVIEW || SS201_BLEData.shared().IS_ALARM_TRIGGERING) {

            previewSoundView.setVisibility(View.VISIBLE);
            TextView textView = findViewById(R.id.action_done);
            textView.setEnabled(false);
            textView.setTextColor(Color.GRAY);

        } else {

            previewSoundView.setVisibility(View.GONE);
            TextView textView = findViewById(R.id.action_done);
            textView.setEnabled(true);
            textView.setTextColor(this.getResources().getColor(android.R.color.holo_red_light));
        }
    }

    public void updateSoundInfo() {
        if (editAlarm == null) {
            return;
        }
        boolean isFound = false;
        for (Common.SoundInfo sound : SS201_BLEData.shared().BLE_ALARM_SOUND) {
            if (sound.soundCode == editAlarm.alarmSound) {
                ((TextView) findViewById(R.id.SoundText)).setText(editAlarm.getSoundDisplayString());
                isFound = true;
                break;
            }
        }

        // When the alarm's sound code is no longer in the device's sound list, the alarm falls
        // back to sound 1.
        if (isFound == false) {
            editAlarm.alarmSound = 1;
            ((TextView) findViewById(R.id.SoundText)).setText(editAlarm.getSoundDisplayString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(alarmReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        didSomeAction();
        updatePreviewScreen();
        // Reports this screen to the device on every resume, including a return from a sub-screen.
        bleData.sendScreenState(Common.ScreenState.ScreenState_AlarmEdit.getNumVal());
        Common.appScreen = Common.ScreenState.ScreenState_AlarmEdit;

        // When BLE is not connected, the location is cleared and a disconnect broadcast is sent;
        // otherwise location is requested.
        if (SS201_BLE.shared().getConnectState() != Common.BLEConnectState.Connected) {
            Common.setResLocation(null);
            Intent intent = new Intent();
            intent.setAction("com.SS201.BLE_DISCONNECTED");
            sendBroadcast(intent);
        } else {
            requestLocationWhenActive();
        }
    }

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                editAlarm.isSnooze = true;
            } else {
                editAlarm.isSnooze = false;
            }
        }
    };

    int pickerMinuteVirtualRowCount, pickerMinuteVirtualRowCountMiddleIdx;
    int pickerMinuteNumberOfRow;
    int pickerHourVirtualRowCount, pickerHourVirtualRowCountMiddleIdx;
    int pickerHourNumberOfRow;

    int getHour() {
        return curHour;
    }

    int getMinute() {
        return curMin;
    }

    void setMinute(int m) {
        curMin = m;
        // The picker jumps back to the middle block. For example, m=7 scrolls to 4980+7=4987, so
        // the wheel never reaches either end.
        int pos = pickerMinuteVirtualRowCountMiddleIdx + (curMin % pickerMinuteNumberOfRow);
        mRecyclerViewMin.scrollToPosition(pos);
    }

    void setHour(int h) {
        curHour = h;
        int pos = pickerHourVirtualRowCountMiddleIdx + (curHour % pickerHourNumberOfRow);
        mRecyclerViewHour.scrollToPosition(pos);
    }

    // 「Cancel」ボタン処理
    public void pushBackDisp(View view) {
        // For an existing alarm, editAlarm is the list entry itself, so its sound, repeat and
        // snooze edits are undone here; the time needs no undo because only Save writes it.
        if (savedAlarm != null) {
            editAlarm.alarmVolume = savedAlarm[0];
            editAlarm.alarmSound = savedAlarm[1];
            editAlarm.setAlarmRepeat(savedAlarm[2]);
            editAlarm.isSnooze = savedAlarm[3] == 1;
        }
        this.setResult(RESULT_CANCELED, mIntent);
        finishScreen();
        finish();
    }

    // 「Save」ボタン処理
    public void pushSave(View view) {

        // Without a connection, Save only shows a dialog; the alarm is left as it is and the
        // screen stays open.
        if (SS201_BLE.shared().getConnectState() != Common.BLEConnectState.Connected) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.syncng);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        // 戻り値情報
        editAlarm.alarmMinute = getMinute();
        editAlarm.alarmHour = getHour();

        // 画面終了
        this.setResult(RESULT_OK, mIntent);
        finishScreen();
        finish();
    }

    // サウンド選択
    public void pushSound(View view) {
        Intent intent = new Intent(this.getApplication(), ss201AlarmSound.class);
        // Sends the volume and sound codes in that order; onActivityResult reads the same
        // two-element array back.
        intent.putExtra("ss201.ALARM_SETTING", new int[]{editAlarm.alarmVolume, editAlarm.alarmSound});

        startActivityForResult(intent, ss201AlarmTop.ALARM_SOUND);
    }

    // 「Repeat」ボタン処理
    public void pushRepeat(View view) {
        Intent intent = new Intent(this.getApplication(), ss201AlarmRepeat.class);
        boolean[] repeat = {false, false, false, false, false, false, false};

        // The array puts day 6 first, then days 0 to 5, matching the bit layout SetRepeatText
        // builds from the returned array.
        repeat[0] = editAlarm.isDaySelected(6);
        for (int i = 0; i < 6; i++) {
            repeat[i + 1] = editAlarm.isDaySelected(i);
        }
        intent.putExtra("ss201.ALARM_SETTING", repeat);

        startActivityForResult(intent, ss201AlarmTop.ALARM_REPEAT);
    }

    private void initPicker(RecyclerView recyclerView, ArrayList<String> objects, boolean isHour) {
        final timeListAdapter adapter = new timeListAdapter(objects);
        if (isHour) {
            // The 18dp offset is applied on the right for hours and on the left for minutes.
            adapter.pixelOffsetRight = Common.convertDPToPX(18);
        } else {
            adapter.pixelOffsetLeft = Common.convertDPToPX(18);
        }
        adapter.callback = new timeListAdapter.itemListAdapterCB() {
            @Override
            public void itemClicked(View v) {
                RecyclerView rv = (RecyclerView) v.getParent();
                // A tapped row's layout position is reduced modulo 60 or 24, so 4987 selects
                // minute 7.
                int pos = rv.getChildLayoutPosition(v);

                if (rv.getTag() == "1") {
                    setMinute(pos % 60);
                } else {
                    setHour(pos % 24);
                }
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The value is read only once scrolling has stopped.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int itemSize = Common.dpToPx(30);
                    View item = recyclerView.getChildAt(0);
                    int pos = recyclerView.getChildLayoutPosition(item);
                    // Rebuilds the scroll offset from the first visible child. With 90px rows,
                    // first child 4985, top padding 105 and decorated top -30: dy = 448650+105+30
                    // = 448785, 448785/90 = 4986.5, which rounds to 4987, giving minute 7.
                    int dy = pos * itemSize + recyclerView.getLayoutManager().getPaddingTop() - recyclerView.getLayoutManager().getDecoratedTop(item);
                    pos = Math.round((float) dy / (float) itemSize);

                    if (recyclerView.getTag() == "1") {
                        // setMinute then scrolls to that row in the middle block, which snaps the
                        // wheel onto it.
                        setMinute(pos % 60);
                    } else {
                        setHour(pos % 24);
                    }
                }
            }
        });

        LinearLayoutManager mLayoutManager = new LinearLayoutManagerAccurateOffset(getApplicationContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void AlarmSoundView() {
        TextView textView = findViewById(R.id.SoundText);
        textView.setText(editAlarm.getSoundDisplayString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a back press in the sub-screen, leave the alarm
        // unchanged.
        if(resultCode == RESULT_OK){
            if (requestCode == ss201AlarmTop.ALARM_SOUND) {
                int [] returnValue = data.getIntArrayExtra("ss201.ALARM_SETTING");
                // Writes straight into editAlarm, so for an existing alarm the shared list changes
                // at once; Cancel restores it from savedAlarm.
                editAlarm.alarmVolume = returnValue[0];
                editAlarm.alarmSound = returnValue[1];
                AlarmSoundView();
            } else if (requestCode == ss201AlarmTop.ALARM_REPEAT) {
                SetRepeatText(data.getBooleanArrayExtra("ss201.ALARM_SETTING"));
            }
        }
    }

    private void SetRepeatText(boolean array[]) {
        if (array == null) {
            editAlarm.getAlarmRepeat();
        } else {
            // Sunday (array[0]) becomes bit 6 (64) and array[i] becomes bit i-1, so Sunday and
            // Monday together give 64|1 = 65.
            int repeat = (array[0] ? (int)Math.pow(2, 6) : 0); // 日曜日
            for (int i = 1; i < Common.DAYS_OF_WEEK; i++)
                repeat |= (array[i] ? (int)Math.pow(2, i-1) : 0);  // 月曜日から土曜日
            editAlarm.setAlarmRepeat(repeat);
        }
        TextView textView = findViewById(R.id.RepeatText);
        textView.setText(editAlarm.getRepeatDisplayString());

    }
}
