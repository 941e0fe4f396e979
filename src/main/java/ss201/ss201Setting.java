/*
 * Settings screen for an SS201 Bluetooth LE device, built around three sliders (brightness, bass,
 * auto power off) that read and write the shared SS201_BLEData object. A user move on a slider
 * writes the value into SS201_BLEData and the onChanging fields, hands it to
 * Common.performSendSliderRealtime, and stamps the slider's tag with the current time. The perform
 * method, this activity's Common.Execute callback, copies the onChanging value back before the
 * matching send call. Broadcasts reporting device-side changes move a slider only when its tag
 * shows no user change in the last 300 ms. A specified-connect flow disables its button, shows a
 * popup, resets BLE state, gets location permission and Bluetooth, waits 2 s, connects, then polls
 * until connected or timed out; it shares Common.IsSpecifyConnect, timerWaitConnect and mDevicePop
 * across UI, callback and Timer threads.
 */
package ss201;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.TextViewCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Common;
import com.activity.R;
import com.activity.SelectActivity;
import com.bluetooth.SS201_BLE;
import com.bluetooth.SS201_BLEData;
import com.requestLocationResult;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ss201Setting extends BaseActivity implements CompoundButton.OnCheckedChangeListener, Common.Execute {
    /**
     * The same "DataStore" preferences also hold the NO_SHOW_POWER_OFF flag written by the auto
     * power off popup.
     */
    private SharedPreferences openappSwitchStore;		//openAppSwitchを格納するSharedPreferences
    /**
     * Holds "ON" or "OFF"; onResume reads it with "OFF" as the default when nothing is stored.
     */
    private String openappswitchData;

    /**
     * Each slider's tag holds a Long of System.currentTimeMillis() from the last user change, or 0
     * before any; settingReceiver compares it against its 300 ms threshold.
     */
    SeekBar sliderBrightness;	//明るさ
    SeekBar sliderBass;			//BASS
    SeekBar sliderAutoPower;
    /**
     * Slider progress indexes this array, so progress 0..4 selects the value sent as the auto
     * power off setting; for example progress 2 sends 30, and index 0 is the only entry equal to
     * 0.
     */
    private final int[] poffTime = {0, 15, 30, 45, 60};

    TextView txtMessTop, txtMessBottom;

    /**
     * Latest user-chosen values; perform writes them back into bleData right before sending, so
     * the value sent is the one the user last set here.
     */
    private byte onChangingBrightnessVal;
    private byte onChangingBasssVal;
    private byte onChangingPowersVal;

    /**
     * Static so the Timer task and the location callback can cancel the popup created by
     * showConnectForSwitchPop.
     */
    private static AlertDialog mDevicePop;

    private AlertDialog mPoffPop;

    SS201_BLEData bleData;

    /**
     * Holds the slider index, not the poffTime value; comparing it with 0 still means "off"
     * because poffTime[0] is 0.
     */
    private byte currentAutoPowerOff;

    private ss201App mApp;

    /**
     * With checkInterval 300 ms and delayAfter 100 ms, 90 counted retries give a timeout of
     * roughly 100 + 90 × 300 = 27,100 ms; ticks skipped while Bluetooth is waiting to turn on do
     * not count.
     */
    final int retryMax = 90;
    final int checkInterval = 300;
    final int delayAfter = 100;
    
    Timer btOnTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ss201_setting);

        bleData = SS201_BLEData.shared();

        screen = Common.ScreenState.ScreenState_SETTING;
        //openapp スイッチのボタンの情報を取得
        openappSwitchStore = getSharedPreferences("DataStore", Context.MODE_PRIVATE);

        Common.activityOne = this;

        mApp = (ss201App) getApplication();

        ToggleButton btn = findViewById(R.id.toggleButton);
        btn.setOnCheckedChangeListener(this);

        TextView versionText = findViewById(R.id.versionText);
        versionText.setText("ver 2.0.0");

        sliderBrightness = findViewById(R.id.seekBarbrtigh);
        // A tag of 0 makes the time since the last change huge, so the first broadcast for this
        // slider always updates it, and the receiver's cast to Long succeeds.
        sliderBrightness.setTag(Long.valueOf(0));
        sliderBrightness.setOnSeekBarChangeListener(mOnSeekBarBarbrtigh);
        // Set from code, so fromUser is false and the listener does not send the value back to the
        // device.
        sliderBrightness.setProgress(bleData.BLEDATA_SETTING_BRIGHTNESS);

        sliderBass = findViewById(R.id.seekBarBass);
        sliderBass.setTag(Long.valueOf(0));
        sliderBass.setOnSeekBarChangeListener(mOnSeekBarBass);
        sliderBass.setProgress(bleData.BLEDATA_SETTING_BASS);

        sliderAutoPower = findViewById(R.id.seekBarPoff);
        sliderAutoPower.setOnSeekBarChangeListener(mOnSeekBarPoff);
        sliderAutoPower.setTag(Long.valueOf(0));
        // Called after the listener and tag are set, so the slider shows the index matching the
        // value already stored in bleData.
        setAutoPowerOff();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.SS201.SETTING.DIM_CHANGED");
        intentFilter.addAction("com.SS201.SETTING.BASS_CHANGED");
        intentFilter.addAction("com.SS201.SETTING.AUTOPOWER_CHANGED");
        intentFilter.addAction("com.SS201.SETTING.DID_DISCONNECT");
        // Balanced by unregisterReceiver in onDestroy; the receiver must stay registered for the
        // whole life of the screen.
        registerReceiver(settingReceiver, intentFilter);

        //自動でテキストの大きさを調整する
        txtMessTop = findViewById(R.id.mess1);
        txtMessBottom = findViewById(R.id.textView9);
        // Auto-size bounds in sp for both message texts: 1 to 20 in steps of 1.
        final int minSize = 1;
        final int maxSize = 20;
        final int stepSize = 1;

        TextViewCompat.setAutoSizeTextTypeWithDefaults(txtMessTop, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(txtMessTop, minSize, maxSize, stepSize, TypedValue.COMPLEX_UNIT_SP);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(txtMessBottom, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(txtMessBottom, minSize, maxSize, stepSize, TypedValue.COMPLEX_UNIT_SP);

        ViewTreeObserver viewTreeObserver = ((LinearLayout) findViewById(R.id.ss201_setting)).getViewTreeObserver();
        // After auto-sizing, the larger of the two messages is fixed in px at the smaller one's
        // size so both read at one size; for example top 18 px and bottom 14 px leaves top fixed
        // at 14 px. With equal sizes the else branch fixes the bottom at its own size. The
        // listener stays registered and runs on every layout pass.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                float topTextSize = txtMessTop.getTextSize();
                float bottomTextSize = txtMessBottom.getTextSize();
                if (topTextSize > bottomTextSize) {
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(txtMessTop, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                    txtMessTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomTextSize);
                }
                else {
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(txtMessBottom, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                    txtMessBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, topTextSize);
                }
            }
        });
    }

    /**
     * Measures the text at 48 px and scales linearly to fit the width: desired 200 px with
     * measured 400 px gives 48 × 0.5 = 24 px. Text measuring 0 px wide makes the ratio infinite.
     */
    private static void setTextSizeForWidth(Paint paint, float desiredWidth, String text) {
        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float ratio = desiredWidth / bounds.width();
        float desiredTextSize = testTextSize * ratio;
        paint.setTextSize(desiredTextSize);
    }

    /**
     * オートパワーオフ関連の設定
     */
    private void setAutoPowerOff(){
        // Guard because the receiver can call this as well as onCreate.
        if(sliderAutoPower == null) return;
        int index = 0;
        // A stored value that matches no entry leaves index 0; for example a stored 45 gives index
        // 3.
        for (int i = 0; i < poffTime.length; i++) {
            if(bleData.BLEDATA_SETTING_AUTO_POWER_OFF == poffTime[i]) {
                index = i;
                break;
            }
        }
        sliderAutoPower.setProgress(index);
        // Records the index just shown so the power-off listener can tell whether auto power off
        // was previously off.
        currentAutoPowerOff = (byte) sliderAutoPower.getProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {

        super.onResume();
        Common.appScreen = Common.ScreenState.ScreenState_SETTING;

        // The preference key used for the toggle is "SwitchDataSS201".
        openappswitchData = openappSwitchStore.getString("SwitchDataSS201", "OFF");
        ToggleButton btn = findViewById(R.id.toggleButton);

        //保存されている情報 == ONであればボタンをONの状態にする
        if (openappswitchData.equals("ON")) {
            // setChecked fires onCheckedChanged only if the state really changes, and then commits
            // the same string that was just read.
            btn.setChecked(true);
        } else {
            btn.setChecked(false);
        }

        // Reports on every resume that the settings screen is showing, including on return from
        // another screen.
        bleData.sendScreenState(Common.ScreenState.ScreenState_SETTING.getNumVal());

        requestLocationWhenActive();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Cancelling the poll also clears IsSpecifyConnect, so no pending callback keeps acting on
        // a destroyed screen.
        unregisterReceiver(settingReceiver);
        // A poll still running ends with the screen, and the specified connection with it.
        if (timerWaitConnect != null) {
            timerWaitConnect.cancel();
            timerWaitConnect = null;
            Common.IsSpecifyConnect = false;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        // commit writes synchronously; the popup's checkbox uses apply instead.
        SharedPreferences.Editor editor = openappSwitchStore.edit();
        if (b) {
            editor.putString("SwitchDataSS201", "ON");
            editor.commit();

        } else {
            editor.putString("SwitchDataSS201", "OFF");
            editor.commit();
        }
    }

    /**
     * メイン画面に戻る
     * @param view
     */
    public void PushBackDisp(View view) {
        finish();
    }

    public void PushModelChange(View view) {
        // BLE接続切断
        SS201_BLE.shared().resetState();
        SS201_BLE.shared().setActivity(null);
        Common.isSwitchDevice = true; // 機種切替ボタンが押された
        //機種切り替え画面
        Intent intentSetup = new Intent(ss201Setting.this, SelectActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, making the selection screen the only
        // activity, and finish ends this one.
        intentSetup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intentSetup);//ActivityをIntentでキックする
        finish();
    }

    @Override
    protected void onActivityResult(boolean isSuccess) {
        super.onActivityResult(isSuccess);
        if(isSuccess){
            if(Common.IsSpecifyConnect){
                // Prevents a second connect and poll when one is already in progress.
                if (timerWaitConnect != null) return;
                Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling inside run ends the one-shot Timer's thread after its single
                        // task.
                        timer.cancel();
                        startConnectSS201GATT();
                    }
                };
                timer.schedule(timerTask, 2000);
            }
        }else{
            if(Common.IsSpecifyConnect) {
                Common.IsSpecifyConnect = false;
                mDevicePop.cancel();
                findViewById(R.id.txtSpecifyBtn).setEnabled(true);
                if(timerWaitConnect != null)
                {
                    timerWaitConnect.cancel();
                    timerWaitConnect = null;
                }
            }
            // Cleared on the failure path whether or not a specified connect was active.
            btOnTimer = null;
        }
    }

    /**
     * Returns true when the adapter is off and the enable dialog was requested; callers then
     * return without scheduling a connect. Returns false when Bluetooth is already on.
     */
    private boolean requestBT() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        if (!adapter.isEnabled()) {
            requestBTDialog();
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * 指定接続ボタンにて指定接続開始
     * @param view
     */
    public void PushConnectChange(View view) {
        // Disabled for the whole flow; every path that ends it (abort, timeout, found) re-enables
        // it on the UI thread.
        findViewById(R.id.txtSpecifyBtn).setEnabled(false);
        Common.NSLog("PushConnectChange");
        showConnectForSwitchPop();

        // BLE接続切断
        SS201_BLE.shared().resetState();
        // Set after resetState so the reset does not run while the flag already marks a specified
        // connect.
        Common.IsSpecifyConnect = true;

        // A callback is installed only when none is pending; the callback removes itself first so
        // a later press can install a new one.
        if(Common.getResLocation() == null){
            Common.setResLocation(new requestLocationResult() {
                @Override
                public void result(boolean flg) {
                    Common.setResLocation(null);
                    if (flg) {
                        // 位置情報許可された場合のみ
                        if (!Common.IsSpecifyConnect) return;
                        if (timerWaitConnect != null) return;
                        if (requestBT()) return;
                        Timer timer = new Timer();
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                startConnectSS201GATT();
                            }
                        };
                        timer.schedule(timerTask, 2000);
                    } else {
                        if(Common.IsSpecifyConnect) {
                            Common.IsSpecifyConnect = false;
                            mDevicePop.cancel();
                            // The view change is posted to the UI thread because this callback's
                            // thread is not fixed by this code.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.txtSpecifyBtn).setEnabled(true);
                                }
                            });
                            if(timerWaitConnect != null)
                            {
                                timerWaitConnect.cancel();
                                timerWaitConnect = null;
                            }
                        }
                        btOnTimer = null;
                    }
                }
            });
            // When permission must still be requested, the flow resumes in the callback; otherwise
            // the callback is dropped and the connect continues below.
            if(Common.isNeedRequestLocation(this)) {
                return;
            }else{
                Common.setResLocation(null);
            }
        }
        // 位置情報許可されていた場合
        
        if (requestBT()) return;
        // Same 2 s delayed connect as in the callback and onActivityResult.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                startConnectSS201GATT();
            }
        };
        timer.schedule(timerTask, 2000);
    }

    /**
     * 指定接続ボタンにて指定接続開始
     * 一定時間内に見つかった場合、自動で接続終了されるようにタイマー起動する
     */
    Timer timerWaitConnect;
    /**
     * Runs on a Timer thread when reached from the delayed tasks. Starts the connect with
     * Common.SS201_CONNECT_TIMEOUT, then restarts the poll so only one timerWaitConnect exists.
     */
    void startConnectSS201GATT() {
        SS201_BLE.shared().connect(Common.SS201_CONNECT_TIMEOUT);

        if(timerWaitConnect != null)
        {   // 既に起動済みの場合、一度キャンセル
            timerWaitConnect.cancel();
            timerWaitConnect = null;
        }
        timerWaitConnect = new Timer();
        timerWaitConnect.scheduleAtFixedRate(new TimerTask() {
            // Counter owned by this task instance, so a restarted poll begins again at 0.
            int retry = 0;
            @Override
            public void run() {
                // While Bluetooth is still being turned on the tick is skipped and retry is not
                // incremented, so that time does not count against the timeout.
                if (SS201_BLE.shared().isWaitingBTOn) return;
                boolean isFound = (Common.BLEConnectState.Connected == SS201_BLE.shared().getConnectState());
                // ++retry runs only when not connected (short-circuit); on the 91st unconnected
                // tick retry becomes 91, exceeds 90 and the poll ends as a timeout.
                if (isFound || ++retry > retryMax){  // 一定時間内に見つかった or Timeout
                    Common.IsSpecifyConnect = false;
                    mDevicePop.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.txtSpecifyBtn).setEnabled(true);
                        }
                    });
                    // The task cancels its own timer, so no further ticks run after this one.
                    timerWaitConnect.cancel();
                    timerWaitConnect = null;

                    // A found connection ends with retry at most 90, so retry > retryMax
                    // identifies only the timeout case.
                    if (retry > retryMax) {
                        Common.NSLog(">>>> NOT FOUND SS201GATT");
                    } else {
                        Common.NSLog(">>>> FOUND SS201GATT");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessOK();
                            }
                        });
                    }
                }
            }
        }, delayAfter, checkInterval);
    }

    /**
     * Shown on the UI thread after a successful connect; not cancelable, and OK only dismisses it.
     */
    private void showMessOK(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.findGattOK);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * AutoPowerOffをアラートで表示する処理
     */
    private void PoffAlartPopupView(){
        View view = LayoutInflater.from(this).inflate(R.layout.ss201_poff_popup, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setView(view);

        //checkbox
        final CheckBox showMessage = view.findViewById(R.id.show_message);
        showMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor = openappSwitchStore.edit();
                editor.putBoolean("NO_SHOW_POWER_OFF", b);
                editor.apply();
            }
        });

        //ok button
        builder.setPositiveButton("OK", null);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * デバイス接続ポップアップ
     */
    private void showConnectForSwitchPop(){
        View view = LayoutInflater.from(this).inflate(R.layout.ss201_device_popup, null);
        TextView txtMessSpeTop = view.findViewById(R.id.txtMessageSpecify);
        TextView txtMessSpeBottom = view.findViewById(R.id.txtRegc);
        //日本語の時は空白を追加する
        String language = Locale.getDefault().toString();
        // Locale.toString must equal "ja_JP" exactly; a plain "ja" or another region takes the
        // else branch with no padding.
        if (language.equals("ja_JP")){
            txtMessSpeTop.setText(getResources().getString(R.string.connect_change, "  "));
            txtMessSpeBottom.setText(getResources().getString(R.string.recog, "  "));
            ((ConstraintLayout.LayoutParams) txtMessSpeTop.getLayoutParams()).setMarginStart(Common.convertDPToPX(4));
            ((ConstraintLayout.LayoutParams) txtMessSpeBottom.getLayoutParams()).setMarginStart(Common.convertDPToPX(4));
        }else {//他言語の時は空白を追加しない
            txtMessSpeTop.setText(getResources().getString(R.string.connect_change, ""));
            txtMessSpeBottom.setText(getResources().getString(R.string.recog, ""));
        }
        final int minSize = 1;
        final int maxSize = 26;
        final int stepSize = 1;

        TextViewCompat.setAutoSizeTextTypeWithDefaults(txtMessSpeTop, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(txtMessSpeTop, minSize, maxSize, stepSize, TypedValue.COMPLEX_UNIT_SP);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(txtMessSpeBottom, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(txtMessSpeBottom, minSize, maxSize, stepSize, TypedValue.COMPLEX_UNIT_SP);

        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                float topTextSize = txtMessSpeTop.getTextSize();
                float bottomTextSize = txtMessSpeBottom.getTextSize();
                if (topTextSize > bottomTextSize) {
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(txtMessSpeTop, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                    txtMessSpeTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomTextSize);
                }
                else {
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(txtMessSpeBottom, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                    txtMessSpeBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, topTextSize);
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setView(view);
        mDevicePop = builder.create();
        mDevicePop.show();
    }

    /**
     * Only user moves send during dragging; onStopTrackingTouch sends the final progress again on
     * release, so the last value always goes out.
     */
    private final SeekBar.OnSeekBarChangeListener mOnSeekBarBarbrtigh = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {//ユーザー操作であるかを判定
                Common.NSLog("OnChange: " + progress);
                bleData.BLEDATA_SETTING_BRIGHTNESS = (byte)progress;
                onChangingBrightnessVal = bleData.BLEDATA_SETTING_BRIGHTNESS;

                Common.performSendSliderRealtime(ss201Setting.this,Common.SliderMode.BRIGHTNESS);
                // The timestamp makes the receiver ignore device echoes of this change for 300 ms.
                seekBar.setTag(Long.valueOf(System.currentTimeMillis()));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            bleData.BLEDATA_SETTING_BRIGHTNESS = (byte)seekBar.getProgress();
            onChangingBrightnessVal = bleData.BLEDATA_SETTING_BRIGHTNESS;
            Common.performSendSliderRealtime(ss201Setting.this,Common.SliderMode.BRIGHTNESS);
            seekBar.setTag(Long.valueOf(System.currentTimeMillis()));
        }
    };

    /**
     * Same pattern as the brightness listener, applied to bass.
     */
    private final SeekBar.OnSeekBarChangeListener mOnSeekBarBass = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {//ユーザー操作であるかを判定
                bleData.BLEDATA_SETTING_BASS = (byte)progress;
                onChangingBasssVal = bleData.BLEDATA_SETTING_BASS;
                Common.performSendSliderRealtime(ss201Setting.this,Common.SliderMode.BASS);
                seekBar.setTag(Long.valueOf(System.currentTimeMillis()));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            bleData.BLEDATA_SETTING_BASS = (byte)seekBar.getProgress();
            onChangingBasssVal = bleData.BLEDATA_SETTING_BASS;
            Common.performSendSliderRealtime(ss201Setting.this,Common.SliderMode.BASS);
            seekBar.setTag(Long.valueOf(System.currentTimeMillis()));
        }
    };

    /**
     * Same pattern, but progress is an index into poffTime, so the slider's range must stay within
     * 0..4 or the lookup throws.
     */
    private final SeekBar.OnSeekBarChangeListener mOnSeekBarPoff = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {//ユーザー操作であるかを判定
                bleData.BLEDATA_SETTING_AUTO_POWER_OFF = (byte) poffTime[progress];
                onChangingPowersVal = bleData.BLEDATA_SETTING_AUTO_POWER_OFF;
                Common.performSendSliderRealtime(ss201Setting.this,Common.SliderMode.POWEROFF);
                seekBar.setTag(Long.valueOf(System.currentTimeMillis()));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            bleData.BLEDATA_SETTING_AUTO_POWER_OFF = (byte) poffTime[seekBar.getProgress()];
            onChangingPowersVal = bleData.BLEDATA_SETTING_AUTO_POWER_OFF;
            Common.performSendSliderRealtime(ss201Setting.this,Common.SliderMode.POWEROFF);
            seekBar.setTag(Long.valueOf(System.currentTimeMillis()));

            // The popup appears only when moving from index 0 (off) to a nonzero value and the
            // user has not chosen to hide it; for example 0 → index 1 (value 15) shows it.
            if(currentAutoPowerOff == 0 && bleData.BLEDATA_SETTING_AUTO_POWER_OFF != 0){
                if(openappSwitchStore.getBoolean("NO_SHOW_POWER_OFF", false)){
                    return;
                }
                PoffAlartPopupView();
            }
            // Stores the index, matching what setAutoPowerOff stores.
            currentAutoPowerOff = (byte) seekBar.getProgress();
        }
    };

    /**
     * BroadcastReceiver
     */
    private BroadcastReceiver settingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Device updates within 300 ms of the slider's last user change are ignored so the
            // thumb does not jump back while dragging.
            long threshold = 300;           // ミリ秒
            if(action == null){
                return;
            }
            switch (action)
            {
                // Disconnect notices are received but cause no change here.
                case "com.SS201.SETTING.DID_DISCONNECT": // 切断通知
                    break;
                case "com.SS201.SETTING.BASS_CHANGED":
                    if (sliderBass == null) {
                        return;
                    }
                    Object objBass = sliderBass.getTag();

                    // A missing tag counts as exactly the threshold so the update applies; a tag
                    // set 120 ms ago gives 120 < 300 and the device value is ignored.
                    long diffBass = objBass == null ? threshold : Math.abs(System.currentTimeMillis() - ((Long) objBass).longValue());

                    if (diffBass>=threshold){
                        sliderBass.setProgress(bleData.BLEDATA_SETTING_BASS);
                    }
                    break;
                case "com.SS201.SETTING.DIM_CHANGED":
                    if (sliderBrightness==null){
                        return;
                    }

                    Object objBrightness = sliderBrightness.getTag();

                    // Unlike the other cases, a missing tag yields 80, which is below the
                    // threshold, so brightness is then not updated.
                    long diffDim = objBrightness==null?80:Math.abs(System.currentTimeMillis() - ((Long) objBrightness).longValue());

                    if (diffDim>=threshold){
                        Common.NSLog("start: " + objBrightness + ", end: " + System.currentTimeMillis());
                        sliderBrightness.setProgress(bleData.BLEDATA_SETTING_BRIGHTNESS);
                    }
                    break;
                case "com.SS201.SETTING.AUTOPOWER_CHANGED":
                    Object objPower = sliderAutoPower.getTag();
                    long diffPower = objPower==null?threshold:Math.abs(System.currentTimeMillis() - ((Long) objPower).longValue());

                    if (diffPower >= threshold) {
                        // Reuses the onCreate mapping from stored value to slider index, which
                        // also refreshes currentAutoPowerOff.
                        setAutoPowerOff();
                    }
                    break;
                default:
            }
        }
    };

    @Override
    public void perform(Common.SliderMode mode) {
        switch (mode) {
            case BRIGHTNESS:
                bleData.BLEDATA_SETTING_BRIGHTNESS = onChangingBrightnessVal;
                bleData.sendBrightness();
                break;
            case BASS:
                bleData.BLEDATA_SETTING_BASS = onChangingBasssVal;
                bleData.sendBass();
                break;
            case POWEROFF:
                bleData.BLEDATA_SETTING_AUTO_POWER_OFF = onChangingPowersVal;
                bleData.sendAutoPowerOff();
                break;
            default:
        }
    }

}
