/*
 * Shows a live clock and date and, on request, sets the time on a nearby Bluetooth LE clock
 * device. A sync starts from the sync button or from the launch state in the intent. It passes
 * through location-permission and Bluetooth-enable checks, which resume from onActivityResult or
 * onRequestPermissionsResult, and then enters a small state machine held in bleStatus. Two
 * scheduled tasks post all their work to the main-thread handler: one redraws the clock every 10
 * ms and sends the time when the state allows it, and the other ticks once a second to drive
 * scanning, retries, timeouts and the final alerts. Scan and GATT callbacks only request state
 * changes through the synchronized stateTransition, so a step is taken only when its transition is
 * accepted.
 */
package ss501;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Common;
import com.activity.R;
import com.activity.SplashActivity;
import com.onSingleClickListener;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ss501Activity extends AppCompatActivity  {

    //日付、時計のViewを定期的に更新する
    TextView dateLabel;

    View messagebox;
    TextView messageboxText;

    /**
     * Once-per-second task whose future is created in onStart and cancelled in onStop, so the sync
     * timeout only advances while the activity is visible.
     */
    CountUpTimerTask countUpTimerTask;
    ScheduledExecutorService countUpTimerscheduler;
    ScheduledFuture countUpTimerfuture;

    /**
     * Clock task run every 10 ms on its own scheduler; like the count-up task it only posts work
     * to mHandler, so all view and state work happens on the main thread.
     */
    currentClockData currentClockTask;
    ScheduledExecutorService currentClockscheduler;
    ScheduledFuture currentClockfuture;

    private SharedPreferences syncdataStore;

    /**
     * Main-thread handler that both scheduled tasks post to; it is created in onCreate, before
     * onStart starts the schedulers.
     */
    private Handler mHandler;
    private int popupHeight;
    private int viewHeight;
    private int viewWidth;

    /**
     * Sync states held in bleStatus. stateTransition accepts the forward path 1 to 7 in order,
     * plus jumps to 8 from 3, or to 9 from 2, 3, 4 or 6. From 7, 8 or 9 it may return to 0, or
     * restart at 1 while bleRetry is below SYNC_RETRY; from 0 only 1 is allowed.
     */
    private static final int BLE_disconnected = 0;  //未接続
    private static final int BLE_syncstart = 1;  //接続直前
    private static final int BLE_scanning = 2;  //スキャン開始→接続
    private static final int BLE_connecting = 3;  //接続→サービス検知開始
    private static final int BLE_discovering = 4;  //サービス検知開始→サービス検知
    private static final int BLE_connected = 5; //サービス検知→時刻合わせ開始
    private static final int BLE_sending = 6;  //時刻合わせ開始→時刻合わせ完了
    private static final int BLE_syncsuccess = 7; //時刻合わせ完了
    private static final int BLE_syncfailure = 8; //時刻合わせ失敗
    private static final int BLE_synctimeout = 9; //接続タイムアウト


    /**
     * Static, so the state outlives a recreated activity instance. Only stateTransition writes it,
     * except progressSyncTap, which forces it to BLE_disconnected.
     */
    private static int bleStatus;
    /**
     * Chooses the clock layout in currentClockData: "12hIndication" draws through
     * currentClock_12h_View and "24hIndication" through currentClock_24h_View; any other value
     * draws no time at all.
     */
    private static String clockType="12hIndication";

    /**
     * Set to "ON" or "OFF" by receiveSettingData; onCreate and onRestart reset it to an empty
     * string before testing it.
     */
    private static String syncSwitchState;

    private static String connectStatus="disconnected";

    /**
     * Default locale string captured in onCreate; "ja_JP" selects the Japanese date label and
     * formatter, and any other value selects the English ones.
     */
    private static String localeId;

    // 一定時間接続が確立されない場合は接続中断する
    private static int bleRetry;
    /**
     * Counts are in ticks of the one-second task. timerCount runs up from 0 (or 3) and requests a
     * timeout at SYNC_LIMIT; SYNC_TIMEOUT parks it so the task stops counting. bleRetry allows
     * SYNC_RETRY more attempts after a failed GATT connection.
     */
    private static final int SYNC_LIMIT = 10;
    private static final int SYNC_TIMEOUT = 20;
    private static final int SYNC_RETRY = 2;
    /**
     * Example: syncstart sets it to 0, ten ticks raise it to 10, and the eleventh tick sees 10 and
     * requests BLE_synctimeout. Any accepted move to a final state sets it to 20 and counting
     * stops.
     */
    private int timerCount;
    /**
     * These start at -1, so the first clock run never matches and draws both the time and the date
     * at once.
     */
    private int comparisonDataTime=-1;
    private int comparisonDataDate=-1;
    private int comparisonDataMonth=-1;
    private int comparisonDataYear=-1;

    /**
     * Flag 0 means "record the values just drawn on the next run" and 1 means "compare". Each
     * redraw sets it back to 0, so a redraw happens only when the second or the date changes.
     */
    private int comparisonFlagTime = 1;
    private int comparisonFlagDate=1;

    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Only the primary service and control point UUIDs are used; they are looked up in
     * onServicesDiscovered and again in BleSsendData.
     */
    private static final String REFERENCE_TIME_UPDATE_SERVICE_UUID = "00001806-0000-1000-8000-00805f9b34fb";
    private static final String REFERENCE_TIME_UPDATE_SERVICE_UUID2 = "00805f9b34fb-8000-1000-0000-00001806";
    private static final String TIME_UPDATE_CONTROL_POINT_CHARACTERISTIC_UUID = "00002a16-0000-1000-8000-00805f9b34fb";
    private static final String TIME_UPDATE_CONTROL_POINT_CHARACTERISTIC_UUID2 = "00805f9b34fb-8000-1000-0000-00002a16";

    //BLE接続用
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * GATT client opened in the scan callback and closed by BleDisconnection; pushSync and
     * progressSyncTap drop the reference, and the time write goes through it.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGatt bluetoothGatt;
    private ScanCallback mScanCallback;
    private BluetoothLeScanner mBluetoothLeScanner;

    static final int REQUEST_ENABLE_BT=0;
    /**
     * Launch result handed over from the splash screen. Failured makes the first sync count from
     * 3, which shortens its timeout window; stateTransition resets it to None as soon as any sync
     * starts.
     */
    Common.LauchScreenConnectState lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectSuccess;

    //タイムアウト・シンクキャンセルした場合のフラグ
    private boolean isCancelScan = false;
    /**
     * isCancelScan marks a user cancel, so the next timeout alert and a late GATT disconnect are
     * ignored. isNeedToSync marks a sync that waits on a permission, location or Bluetooth dialog;
     * whichever result handler resumes or abandons that sync clears it.
     */
    private boolean isNeedToSync = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ss501_main);
        Common.activityOne = this;

        mHandler = new Handler();

        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        //messageBoxの取得
        messagebox = findViewById(R.id.messageBox);
        messageboxText = findViewById(R.id.messageBoxText);

        //１秒間隔でカウントアップするためのタイマー
        countUpTimerTask = new CountUpTimerTask();
        // The schedulers are only created here; onStart schedules both tasks.
        countUpTimerscheduler = Executors.newSingleThreadScheduledExecutor();

        //10ミリ秒間隔で時計を更新するためのタイマー
        currentClockTask = new currentClockData();
        currentClockscheduler = Executors.newSingleThreadScheduledExecutor();

        ImageButton sync_button = findViewById(R.id.syncButton);
        sync_button.setOnClickListener(new onSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                pushSync(v);
            }
        });

        ImageButton set_button = findViewById(R.id.settingButton);
        set_button.setOnClickListener(new onSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                pushSetting(v);
            }
        });

        syncdataStore = this.getSharedPreferences("DataStore", Context.MODE_PRIVATE);

        // With the state just reset to an empty string, the else branch runs and parks timerCount
        // at SYNC_TIMEOUT, so the count-up task starts idle.
        syncSwitchState = "";

        if(syncSwitchState.equals("ON")) {
            stateTransition(BLE_syncstart);
        }else {
            timerCount = SYNC_TIMEOUT;
        }

        //日付の表示を日本語（12月17日 月曜日)→英語(Monday, 17 December)
        localeId = Locale.getDefault().toString();

        Common.NSLog("設定言語" + localeId);

        // Both labels exist in the layout; the unused one is hidden, and dateLabel points at the
        // visible one, which the clock task fills.
        if (localeId.equals("ja_JP")) {
            dateLabel = findViewById(R.id.dayViewText);
            findViewById(R.id.dayViewTextEnglish).setVisibility(View.INVISIBLE);
        } else {
            dateLabel = findViewById(R.id.dayViewTextEnglish);
            findViewById(R.id.dayViewText).setVisibility(View.INVISIBLE);
        }

        comparisonFlagDate = 1;

        Intent intent = getIntent();

        // START_UP is read once and cleared at once, so only the first creation after it is set
        // acts on the launch state; later creations skip this whole block.
        if( syncdataStore.getBoolean("START_UP",false) ) {
            //一回だけ実行の為に初期化
            SharedPreferences.Editor editor = syncdataStore.edit();
            editor.putBoolean("START_UP", false);
            editor.apply();

            // A missing extra yields null, which matches neither case below and falls to the final
            // branch.
            lauchScreenConnectState = (Common.LauchScreenConnectState) intent.getSerializableExtra("launchState");
            if ( this.lauchScreenConnectState == Common.LauchScreenConnectState.LauchScreenConnectFailured) {
                // The splash connection failed, so a full sync starts here through the permission
                // check.
                requestLocationPermission();
            } else if( this.lauchScreenConnectState == Common.LauchScreenConnectState.LauchScreenConnectSuccess ) {

                // The splash already synced, so only the finished view and the success message are
                // shown.
                lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectNone;
                this.synccomp();
                this.syncAlert();
            }
            else{
                // Cleared so that, if the Bluetooth prompt opens, its result does not start a
                // sync.
                isNeedToSync = false;
                this.enableBluetooth();

            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Common.NSLog("onStart");

        //カウントアップ・時計更新処理を開始
        countUpTimerfuture = countUpTimerscheduler.scheduleAtFixedRate(countUpTimerTask, 0, 1000, TimeUnit.MILLISECONDS);
        currentClockfuture = currentClockscheduler.scheduleAtFixedRate(currentClockTask, 0, 10, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Common.NSLog("onResume");

    }

    @Override
    protected void onPause() {
        super.onPause();
        Common.NSLog("onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Common.NSLog("onStop");

        //カウントアップ・時計更新処理を停止
        countUpTimerfuture.cancel(true);
        currentClockfuture.cancel(true);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Common.NSLog("onRestart");

        // Same reset as in onCreate, leaving timerCount parked at SYNC_TIMEOUT.
        syncSwitchState = "";

        if (syncSwitchState.equals("ON")) {
            stateTransition(BLE_syncstart);
        } else {
            timerCount = SYNC_TIMEOUT;
        }

        // Prompts the user to turn Bluetooth on if it is off, without starting a sync when the
        // user agrees.
        isNeedToSync = false;
        this.enableBluetooth();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Common.NSLog("onDestroy");

        //時刻合わせ処理のBluetooth切断
        BleDisconnection();
        countUpTimerscheduler.shutdown();
        currentClockscheduler.shutdown();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private boolean enableBluetooth() {
        // Refreshes mBluetoothAdapter on every call; connectStart relies on this call having run
        // during performSync.
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();

        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {//Bluetoothがオンを確認
            return true;
        }

        // When the splash screen already asked the user, the flag is consumed and false is
        // returned without a second prompt; only a later call prompts again.
        if (SplashActivity.isRequestingBTOn) {
            SplashActivity.isRequestingBTOn = false;
            return false;
        }

        // The user's answer arrives in onActivityResult under REQUEST_CODE_ENABLE_BT. Returning
        // false tells the caller not to go on yet.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, Common.REQUEST_CODE_ENABLE_BT);

        return false;
    }

    //表示時の設定を取得
    public void receiveSettingData(int flag){
        // Any flag other than 1 is taken as OFF.
        if(flag == 1){syncSwitchState= "ON";}
        else{syncSwitchState= "OFF";}
    }

    //同期中のview→完了時のview
    public void progressSyncTap(View view) {

        try {
            // Cancels a sync in progress. isCancelScan suppresses the timeout alert and the GATT
            // disconnect that follow, and parking timerCount stops the timeout count.
            Common.NSLog(" progressSyncTap status: " + bleStatus);
            isCancelScan = true;
            timerCount = SYNC_TIMEOUT;
            // The view is reset before the BLE teardown, so the buttons come back even if the
            // teardown throws.
            disconnected();
            if( bleStatus != BLE_disconnected ){
                Common.NSLog(" NotBLE_disconnected -> disconnect");
                // The scan stop and the GATT close matter only while a sync is under way; both
                // skip null references.
                connectStop();
                //接続切断
                BleDisconnection();
                mBluetoothGatt = null;
                mBluetoothAdapter = null;
            }
            // Set directly rather than through stateTransition, because the table allows a jump to
            // BLE_disconnected only from the end states.
            bleStatus = BLE_disconnected;
       }catch (Exception e){
            e.printStackTrace();
        }
    }

    //MessageBox OK押下
    public void messageBoxOK(View view) {
        // Hides the box that syncAlert or connectTimeUpAlert showed.
        messagebox.setVisibility(View.GONE);
    }

    //接続タイムアウト時のアラート表示
    public void connectTimeUpAlert()
    {
        // A cancel flag left by progressSyncTap swallows one alert and is then cleared; otherwise
        // the failure message box is shown.
        if(isCancelScan)
        {
            isCancelScan = false;
        }else{
            messageboxText.setText(getString(R.string.connect_failure));
            messagebox.setVisibility(View.VISIBLE);
        }
    }

    //接続リトライ上限に達した場合のアラート表示
    public void connectFailureAlert()
    {
        // Reached after the first GATT connection attempt and both allowed retries have failed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.connect_expired));
        // OK goes straight to BLE_syncstart from BLE_disconnected, which resets bleRetry, without
        // checking permission or Bluetooth again; the count-up task starts scanning on its next
        // tick.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                stateTransition(BLE_syncstart);
            }
        });
        // The dialog can't be cancelled, so it closes only through OK, which always starts a new
        // sync.
        builder.setCancelable(false).show();
    }

    //時刻同期画面Messagebox表示コントロール（成功用）
    public void syncAlert()
    {
        // Uses the same message box as the timeout alert; messageBoxOK hides it.
        messageboxText.setText(getString(R.string.connect_success));

        messagebox.setVisibility(View.VISIBLE);
    }

    //BLE接続がTimeupした場合
    public void disconnected()
    {
        // Leaves both buttons usable but keeps the sync button tinted with the same 0xAA808080
        // filter that syncstart applies; synccomp clears that tint instead.
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        ImageButton sync_button = findViewById(R.id.syncButton);
        sync_button.setImageResource(R.drawable.ss501_clock_sync_g);
        sync_button.setBackgroundResource(R.drawable.ss501_clock_sync_g);
        sync_button.setEnabled(true);
        sync_button.setColorFilter(0xAA808080);
        ImageButton set_button = findViewById(R.id.settingButton);
        set_button.setEnabled(true);
        set_button.setColorFilter(Color.TRANSPARENT);
    }


    //BLE接続→時刻更新が完了
    public void synccomp()
    {
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        ImageButton sync_button = findViewById(R.id.syncButton);
        sync_button.setImageResource(R.drawable.ss501_clock_sync_g);
        sync_button.setBackgroundResource(R.drawable.ss501_clock_sync_g);
        sync_button.setEnabled(true);
        sync_button.setColorFilter(Color.TRANSPARENT);
        ImageButton set_button = findViewById(R.id.settingButton);
        set_button.setEnabled(true);
        set_button.setColorFilter(Color.TRANSPARENT);
    }

    //BLE接続開始
    public void syncstart()
    {
        // Disables both buttons during a sync, so no second sync or settings screen can start
        // until disconnected or synccomp enables them again.
        ImageButton sync_button = findViewById(R.id.syncButton);
        sync_button.setImageResource(R.drawable.ss501_clock_sync_g);
        sync_button.setBackgroundResource(R.drawable.ss501_clock_sync_g);
        sync_button.setEnabled(false);
        sync_button.setColorFilter(0xAA808080);
        ImageButton set_button = findViewById(R.id.settingButton);
        set_button.setEnabled(false);
        set_button.setColorFilter(0xAA808080);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    //現在の日付を表示（日本語の場合）
    public void currentDate_JP_View(byte[] date)
    {
        String week ="";
        String result ="";

        // date[8] holds Calendar.DAY_OF_WEEK, from 1 for Sunday to 7 for Saturday; any other value
        // leaves week empty.
        switch (date[8])
        {
            case Calendar.SUNDAY:
            {
                week = "日曜日";
                break;
            }
            case Calendar.MONDAY:
            {
                week = "月曜日";
                break;
            }
            case Calendar.TUESDAY:
            {
                week = "火曜日";
                break;
            }
            case Calendar.WEDNESDAY:
            {
                week = "水曜日";
                break;
            }
            case Calendar.THURSDAY:
            {
                week = "木曜日";
                break;
            }
            case Calendar.FRIDAY:
            {
                week = "金曜日";
                break;
            }
            case Calendar.SATURDAY:
            {
                week = "土曜日";
                break;
            }
        }

        // date[6] is the 0-based Calendar.MONTH, hence the +1: 5 March has date[6] 2 and prints
        // 3月5日.
        result = String.format("%d月%d日 %s",date[6]+1, date[7],week);

        dateLabel.setText(result);
    }

    //現在の日付を表示（日本語以外の場合）
    public void currentDate_ENG_View(byte[] date)
    {
        String month ="";
        String week ="";
        String result ="";

        // The byte is compared with the 0-based Calendar month constants, so 0 maps to January and
        // 11 to December.
        switch(date[6]) {
            case Calendar.JANUARY:
                month = "January";
                break;
            case Calendar.FEBRUARY:
                month = "February";
                break;
            case Calendar.MARCH:
                month = "March";
                break;
            case Calendar.APRIL:
                month = "April";
                break;
            case Calendar.MAY:
                month = "May";
                break;
            case Calendar.JUNE:
                month = "June";
                break;
            case Calendar.JULY:
                month = "July";
                break;
            case Calendar.AUGUST:
                month = "August";
                break;
            case Calendar.SEPTEMBER:
                month = "September";
                break;
            case Calendar.OCTOBER:
                month = "October";
                break;
            case Calendar.NOVEMBER:
                month = "November";
                break;
            case Calendar.DECEMBER:
                month = "December";
                break;
        }
        switch (date[8])
        {
            case Calendar.SUNDAY:
            {
                week = "Sunday";
                break;
            }
            case Calendar.MONDAY:
            {
                week = "Monday";
                break;
            }
            case Calendar.TUESDAY:
            {
                week = "Tuesday";
                break;
            }
            case Calendar.WEDNESDAY:
            {
                week = "Wednesday";
                break;
            }
            case Calendar.THURSDAY:
            {
                week = "Thursday";
                break;
            }
            case Calendar.FRIDAY:
            {
                week = "Friday";
                break;
            }
            case Calendar.SATURDAY:
            {
                week = "Saturday";
                break;
            }
        }

        // Example: a Friday with date[7] 5 and date[6] 6 prints "Friday, 5 July".
        result = String.format("%s, %d %s",week, date[7],month);

        dateLabel.setText(result);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Common.NSLog("localed changed in select activity");

        Common.doRestart(this);
    }


    //12時間表示用時計
    public void currentClock_12h_View(byte[] date)
    {
        // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12: 00:05:09 becomes 12:05:09 AM, and
        // 12:05:09 becomes 12:05:09 PM. The change is written into the array passed in.
        TextView viewNo = findViewById(R.id.timeViewText);
        TextView ampm = findViewById(R.id.ampmViewText);

        //12時表示対策
        if(date[0] == 0) date[0] = 12;

        String result;
        // Both branches format the same way; only the AM/PM label differs, chosen by
        // Calendar.AM_PM in date[4].
        if(date[4] == Calendar.AM) {  // AM時
            result = String.format("%d:%02d:%02d",date[0],date[2],date[3]);
            ampm.setText("AM");
        } else  {     // PM時
            result = String.format("%d:%02d:%02d",date[0],date[2],date[3]);
            ampm.setText("PM");
        }

        viewNo.setText(result);
    }

    //24時間表示用時計
    public void currentClock_24h_View(byte[] date)
    {
        TextView viewNo = findViewById(R.id.timeViewText);

        // date[1] is HOUR_OF_DAY, and the hour has no zero padding: 9:05:03 and 21:05:03.
        String result = String.format("%d:%02d:%02d",date[1],date[2],date[3]);

        viewNo.setText(result);
    }


    //設定画面への遷移
    public void pushSetting(View view) {
        // If the settings screen stops this activity, returning from it runs onRestart.
        Intent intent = new Intent(this, ss501Setting.class);
        startActivity(intent);
    }

    public void requestLocationPermission() {

        // Coarse location must be granted before a BLE scan. On M and later a missing grant opens
        // the runtime request, whose answer comes back in onRequestPermissionsResult; older
        // versions grant it at install, so the sync goes ahead.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        Common.REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }else {
                performSync();
            }
        } else {
            performSync();
        }
    }

    private boolean requestLocation() {
        // A true result stops performSync early; the REQUEST_LOCATION_CODE branch of
        // onActivityResult resumes the sync.
        return Common.isNeedRequestLocation(this);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,@NonNull  String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode) {
            case Common.REQUEST_CODE_ACCESS_COARSE_LOCATION: {
                // An empty result array, which comes back when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permissionがとれたのでSync開始
                    performSync();
                } else {
                    //ダイアログでキャンセルが選択
                    disconnected();
                    // Clearing the launch state means a later sync gets the full ten-tick timeout.
                    this.lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectNone;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Three paths: the location-settings result, a granted Bluetooth request, and anything
            // else, which is treated as a refusal.
            if(requestCode == Common.REQUEST_LOCATION_CODE)
            {
                switch (resultCode)
                {
                    case RESULT_OK: //位置情報設定完了
                    {

                        // A pending earlier delay is cancelled first, so only one delayed sync can
                        // be queued.
                        if( timerEnableLocation != null)
                        {
                            timerEnableLocation.cancel();
                            timerEnableLocation = null;
                        }

                        timerEnableLocation = new Timer();

                        // The Timer runs on its own thread, so the sync moves back to the UI
                        // thread. isNeedToSync is checked again there, so a result that already
                        // consumed it during the 500 ms prevents a second performSync.
                        timerEnableLocation.schedule(new TimerTask() {

                            @Override
                            public void run() {

                                runOnUiThread(new Runnable() {

                                    public void run() {

                                        //500ms後に同期処理を呼び出す
                                        if(isNeedToSync) {
                                            isNeedToSync = false;
                                            performSync();
                                        }
                                    }
                                });
                            }
                        },500);
                    }
                    break;
                    case RESULT_CANCELED://キャンセル
                    {
                        // Only a sync that was waiting resets the view; otherwise the view is left
                        // as it is.
                        if(isNeedToSync) {
                            isNeedToSync = false;
                            runOnUiThread(new Runnable() {

                                public void run() {

                                    disconnected();
                                }
                            });
                        }
                        this.lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectNone;
                    }
                    break;
                default:
                    break;
                }
            }else if (requestCode == Common.REQUEST_CODE_ENABLE_BT && resultCode == RESULT_OK) {
                // A Bluetooth prompt opened from onCreate's last branch or from onRestart has
                // isNeedToSync false, so agreeing to it starts nothing.
                if (isNeedToSync) {
                    isNeedToSync = false;
                    performSync();
                }
            } else {
                // Covers a Bluetooth refusal and every other request code.
                if (isNeedToSync) {
                    isNeedToSync = false;
                    disconnected();
                }
                this.lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectNone;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Holds the pending 500 ms delay after the location settings return; it is replaced on each
     * RESULT_OK.
     */
    Timer timerEnableLocation = null;


    //同期ボタン押下
    public void pushSync(View view) {
        try{
            Common.NSLog("sync start");

            // Only the references are dropped here; enableBluetooth fetches the adapter again, and
            // the scan callback opens a new GATT client.
            mBluetoothGatt = null;
            mBluetoothAdapter=null;

            isCancelScan = false;
            syncstart();

            // Either starts performSync now or waits for the permission answer.
            this.requestLocationPermission();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void performSync()
    {
        // Set first, so that whichever dialog the checks below open, its result handler knows to
        // resume the sync.
        isNeedToSync = true;

        if(this.requestLocation())
        {
            return;
        }

        // On success the count-up task picks up BLE_syncstart on its next tick and starts the
        // scan. The transition is refused, and nothing starts, unless bleStatus is
        // BLE_disconnected or an end state with retries left.
        if(this.enableBluetooth())
        {
            isCancelScan = false;
            stateTransition(BLE_syncstart);
        }else
        {
            // Resets the view while the enable prompt is open; isNeedToSync stays set, so a
            // granted request calls performSync again.
            disconnected();
        }
    }

    //ScanCallback(Connect Start)
    public  void connectStart()
    {
        Common.NSLog("!!!!!!!connectStart!!!!!!!");
        // Results arrive on mLeScanCallback. The scan runs until a match is found, or until a
        // timeout or a cancel calls connectStop.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }
    //ScanCallback(Connect Stop)
    public void connectStop()
    {
        Common.NSLog("!!!!!!!connectStop!!!!!!!");
        if(mBluetoothAdapter != null) {
            // ScanCallbackを停止します。
             mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Devices are matched only by advertised name against two fixed strings; a device with
            // no name gives null and never matches.
            Common.NSLog("device found : " + device.getAddress() + ", " + device.getName() + ", " + rssi  );

            // SS501デバイスの場合（デバイス名で判断）
            if( "OPTEK GATT".equals(device.getName()) || "SS501K SEIKO".equals(device.getName()) ){
                Common.NSLog("device match ===========>: " + device.getName());
                // Only the first match moves the state from BLE_scanning to BLE_connecting; later
                // results for the same or another device are refused and ignored.
                if(stateTransition(BLE_connecting)) {
                    Common.NSLog("##### disconnected -> connecting #####");
                    connectStop();
                    // GATT接続
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                        // With autoConnect false this is a direct connection attempt; the outcome
                        // comes back through mBluetoothGattCallback.
                        mBluetoothGatt = device.connectGatt(getApplicationContext(), false, mBluetoothGattCallback);
                        Common.NSLog("##### connecting -> connected ##### " + mBluetoothGatt.toString());
                        }
                    });
                }

            }
        }
    };

    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

        //GATT接続
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // These callbacks run on a Bluetooth binder thread, not on the UI thread, so they only
            // request state changes and leave the UI work and teardown to the count-up task.
            Common.NSLog("onConnectionStateChange: " + status + ", " + newState + " # " + gatt.toString());

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // GATT接続が成功
                Common.NSLog("GATT接続成功");
                // Service discovery starts only if the state moves on from BLE_connecting, so a
                // repeated connected event does nothing.
                if(stateTransition(BLE_discovering)) {
                    Common.NSLog("discoverServices");
                    gatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // After a user cancel, bleStatus is already disconnected and timerCount is parked,
                // so the disconnect that follows is ignored. Otherwise a failure is accepted only
                // from BLE_connecting; a disconnect in any later state leaves the state alone.
                if(bleStatus == BLE_disconnected && isCancelScan && timerCount == SYNC_TIMEOUT) {
                    Common.NSLog("GATT接続失敗 -------------- BLE_disconnected");
                    return;
                }
                //GATT接続が失敗
                if(stateTransition(BLE_syncfailure)) {
                    Common.NSLog("GATT接続失敗 ---------------------------------------------------------");
                }else{
                    Common.NSLog("GATT接続失敗..........");
                }
            }
        }

        // サービスを発見すると呼び出される
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            Common.NSLog("onServicesDiscovered: " + status + " # " + gatt.toString());

            // A missing service or characteristic, or a failed discovery status, only logs; the
            // state stays at BLE_discovering until the count-up task's timeout fires.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service = gatt.getService(UUID.fromString(REFERENCE_TIME_UPDATE_SERVICE_UUID));
                if (service == null) {
                    Common.NSLog("Service is null");
                }else{
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(TIME_UPDATE_CONTROL_POINT_CHARACTERISTIC_UUID));
                    if (characteristic == null) {
                        Common.NSLog("Characteristic is null");
                    }else{
                        Common.NSLog("Characteristic is found");
                        // BLE_connected is not acted on here: the clock task sends the time at the
                        // next change of second, so the seconds it sends are fresh.
                        stateTransition(BLE_connected);
                    }
                }
            }

        }

        // キャラクタリスティックの値を書き込み完了を通知
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {

            // A failed write leaves the state at BLE_sending, and the timeout later ends the sync.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if(stateTransition(BLE_syncsuccess)){
                    // 書き込み完了
                    Common.NSLog("書込成功");
                }
            }
        }
    };

    private void BLEActionSend() {

        // The clock is read once, so all fields come from one instant. The weekday term turns
        // Calendar's Sunday 1 into (1+5)%7+1 = 7 and Monday 2 into 7%7+1 = 1.
        Calendar cal = Calendar.getInstance();
        // The cast keeps only the low 8 bits of the year: 2024 is 0x07E8, so 0xE8 is sent.
        // Calendar.MONTH is 0-based, so December goes out as 12. The hour is on the 24-hour clock.
        // The weekday runs from 1 (Monday) to 7 (Sunday).
        byte data[] = {(byte) cal.get(Calendar.YEAR),
                7,
                (byte) (cal.get(Calendar.MONTH) + 1),
                (byte) (cal.get(Calendar.DATE)),
                (byte) (cal.get(Calendar.HOUR_OF_DAY)),
                (byte) (cal.get(Calendar.MINUTE)),
                (byte) (cal.get(Calendar.SECOND)),
                (byte) ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1), 0, 0};
        // Called only after the state has moved to BLE_sending, on the main thread, from the clock
        // task.
        BleSsendData(data);
    }

    //BLE Disconect
    public void BleDisconnection() {

        // Nulling after close makes repeated calls, as the count-up task and onDestroy make, do
        // nothing.
        if( mBluetoothGatt != null ){
            Common.NSLog("切断");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    //BLE Send
    public void BleSsendData(byte[] data) {
        // Takes a local copy, so the null check and the lookups use one reference. If any lookup
        // fails nothing is written, and the state stays at BLE_sending until the timeout.
        BluetoothGatt ga = mBluetoothGatt;
        if( ga != null ){
            BluetoothGattService service = ga.getService(UUID.fromString(REFERENCE_TIME_UPDATE_SERVICE_UUID));
            if( service != null ){
                BluetoothGattCharacteristic chara = service.getCharacteristic(UUID.fromString(TIME_UPDATE_CONTROL_POINT_CHARACTERISTIC_UUID));
                if( chara != null ){
                    Common.NSLog("書込開始");
                    chara.setValue(data);
                    // Completion is reported in onCharacteristicWrite, which moves the state to
                    // BLE_syncsuccess.
                    mBluetoothGatt.writeCharacteristic(chara);
                }
            }
        }

    }

    //状態の変遷
    public synchronized boolean stateTransition(int state)
    {
        // Synchronized because scan and GATT callbacks call it from Bluetooth threads while the
        // two tasks call it on the main thread. A request for the current state is always refused.
        boolean ret = false;

        if( bleStatus == state ){
            return ret; // 同じ
        }

        // Each case lists the only states reachable from the current one; the trailing comments
        // name the states it is entered from.
        switch(bleStatus){
            case BLE_disconnected:
                if(BLE_syncstart == state){
                    // A fresh sync from disconnected resets the retry budget.
                    bleRetry = 0;
                    ret = true;
                }
                break;
            case BLE_syncstart:     //come from 0,8
                if(BLE_scanning == state){
                    ret = true;
                }
                break;
            case BLE_scanning: //come from 1
                if(BLE_connecting == state || BLE_synctimeout == state){
                    ret = true;
                }
                break;
            case BLE_connecting: //come from 2
                if(BLE_discovering == state || BLE_syncfailure == state || BLE_synctimeout == state){
                    ret = true;
                }
                break;
            case BLE_discovering: //come from 3
                if(BLE_connected == state || BLE_synctimeout == state){
                    ret = true;
                }
                break;
            case BLE_connected: //come from 4
                if(BLE_sending == state){
                    ret = true;
                }
                break;
            case BLE_sending: //come from 5
                if(BLE_syncsuccess == state || BLE_synctimeout == state){
                    ret = true;
                }
                break;
            // Covers the end states 7, 8 and 9.
            default:
                if(BLE_disconnected == state){
                    ret = true;
                }else if(BLE_syncstart == state && SYNC_RETRY > bleRetry){
                    bleRetry++;
                    ret = true;
                }else {
                    ret = false;
                }
        }

        // Side effects run only for accepted changes, after bleStatus has been updated.
        if( true == ret ){
            Common.NSLog("State Change " + bleStatus + " -> " + state);
            bleStatus = state;
            switch(bleStatus){
                case BLE_syncstart:
                {
                    // A failed splash connection gets a shorter window: counting from 3 reaches
                    // SYNC_LIMIT after seven ticks instead of ten.
                    if(lauchScreenConnectState == Common.LauchScreenConnectState.LauchScreenConnectFailured) {
                        timerCount = 3;
                    }
                    else{
                        timerCount = 0;
                    }

                    lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectNone;
                }
                break;
                case BLE_disconnected:
                case BLE_syncsuccess:
                case BLE_syncfailure:
                case BLE_synctimeout:
                {
                    // Parking at SYNC_TIMEOUT stops the count-up, so a finished or failed sync
                    // can't also time out.
                    timerCount = SYNC_TIMEOUT;
                }
                break;
            }

        }

        return ret;
    }


    /**
     * Draws the clock and the date and triggers the single time send of each sync.
     */
    class  currentClockData implements Runnable{

        @Override
        public void run() {

            // handlerを使って処理を行う準備
            mHandler.post( new Runnable() {
                public void run() {

                    // Every field is narrowed to a byte. The year (2024 becomes -24) is only
                    // compared for change, and the other fields fit the range.
                    byte[] date = new byte[9];
                    Calendar cal = Calendar.getInstance();
                    date[0] = (byte) cal.get(Calendar.HOUR);
                    date[1] = (byte) cal.get(Calendar.HOUR_OF_DAY);
                    date[2] = (byte) cal.get(Calendar.MINUTE);
                    date[3] = (byte) cal.get(Calendar.SECOND);
                    date[4] = (byte) cal.get(Calendar.AM_PM);
                    date[5] = (byte) cal.get(Calendar.YEAR);
                    date[6] = (byte) cal.get(Calendar.MONTH);
                    date[7] = (byte) cal.get(Calendar.DATE);
                    date[8] = (byte) cal.get(Calendar.DAY_OF_WEEK);

                    // Records the second drawn on the previous run, so the test below fires once
                    // for each new second.
                    if(comparisonFlagTime == 0)
                    {
                        comparisonDataTime = date[3];
                        comparisonFlagTime = 1;
                    }

                    //秒が異なる場合
                    if( comparisonDataTime != date[3])
                    {
                        // Accepted only from BLE_connected, which makes this the one place the
                        // time is sent, at the start of a second and before the redraw.
                        if(stateTransition(BLE_sending)){
                            BLEActionSend();
                        }
                        switch (clockType)
                        {
                            case "12hIndication":
                            {
                                currentClock_12h_View(date);
                                break;
                            }
                            case "24hIndication":
                            {
                                currentClock_24h_View(date);
                                break;
                            }
                        }

                        comparisonFlagTime = 0;
                    }

                    //日付データを取得 起動時比較値の設定　0number →　1比較
                    if(comparisonFlagDate == 0)
                    {
                        // Same record-then-compare scheme as the seconds, applied to day, month
                        // and year together.
                        comparisonDataDate = date[7];
                        comparisonDataMonth = date[6];
                        comparisonDataYear = date[5];
                        comparisonFlagDate = 1;
                    }

                    //日付が変更した場合
                    if( comparisonDataDate != date[7] || comparisonDataMonth != date[6] || comparisonDataYear != date[5])
                    {

                        if(localeId.equals("ja_JP"))
                        {
                            currentDate_JP_View(date);
                        }else{
                            currentDate_ENG_View(date);
                        }
                        comparisonFlagDate = 0;
                    }

                }
            });
        }
    }

    /**
     * Once-per-second driver of the sync state machine.
     */
    class CountUpTimerTask implements Runnable {

        @Override
        public void run() {

            // handlerを使って処理を行う準備
            mHandler.post( new Runnable() {

                public void run() {

                    // Counts only while timerCount is below SYNC_TIMEOUT. At SYNC_LIMIT it
                    // requests BLE_synctimeout on each tick until the current state allows it.
                    if(timerCount < SYNC_TIMEOUT){
                        if( timerCount >= SYNC_LIMIT ){
                            stateTransition(BLE_synctimeout);
                        } else {
                            timerCount++;
                        }
                    }

                    // Acts on the state that the callbacks and the clock task left, so the UI
                    // changes and teardown all happen here on the main thread.
                    switch(bleStatus){
                        case BLE_syncstart:
                            if(stateTransition(BLE_scanning)){
                                //接続待ち開始
                                syncstart();
                                connectStart();
                            }
                            break;
                        case BLE_syncsuccess: //NORMAL
                            // The client is closed before the state leaves BLE_syncsuccess; the
                            // view update and the success message follow.
                            BleDisconnection();
                            if(stateTransition(BLE_disconnected)){
                                // 時刻合わせ完了処理（view変更）
                                synccomp();
                                syncAlert();
                            }
                            break;
                        case BLE_syncfailure: //RETRY
                            BleDisconnection();
                            // A failure first tries a retry, which restarts scanning on the next
                            // tick. Only when the retry budget is spent does it fall back to
                            // disconnected and show the dialog.
                            if(!stateTransition(BLE_syncstart)){
                                if(stateTransition(BLE_disconnected)){
                                    //時刻合わせ失敗処理（view変更）
                                    disconnected();
                                    connectFailureAlert();
                                }
                            }
                            break;
                        case BLE_synctimeout:
                            // A timeout can arrive during the scan or later, so both the scan and
                            // any GATT client are torn down.
                            connectStop();
                            BleDisconnection();
                            if(stateTransition(BLE_disconnected)){
                                //時刻合わせ失敗処理（view変更）
                                disconnected();
                                // Shows the timeout message unless the user cancelled the sync.
                                connectTimeUpAlert();
                            }
                            break;
                    }

                }
            });
        }

    }


}
