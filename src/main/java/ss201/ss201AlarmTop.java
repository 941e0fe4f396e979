/*
 * Shows the app's alarm list next to the device alarm time and switch, and keeps both in step with
 * the shared SS201_BLEData store. Broadcasts from the data layer refresh the list, the switch and
 * the preview overlay; list clicks, swipes and the switch change alarm modes and send updates
 * through bleData. Adding and editing go through ss201AlarmSetting with request code ALARM_ITEM,
 * and onActivityResult numbers, sorts and sends the result. A static five-minute inactivity timer,
 * restarted by user interaction, closes the open edit screens and finishes this activity. Each
 * alarm's mode field decides how its row is drawn and which clicks it accepts.
 */
package ss201;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Common;
import com.activity.R;
import com.bluetooth.SS201_BLEData;
import com.view.SwipeHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ss201AlarmTop extends BaseActivity implements SwipeHelper.SwipeHelperCB {

    /**
     * Intent extra key read by ss201AlarmSetting: -1 asks for a new alarm, and any other value is
     * the index of the alarm to edit in bleData.BLE_ALARM.
     */
    public static final String ALARM_SETTING = "ss201.ALARM_SETTING";

    SS201_BLEData bleData;

    /**
     * True while the list is in edit mode; the action_edit label shows done in this state and edit
     * otherwise, and new or reset alarms take ALARM_MODE_EDIT instead of ALARM_MODE_LIST.
     */
    private boolean mAlarmEdit = false;
    /**
     * Set while a DEVICE_TIME broadcast updates the switch, so that the checked-change listener
     * does not send the device's own value back to it.
     */
    private boolean isReicevingdDeviceTime = false;
    /**
     * False until the first onResume after onCreate, which skips sending the screen state; later
     * resumes send it.
     */
    private boolean sendScreenState = false;

    TextView lblDeviceAlarm;

    ToggleButton switchHontai;
    TextView txtPlsDisable;
    /**
     * Default locale string, compared with "ja_JP" to choose the device icon drawables.
     */
    private static String localeId;
    private ss201App mApp;


    SwipeHelper swipeHelper;

    /**
     * Runs when switchHontai changes while registered. The switch ends up enabled only while
     * checked, so once it is turned off here it stays disabled until switchAlarmModeUI sees the
     * device alarm on again. listItemModeChange reads that enabled state, so it must run after
     * setEnabled. The label position is refreshed last because the refreshed views change what it
     * measures.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            ss201AlarmTop.this.switchHontai.setEnabled(b);
            ss201AlarmTop.this.DevAlarmView();
            ss201AlarmTop.this.AppAlarmView();
            ss201AlarmTop.this.listItemModeChange();

            bleData.DEVICE_ALARM = b ? 1 : 0;
            // A change caused by a DEVICE_TIME broadcast only clears the flag; a change made by
            // the user sends DEVICE_ALARM to the device.
            if ( ! isReicevingdDeviceTime ){
                bleData.sendDeviceAlarm();
            } else {
                isReicevingdDeviceTime = false;
            }

            updatePlsOffLabelPos();
        }
    };

    /**
     * Request code for both adding and editing an alarm through ss201AlarmSetting.
     */
    public static final int ALARM_ITEM = 10;
    public static final int ALARM_SOUND = 11;
    public static final int ALARM_REPEAT = 12;

    /**
     * Routes row clicks by view id. An open swipe is closed first and consumes the click. The add
     * view opens a blank setting screen. Rows in ALARM_MODE_DISABLE ignore every other click.
     */
    private final ss201AlarmAdapter.onItemClickListener mOnItemClickListener = new ss201AlarmAdapter.onItemClickListener() {
        @Override
        public void onItemClick(final View view, final int position, final long id) {
            if ( swipeHelper.isEditMode() ){
                swipeHelper.clearEditState();
                return;
            }else if (id == R.id.addAlarmView) {
                if (Common.isConnectedToSS201() && preventEditAlarm()==false){
                    final Intent intent = new Intent(getApplication(), ss201AlarmSetting.class);
                    intent.putExtra(ALARM_SETTING, -1);
                    startActivityForResult(intent, ALARM_ITEM);
                }
                return;
            }

            // The add view case returns above, so position here indexes a real alarm.
            Common.AlarmInfo alarm = bleData.BLE_ALARM.get(position);
            if ( alarm.mode == Common.AlarmMode.ALARM_MODE_DISABLE ){
                return;
            }

            switch ((int)id) {
                // Only one row may be in ALARM_MODE_EDIT_DEL, so any other row in that mode goes
                // back to ALARM_MODE_EDIT before this one changes.
                case R.id.item_swip:
                    clearDeleteMode();
                    alarm.mode = Common.AlarmMode.ALARM_MODE_EDIT_DEL;
                    mListAdapter.notifyItemChanged(position);
                    break;

                case R.id.item_del:
                    // The alarm is sent once with on set to 0xFF before it leaves the list, which
                    // is how the device learns of the deletion; if the order were reversed, the
                    // index would point to another alarm or past the end.
                    bleData.BLE_ALARM.get(position).on = 0xFF;
                    bleData.sendAlarmInfo(bleData.BLE_ALARM.get(position));

                    bleData.BLE_ALARM.remove(position);
                    mListAdapter.notifyDataSetChanged();
                    showPlusBtn();

                    // With no alarms left, edit mode is left and the label reset, because pushEdit
                    // cannot toggle an empty list.
                    if (bleData.BLE_ALARM.size() == 0) {
                        mAlarmEdit = false;
                        TextView alarmEdit = findViewById(R.id.action_edit);
                        alarmEdit.setText(R.string.edit);
                    }
                    break;
                case R.id.item_edit:
                case R.id.AlarmInfo:
                case R.id.AlarmTime:{
                    // Tapping the time or info area opens the editor only in edit mode; the
                    // item_edit control opens it in any mode, and switchToEditScreen still checks
                    // the modes.
                    if (( mAlarmEdit || id==R.id.item_edit ) ){
                        switchToEditScreen(position, alarm);
                    }
                    break;
                }
            }
        }
    };
    /**
     * The row's on/off control turns the alarm on or off and sends the new state at once; disabled
     * rows keep their state.
     */
    private final ss201AlarmAdapter.onItemCheckedChangeListener mOnItemCheckedChangeListener = new ss201AlarmAdapter.onItemCheckedChangeListener() {
        @Override
        public void onItemCheckedChanged(CompoundButton buttonView, boolean isChecked, final int position, long id) {
            Common.AlarmInfo alarm = bleData.BLE_ALARM.get(position);

            if ( alarm.mode == Common.AlarmMode.ALARM_MODE_DISABLE ){
                return;
            }

            alarm.on = isChecked ? 1 : 0;
            mListAdapter.notifyItemChanged(position);
            bleData.sendAlarmInfo(alarm);
        }
    };

    /**
     * Swipe-to-delete is allowed only when editing is not blocked, the position is within the
     * list, and the row is in plain list mode. For example, position 3 in a list of 3 returns
     * false.
     */
    public boolean canSwipe(int position) {
        if (preventEditAlarm()) {
            return false;
        }
        if ( position < 0 || position >= bleData.BLE_ALARM.size() ){
            return false;
        }
        return bleData.BLE_ALARM.get(position).mode == Common.AlarmMode.ALARM_MODE_LIST;
    }

    private ss201AlarmAdapter mListAdapter;
    private boolean isReconnectBLE = false;
    /**
     * Handles data-layer broadcasts registered in onCreate. ITEM_CHANGED finishes a newly received
     * alarm, DEVICE_TIME syncs the switch, and NO_OPERATION counts as user activity.
     * NEED_CLEAR_WHEN_BLE_CONNECTED empties the list, BLE_DISCONNECTED may end the screen, and the
     * two sound actions refresh the preview overlay.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action;
            try {
                action = intent.getAction();
                if (action == null){
                    return;
                }

                switch (action) {
                    case "com.SS201.ALARM.ITEM_CHANGED":
                        // Only the first alarm flagged isAddedNew is handled on each broadcast;
                        // the break leaves any later flagged alarm for a later broadcast. The
                        // alarm gets ALARM_MODE_DISABLE while the switch is on, and otherwise the
                        // mode that matches edit mode.
                        for (int i = 0; i < bleData.BLE_ALARM.size(); i++){
                            Common.AlarmInfo alarm = bleData.BLE_ALARM.get(i);
                            if ( ! alarm.isAddedNew ){
                                continue;
                            }

                            alarm.isAddedNew = false;

                            //convert state
                            if (switchHontai.isChecked()) {
                                alarm.mode = Common.AlarmMode.ALARM_MODE_DISABLE;
                            } else {
                                alarm.mode = mAlarmEdit ? Common.AlarmMode.ALARM_MODE_EDIT : Common.AlarmMode.ALARM_MODE_LIST;
                            }
                            Common.NSLog("alarm received "+alarm.alarmNo + " mode: "+alarm.mode + " hour: "+alarm.alarmHour + " minute: "+alarm.alarmMinute);
                            break;
                        }

                        updateList();
                        break;

                    case "com.SS201.ALARM.DEVICE_TIME":
                        // The flag is set around switchAlarmModeUI so that a setChecked triggered
                        // by the device does not echo back to it.
                        isReicevingdDeviceTime = true;
                        switchAlarmModeUI();
                        isReicevingdDeviceTime = false;

                        if (isReconnectBLE){
                            isReconnectBLE = false;
                            listItemModeChange();
                        }

                        // When the device alarm is on, the app alarms cannot be edited, so any
                        // open sound, repeat or setting screen is told to close.
                        if ( switchHontai.isChecked() == false ){
                            break;
                        } else if ( Common.appScreen == Common.ScreenState.ScreenState_AlarmEdit
                                ||  Common.appScreen == Common.ScreenState.ScreenState_AlarmRepeat
                                ||  Common.appScreen == Common.ScreenState.ScreenState_AlarmSound
                                ){
                            Common.NSLog("GO BACK Alarm");

                            Intent intentSendClose = new Intent();
                            intentSendClose.setAction("com.SS201.ALARM.ALARM_SOUND_CLOSE");
                            ss201AlarmTop.this.sendBroadcast(intentSendClose);

                            Intent intentRepeatClose = new Intent();
                            intentRepeatClose.setAction("com.SS201.ALARM.ALARM_REPEAT_CLOSE");
                            ss201AlarmTop.this.sendBroadcast(intentRepeatClose);

                            Intent intentClose = new Intent();
                            intentClose.setAction("com.SS201.ALARM.ALARM_SETTING_CLOSE");
                            ss201AlarmTop.this.sendBroadcast(intentClose);
                        }
                        break;
                    case "com.SS201.ALARM.NO_OPERATION":
                        userDidSomeAction();
                        break;

                    case "com.SS201.NEED_CLEAR_WHEN_BLE_CONNECTED":{
                        TextView alarmEdit = findViewById(R.id.action_edit);
                        mAlarmEdit = false;
                        alarmEdit.setText(R.string.edit);

                        bleData.BLE_ALARM.clear();
                        Common.NSLog("clear all "+bleData.BLE_ALARM.size());

                        updateList();
                        break;
                    }

                    case "com.SS201.BLE_DISCONNECTED":{
                        // With a non-null result from Common.getResLocation the disconnect is
                        // ignored. Otherwise, if an edit screen is open, the inactivity handler
                        // runs at once and closes everything.
                        if (Common.getResLocation() != null ) {
                            return;
                        }
                        if ( Common.appScreen == Common.ScreenState.ScreenState_AlarmEdit
                          || Common.appScreen == Common.ScreenState.ScreenState_AlarmRepeat
                          || Common.appScreen == Common.ScreenState.ScreenState_AlarmSound){
                            noOperation5MinuteTimerHandler();
                            return;
                        }
                        break;
                    }

                    case "com.SS201.ALARM.ALARM_PREVIEW_SOUND":{
                        updatePreviewScreen();
                        break;
                    }
                    case "com.SS201.ALARM.ALARM_TRIGGERING":
                        updateTriggeringScreen();
                }
            }catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Static, so it outlives this instance; onDestroy and the timer's own handler cancel it and
     * set it to null.
     */
    static Timer noOperation5MinuteTimer;
    /**
     * Time of the last accepted interaction in milliseconds, used to debounce userDidSomeAction.
     */
    static long actionStartAt;

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userDidSomeAction();
    }

    /**
     * Restarts the five-minute (300000 ms) inactivity countdown, but only when more than 800 ms
     * have passed since the last restart. For example, touches at 0 ms and 500 ms start one timer,
     * and a touch at 900 ms replaces it. The task runs on the Timer thread and does nothing if the
     * field was cleared first.
     */
    private void userDidSomeAction() {
        final long ms = System.currentTimeMillis();
        if (Math.abs(ms - actionStartAt) > 800) {
            actionStartAt = ms;
            final int INTERVAL = 1000 * 60 * 5;

            if (noOperation5MinuteTimer != null) {
                noOperation5MinuteTimer.cancel();
                noOperation5MinuteTimer = null;
            }

            noOperation5MinuteTimer = new Timer();
            Common.NSLog("Start Count down");
            noOperation5MinuteTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (noOperation5MinuteTimer == null) {
                        return;
                    }

                    noOperation5MinuteTimerHandler();
                }
            }, INTERVAL);
        }
    }

    /**
     * Closes the sound, repeat and setting screens by broadcast and stops listening, with the
     * exception ignored if the receiver is already unregistered. After 100 ms on another timer it
     * finishes this activity and cancels the inactivity timer. The same handler serves the timeout
     * and the disconnect case.
     */
    private void noOperation5MinuteTimerHandler() {
        Common.NSLog("Back to MAIN");
        Intent intentSendClose = new Intent();
        intentSendClose.setAction("com.SS201.ALARM.ALARM_SOUND_CLOSE");
        ss201AlarmTop.this.sendBroadcast(intentSendClose);

        Intent intentRepeatClose = new Intent();
        intentRepeatClose.setAction("com.SS201.ALARM.ALARM_REPEAT_CLOSE");
        ss201AlarmTop.this.sendBroadcast(intentRepeatClose);

        Intent intentClose = new Intent();
        intentClose.setAction("com.SS201.ALARM.ALARM_SETTING_CLOSE");
        ss201AlarmTop.this.sendBroadcast(intentClose);

        try {
            unregisterReceiver(alarmReceiver);
        } catch (Exception ignored) { }

        Timer thread = new Timer();
        thread.schedule(new TimerTask() {
            @Override
            public void run() {
                thread.cancel();
                ss201AlarmTop.this.finish();
                if (noOperation5MinuteTimer != null) {
                    noOperation5MinuteTimer.cancel();
                    noOperation5MinuteTimer = null;
                    Common.NSLog("END Count down NoOperation");
                }
            }
        }, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bleData must be set before backToNormal and switchAlarmModeUI, which read it. The
        // adapter must exist before switchAlarmModeUI, which may call notifyDataSetChanged.
        setContentView(R.layout.ss201_alarm_top);

        bleData = SS201_BLEData.shared();
        screen = Common.ScreenState.ScreenState_AlarmTop;
        bleData.updateAlarmSoundList();

        switchHontai = findViewById(R.id.switchHontai);
        lblDeviceAlarm = findViewById(R.id.lblDeviceTime);
        txtPlsDisable = findViewById(R.id.appPlsDisable);

        localeId = Locale.getDefault().toString();
        mApp = (ss201App) getApplication();

        // Gives every alarm a starting mode from DEVICE_ALARM before the adapter first draws the
        // rows.
        backToNormal();

        RecyclerView mRecyclerView = findViewById(R.id.list_view);
        LinearLayoutManager mLinearLayoutManager;

        mLinearLayoutManager = new LinearLayoutManager(this);
        mListAdapter = new ss201AlarmAdapter();
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mListAdapter);
        mListAdapter.setOnItemClickListener(mOnItemClickListener);
        mListAdapter.setOnItemCheckedChangeListener(mOnItemCheckedChangeListener);

        // The delete button is 58 dp wide, converted to pixels by display density; for example,
        // density 2.0 gives 116 pixels.
        swipeHelper = new SwipeHelper(this,mRecyclerView, (int)(58 * getResources().getDisplayMetrics().density)) {
            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                underlayButtons.add(new SwipeHelper.UnderlayButton(
                        ss201App.getAppContext().getResources().getString(R.string.delete),
                        Color.parseColor("#FF3C30"),
                        17.0f,
                        new SwipeHelper.UnderlayButtonClickListener() {
                            @Override
                            public void onClick(int pos) {
                                swipeHelper.clearEditState();
                                // The swipe is cleared first, so a blocked delete still closes the
                                // open row. An allowed delete reuses the item_del path of the
                                // click listener.
                                if (preventEditAlarm()){
                                    return;
                                }

                                mOnItemClickListener.onItemClick(null, pos, R.id.item_del);
                            }
                        }));
            }
        };

        swipeHelper.delegate = this;

        // Writes each alarm's repeat value back through its setter, so anything the setter derives
        // from it is refreshed before the rows are drawn.
        for (Common.AlarmInfo alarmInfo: bleData.BLE_ALARM){
            alarmInfo.setAlarmRepeat(alarmInfo.getAlarmRepeat());
        }

        bleData.updateSoundNameLanguage();
        switchAlarmModeUI();

        final SharedPreferences pref = this.getSharedPreferences("DataStore", MODE_PRIVATE);
        // The warning dialog is shown on each visit until the user ticks its checkbox, which
        // stores this key as true.
        boolean isPref = pref.getBoolean("KEY_NO_SHOW_BATTERY_WARNING", false);
        if (!isPref){
            AlarmAlartPopupView();
        }

        sendScreenState = false;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.SS201.ALARM.DEVICE_TIME");
        intentFilter.addAction("com.SS201.ALARM.ITEM_CHANGED");
        intentFilter.addAction("com.SS201.ALARM.NO_OPERATION");
        intentFilter.addAction("com.SS201.NEED_CLEAR_WHEN_BLE_CONNECTED");
        intentFilter.addAction("com.SS201.BLE_DISCONNECTED");
        intentFilter.addAction("com.SS201.ALARM.ALARM_PREVIEW_SOUND");
        intentFilter.addAction("com.SS201.ALARM.ALARM_TRIGGERING");
        registerReceiver(alarmReceiver,intentFilter);

        // Starts the inactivity countdown when the screen opens.
        userDidSomeAction();

        final RecyclerView finalMRecyclerView = mRecyclerView;
        // The listener removes itself, so the label is placed once, after the first layout, when
        // the views' heights and tops are known.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                finalMRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updatePlsOffLabelPos();
            }
        });

        previewSoundView = findViewById(R.id.previewSoundView);
    }

    /**
     * Assigned at the end of onCreate; onResume uses it through updatePreviewScreen, and it runs
     * after onCreate.
     */
    View previewSoundView;

    /**
     * Resets every alarm's mode from DEVICE_ALARM alone: ALARM_MODE_DISABLE when it equals 1, and
     * ALARM_MODE_LIST otherwise, dropping any edit or delete mode.
     */
    private void backToNormal() {
        boolean deviceAlarm = bleData.DEVICE_ALARM == 1;
        for (Common.AlarmInfo alarm: bleData.BLE_ALARM){
            alarm.mode = deviceAlarm ?
                    Common.AlarmMode.ALARM_MODE_DISABLE
                    :
                    Common.AlarmMode.ALARM_MODE_LIST;
        }
    }

    private void switchAlarmModeUI() {
        boolean enabled = bleData.DEVICE_ALARM == 1;
        // Formats the device alarm time with an unpadded hour and a two-digit minute; for example,
        // hour 7 and minute 5 give "7:05".
        lblDeviceAlarm.setText(String.format(Locale.JAPAN, "%d:%02d", (bleData.DEVICE_ALARM_HOUR), (bleData.DEVICE_ALARM_MIN)));

        // setChecked calls mOnCheckedChangeListener only after it has been registered below, which
        // happens the first time the device alarm is seen on. When the checked state really
        // changes, all rows return to their normal modes.
        boolean oldEnabled = switchHontai.isChecked();
        switchHontai.setChecked(enabled);
        if ( oldEnabled != switchHontai.isChecked() ){
            backToNormal();
            mListAdapter.notifyDataSetChanged();
        }

        if (enabled) {
            switchHontai.setEnabled(true);
            switchHontai.setOnCheckedChangeListener(mOnCheckedChangeListener);
            // When the device alarm is on, an active edit mode is ended, because pushEdit toggles
            // it off.
            if ( mAlarmEdit ) {
                pushEdit(null);
            }
        } else {
            switchHontai.setEnabled(false);
        }

        DevAlarmView();
        AppAlarmView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        updatePreviewScreen();
        userDidSomeAction();

        Common.appScreen = Common.ScreenState.ScreenState_AlarmTop;
        requestLocationWhenActive();

        if (sendScreenState == false) {
            sendScreenState = true;
            return ;
        }
        // Sent only from the second resume onward, for example when coming back from the setting
        // screen.
        bleData.sendScreenState(Common.ScreenState.ScreenState_AlarmTop.getNumVal());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(alarmReceiver);
        } catch (Exception ignored) { }
        if (noOperation5MinuteTimer != null) {
            noOperation5MinuteTimer.cancel();
            noOperation5MinuteTimer = null;
        }
    }

    /**
     * Editing is blocked while an alarm is triggering or while BLEDATA_MODE_APP is not 1; the add
     * button, the edit label, swipes and the editor all check this.
     */
    private boolean preventEditAlarm(){
        return (bleData.IS_ALARM_TRIGGERING ) || (bleData.BLEDATA_MODE_APP != 1);
    }

    /**
     * Places the txtPlsDisable label below the rows while the switch is on, allowing 84 dp for
     * each alarm and one extra row. For example, 2 alarms give a top margin of 252 dp. If the
     * label's bottom would pass the top of txtBottomMess, the label is pulled up to end 8 dp above
     * that top, and the list's bottom margin grows to the label height plus 16 dp. Otherwise that
     * margin stays at 8 pixels.
     */
    private void updatePlsOffLabelPos(){
        View list = findViewById(R.id.list_view);
        ConstraintLayout.LayoutParams listParam = (ConstraintLayout.LayoutParams) list.getLayoutParams();

        int newMargin = 8;
        if ( ! switchHontai.isChecked() ){
            txtPlsDisable.setVisibility(View.INVISIBLE);
        } else {
            txtPlsDisable.setVisibility(View.VISIBLE);

            ConstraintLayout.LayoutParams newLayoutParams =  (ConstraintLayout.LayoutParams)txtPlsDisable.getLayoutParams();
            if ( bleData.BLE_ALARM.size() == 0 ){
                newLayoutParams.setMargins(0, Common.convertDPToPX(80), 0, 0);
            } else {
                int posY = Common.convertDPToPX(84 * (bleData.BLE_ALARM.size() + 1));
                newLayoutParams.setMargins(0, posY, 0, 0);

                TextView txtBottomMess = findViewById(R.id.txtBottomMess);
                int labelHeight = txtPlsDisable.getHeight();
                int dpLabelBt = Common.convertDPToPX(8);
                int mBottom = list.getTop() + posY
                        + labelHeight
                        + dpLabelBt;
                if ( mBottom > txtBottomMess.getTop()){
                    newMargin = labelHeight + dpLabelBt*2;

                    newLayoutParams.setMargins(0, txtBottomMess.getTop() - labelHeight - dpLabelBt - list.getTop(), 0, 0);
                }

            }
            txtPlsDisable.setLayoutParams(newLayoutParams);
        }
        listParam.setMargins(0, 0, 0, newMargin);
    }

    public void pushBackDisp(View view) {
        this.finish();
    }

    /**
     * Toggles edit mode and sets every alarm to ALARM_MODE_EDIT or ALARM_MODE_LIST to match, which
     * clears any delete state. Other code calls it with null to leave edit mode. With an empty
     * list it only resets the label.
     */
    public void pushEdit(View view) {
        TextView alarmEdit = findViewById(R.id.action_edit);
        if ( bleData.BLE_ALARM.size() == 0 ){
            alarmEdit.setText(R.string.edit);
            return;
        }
        if ( mAlarmEdit == false ) {
            mAlarmEdit = true;
            alarmEdit.setText(R.string.done);

            // An open swipe row is closed on entering edit mode, so the two delete paths are never
            // shown together.
            swipeHelper.clearEditState();
        } else {
            mAlarmEdit = false;
            alarmEdit.setText(R.string.edit);
        }
        for (Common.AlarmInfo alarm: bleData.BLE_ALARM){
            alarm.mode = mAlarmEdit ? Common.AlarmMode.ALARM_MODE_EDIT : Common.AlarmMode.ALARM_MODE_LIST;
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Sets every row in ALARM_MODE_EDIT_DEL back to ALARM_MODE_EDIT, counting positions itself so
     * that only changed rows are redrawn.
     */
    private void clearDeleteMode(){
        int i = 0;
        for (Common.AlarmInfo alarm: bleData.BLE_ALARM) {
            if ( alarm.mode == Common.AlarmMode.ALARM_MODE_EDIT_DEL ) {
                alarm.mode = Common.AlarmMode.ALARM_MODE_EDIT;
                mListAdapter.notifyItemChanged(i);
            }
            i++;
        }
    }

    /**
     * Opens the editor only when every alarm, this one included, is in ALARM_MODE_EDIT. The check
     * runs before clearDeleteMode, so a click while another row shows delete only closes that row.
     * The device must also be connected and editing not blocked.
     */
    private void switchToEditScreen(int position, Common.AlarmInfo alarm){
        boolean allOff = true;
        for (Common.AlarmInfo alarmItem: bleData.BLE_ALARM) {
            if (alarmItem.mode != Common.AlarmMode.ALARM_MODE_EDIT) {
                allOff = false;
                break;
            }
        }

        clearDeleteMode();

        if ( alarm.mode != Common.AlarmMode.ALARM_MODE_EDIT || allOff == false ){
            return;
        }

        boolean isConnected = Common.isConnectedToSS201();
        if ( !isConnected || (preventEditAlarm())){
            return;
        }

        final Intent intent = new Intent(getApplication(), ss201AlarmSetting.class);
        intent.putExtra(ALARM_SETTING, position);

        // Same request code as an addition, so onActivityResult handles edits and additions
        // alike.
        this.startActivityForResult(intent, ALARM_ITEM);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( ALARM_ITEM == requestCode && resultCode == RESULT_OK) {
            // ss201AlarmSetting leaves its result in the static editAlarm. An alarmNo of -1 marks
            // a new alarm; any other value is an existing alarm already in the list.
            Common.AlarmInfo alarm = ss201AlarmSetting.editAlarm;
            if (alarm.alarmNo == -1) {
                // Marks each alarm number in use, with numbers starting at 1; for example, alarms
                // 1, 2 and 4 leave index 2 free, so the new alarm becomes number 3.
                int alarmNumNo[] = {0, 0, 0, 0, 0, 0, 0};
                for (Common.AlarmInfo alarmItem: bleData.BLE_ALARM) {
                    alarmNumNo[alarmItem.alarmNo-1] = 1;
                }

                // first free slot, or 1 when all slots are taken
                alarm.alarmNo = 1;
                for (int i=0; i < Common.MAX_ALARM; i++) {
                    if (alarmNumNo[i] == 0) {
                        alarm.alarmNo = i+1;
                        break;
                    }
                }

                alarm.mode = Common.AlarmMode.ALARM_MODE_LIST;

                bleData.BLE_ALARM.add(alarm);
            }
            // Both new and edited alarms come back switched on.
            alarm.on = 1;
            // Sorts by minutes since midnight; for example, 6:45 is 405 and 7:30 is 450, so 6:45
            // comes first.
            Collections.sort(bleData.BLE_ALARM, new Comparator<Common.AlarmInfo>() {
                @Override
                public int compare(Common.AlarmInfo o1, Common.AlarmInfo o2) {
                    return (o1.alarmHour * 60 + o1.alarmMinute) - (o2.alarmHour * 60 + o2.alarmMinute);
                }
            });

            // pushEdit leaves edit mode and redraws the list; otherwise the list is redrawn
            // directly.
            if (mAlarmEdit) {
                pushEdit(null);
            } else {
                mListAdapter.notifyDataSetChanged();
            }
            switchAlarmModeUI();

            bleData.sendAlarmInfo(alarm);
            showPlusBtn();

        } else if ( mAlarmEdit ){
            pushEdit(null);
        }
    }

    /**
     * Redraws the rows and the empty-list controls. If one of the edit screens is open and the
     * parsed data marks DELETE as "YES", it also sends SOUND_CHANGED to those screens. It does
     * nothing before the adapter exists.
     */
    private void updateList(){
        if ( mListAdapter == null ){
            return;
        }

        mListAdapter.notifyDataSetChanged();
        showPlusBtn();

        if (     (Common.appScreen == Common.ScreenState.ScreenState_AlarmEdit
                  || Common.appScreen == Common.ScreenState.ScreenState_AlarmSound
                  || Common.appScreen == Common.ScreenState.ScreenState_AlarmRepeat)
                 &&
                 "YES".equals(bleData.BLEDATA_PARSED_DATA.get("DELETE"))){

            // an alarm sound was deleted: notify the open edit screens
            Intent intentClose = new Intent();
            intentClose.setAction("com.SS201.ALARM.SOUND_CHANGED");
            ss201AlarmTop.this.sendBroadcast(intentClose);
        }
    }

    /**
     * Draws the device alarm section gray while the switch is off and white while it is on, with
     * separate icons for the ja_JP locale.
     */
    private void DevAlarmView(){
        ImageView imgIconDev = findViewById(R.id.DevIcon);
        if ( switchHontai.isChecked() == false ){
            if (localeId.equals("ja_JP")) {
                imgIconDev.setImageResource(R.drawable.ss201_alarm_dev_jp_g);
            } else {
                imgIconDev.setImageResource(R.drawable.ss201_alarm_dev_g);
            }
            lblDeviceAlarm.setTextColor(Color.GRAY);
        }
        else{
            if (localeId.equals("ja_JP")) {
                imgIconDev.setImageResource(R.drawable.ss201_alarm_dev_jp_w);
            } else {
                imgIconDev.setImageResource(R.drawable.ss201_alarm_dev_w);
            }
            lblDeviceAlarm.setTextColor(Color.WHITE);
        }
    }

    /**
     * Draws the app alarm section in the opposite colours to the device section. While the switch
     * is off, the edit label is enabled unless editing is blocked; while it is on, the label is
     * always disabled. The label text follows mAlarmEdit.
     */
    private void AppAlarmView(){
        ImageView imgIconApp = findViewById(R.id.AppIcon);
        TextView alarmEdit = findViewById(R.id.action_edit);
        TextView lblAppAlarm = findViewById(R.id.lblAppAlarm);
        TextView lblNotice = findViewById(R.id.lblNotice);

        showPlusBtn();

        if ( switchHontai.isChecked() == false ){
            imgIconApp.setImageResource(R.drawable.ss201_alarm_app_w);
            alarmEdit.setEnabled(preventEditAlarm() == false);
            if ( alarmEdit.isEnabled() ){
                alarmEdit.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            } else {
                alarmEdit.setTextColor(Color.GRAY);
            }
            lblAppAlarm.setTextColor(Color.WHITE);
            lblNotice.setTextColor(Color.WHITE);
        }
        else{
            imgIconApp.setImageResource(R.drawable.ss201_alarm_app_g);

            alarmEdit.setEnabled(false);
            lblAppAlarm.setTextColor(Color.GRAY);
            alarmEdit.setTextColor(Color.GRAY);
            lblNotice.setTextColor(Color.GRAY);
        }

        if ( mAlarmEdit == false) {
            alarmEdit.setText(R.string.edit);
        } else {
            alarmEdit.setText(R.string.done);
        }
    }

    /**
     * Moves the label first, then shows the add image and the empty message only when there are no
     * alarms. The add image is grayed and disabled while the switch is on or editing is blocked.
     */
    private void showPlusBtn(){
        updatePlsOffLabelPos();

        ImageView imgAdd = findViewById(R.id.appAlarmAdd);

        if (bleData.BLE_ALARM.size() == 0) {
            imgAdd.setVisibility(View.VISIBLE);
            findViewById(R.id.appAlarmNothing).setVisibility(View.VISIBLE);
            if ( switchHontai.isChecked() || preventEditAlarm() ){
                imgAdd.setImageResource(R.drawable.ss201_alarm_add_g);
                imgAdd.setEnabled(false);
            } else {
                imgAdd.setImageResource(R.drawable.ss201_alarm_add_w);
                imgAdd.setEnabled(true);
            }
        }else{
            imgAdd.setVisibility(View.INVISIBLE);
            findViewById(R.id.appAlarmNothing).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes the switch's enabled state, which the listener keeps equal to its checked state. While
     * it is enabled, all rows become ALARM_MODE_DISABLE. Otherwise the normal modes follow
     * mAlarmEdit, and the two delete modes swap with each other.
     */
    private void listItemModeChange(){
        boolean enable = switchHontai.isEnabled();
        for (Common.AlarmInfo alarm : bleData.BLE_ALARM) {
            if ( enable == true ){
                alarm.mode = Common.AlarmMode.ALARM_MODE_DISABLE;
                continue;
            }else {
                switch (alarm.mode) {
                    case ALARM_MODE_DISABLE:
                    case ALARM_MODE_LIST:
                    case ALARM_MODE_EDIT:{
                        alarm.mode = mAlarmEdit ? Common.AlarmMode.ALARM_MODE_EDIT : Common.AlarmMode.ALARM_MODE_LIST;
                        break;
                    }

                    case ALARM_MODE_LIST_DEL:
                        alarm.mode = Common.AlarmMode.ALARM_MODE_EDIT_DEL;
                        break;
                    case ALARM_MODE_EDIT_DEL:
                        alarm.mode = Common.AlarmMode.ALARM_MODE_LIST_DEL;
                        break;
                }
            }
            Common.NSLog("listItemModeChange alarm received "+alarm.alarmNo + " mode: "+alarm.mode + " hour: "+alarm.alarmHour + " minute: "+alarm.alarmMinute);
        }

        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Non-cancelable dialog whose only button saves KEY_NO_SHOW_BATTERY_WARNING when the checkbox
     * is ticked, so onCreate skips the dialog from then on.
     */
    private void AlarmAlartPopupView(){
        LayoutInflater layoutInflater = LayoutInflater.from(ss201AlarmTop.this);
        View view = layoutInflater.inflate(R.layout.ss201_alarm_popup,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(ss201AlarmTop.this)
                .setCancelable(false);
        builder.setView(view);
        final CheckBox chk = view.findViewById(R.id.show_message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (chk.isChecked()) {
                    final SharedPreferences pref = ss201AlarmTop.this.getSharedPreferences("DataStore", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("KEY_NO_SHOW_BATTERY_WARNING", true);
                    editor.apply();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Shows the preview overlay while a sound preview plays, then enables or disables the edit
     * controls by whether editing is blocked. The edit label's gray colour shows its current
     * state, so the last adapter row is redrawn only when that state changes and the list is below
     * Common.MAX_ALARM.
     */
    private void updatePreviewScreen(){
        if ( bleData.IS_ALARM_SOUND_PREVIEW ) {
            previewSoundView.setVisibility(View.VISIBLE);
        } else {
            previewSoundView.setVisibility(View.GONE);
        }

        TextView editView = findViewById(R.id.action_edit);

        updatePlsOffLabelPos();
        if ( preventEditAlarm() ) {
            swipeHelper.clearEditState();

            // Blocking editing while the label reads done ends edit mode first.
            if ( editView.getText().toString().equals( getString(R.string.done) )) {
                pushEdit(null);
            }
            if ( editView.getCurrentTextColor() != Color.GRAY && SS201_BLEData.shared().BLE_ALARM.size() != Common.MAX_ALARM) {
                mListAdapter.notifyItemChanged(mListAdapter.getItemCount() - 1);
            }

            editView.setEnabled(false);
            editView.setTextColor(Color.GRAY);

            ImageView buttonAdd = findViewById(R.id.appAlarmAdd);
            if ( buttonAdd.getVisibility() == View.VISIBLE ){
                buttonAdd.setImageResource(R.drawable.ss201_alarm_add_g);
                buttonAdd.setEnabled(false);
            }
        } else {
            TextView lblAppAlarm = findViewById(R.id.lblAppAlarm);
            if ( editView.getCurrentTextColor() == Color.GRAY && SS201_BLEData.shared().BLE_ALARM.size() != Common.MAX_ALARM ){
                mListAdapter.notifyItemChanged(mListAdapter.getItemCount()-1);
            }
            // The edit label is re-enabled only when the app alarm label is white, that is, while
            // the switch is off.
            if ( lblAppAlarm.getCurrentTextColor() == Color.WHITE ) {
                editView.setEnabled(true);
                editView.setTextColor( getResources().getColor(android.R.color.holo_red_light) );
            }

            ImageView buttonAdd = findViewById(R.id.appAlarmAdd);
            if ( buttonAdd.getVisibility() == View.VISIBLE && !switchHontai.isChecked() ){
                buttonAdd.setImageResource(R.drawable.ss201_alarm_add_w);
                buttonAdd.setEnabled(true);
            }
        }
    }

    /**
     * Updates only the preview overlay's visibility, from the same IS_ALARM_SOUND_PREVIEW flag.
     */
    private void updateTriggeringScreen(){
        if ( bleData.IS_ALARM_SOUND_PREVIEW ) {
            previewSoundView.setVisibility(View.VISIBLE);
        } else {
            previewSoundView.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unused")
    public void alarmAddClick(View view) {
        boolean isConnected = Common.isConnectedToSS201();
        if ( !isConnected || (preventEditAlarm())){
            return;
        }

        final Intent intent = new Intent(getApplication(), ss201AlarmSetting.class);
        intent.putExtra(ALARM_SETTING, -1);
        this.startActivityForResult(intent, ALARM_ITEM);
    }
}
