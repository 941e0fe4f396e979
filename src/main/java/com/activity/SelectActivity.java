/*
 * A launch screen where the user picks one of two BLE device kinds. It runs a chain of checks
 * (location permission, location settings, Bluetooth enabled), then after a delay starts a connect
 * on the matching shared BLE sequence object. The outcome, passed back through delegate callbacks,
 * opens that device's top activity, which gets the result as an extra. Common.IS_SS201 is set on
 * each button tap and decides which sequence, spinner and stop call every later step uses. Each
 * path ends in showSS201Top or showSS501Top, which save the target, set a START_UP flag and finish
 * this screen.
 */
package com.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.Common;
import com.bluetooth.SS201_BLE;
import com.bluetooth.SS501_BLE;

import java.util.Timer;
import java.util.TimerTask;

import ss201.ss201Activity;

import ss501.ss501Activity;

public class SelectActivity extends Activity implements SS201_BLE.SS201_BLEDelegate, SS501_BLE.SS501_BLEDelegate {

    /**
     * Key in the default preferences under which SaveConnectTarget stores one of the three
     * CONN_TARGET values below.
     */
    public static final String CONN_TARGET_KEY = "CONN_TARGET_KEY";

    public static final int CONN_TARGET_NOT_SELECTED = 0;
    public static final int CONN_TARGET_SS201 = 1;
    public static final int CONN_TARGET_SS501 = 2;

    /**
     * Holds the pending delayed connect from performConnectBLE for either device kind; it is
     * cancelled and replaced on each call so only one connect is ever scheduled from here.
     */
    Timer startScanSS201Timer = null;
    /**
     * Schedules the 500 ms recheck after the location settings screen returns OK; an older pending
     * recheck is cancelled first.
     */
    Timer timerEnableLocation = null;
    /**
     * Sent as the "performBgConnect" extra to the SS201 screen; set true only by
     * SS201_connectFailed and false by the cancel paths.
     */
    boolean performBgConnectInSS201Activity = false;
    /**
     * Set true when the delayed connect fires; the requestBTOn callbacks open the Bluetooth dialog
     * and return true only while it is set.
     */
    boolean isExplicitConnect = false;

    /**
     * Creation time, used so the first connect starts no sooner than 3 seconds after this screen
     * was created.
     */
    long createdScreenTime;

    SS201_BLE SS201_sequence;
    SS501_BLE SS501_sequence;
    private SharedPreferences syncdataStore;

    /**
     * Sent as the "launchState" extra; stays None unless a didConnected callback reports true.
     */
    Common.LauchScreenConnectState lauchScreenConnectState;

    /**
     * Read in selectSS501; when false, the SS501 screen opens with no permission or scan steps. It
     * is unboxed there, so it must hold a value before that tap.
     */
    public static Boolean isSS501StartUpSync = null;

    /**
     * Writes to the default preferences file, not the "DataStore" file used for START_UP; apply
     * stores asynchronously.
     */
    public void SaveConnectTarget(int target) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(CONN_TARGET_KEY, target);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records globally which screen is in front.
        Common.appScreen = Common.ScreenState.ScreenState_SELECT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select);

        try {

            // Publishes this instance globally and opens the private "DataStore" file that the
            // show methods write START_UP into.
            Common.activityOne = this;
            syncdataStore = getSharedPreferences("DataStore", Context.MODE_PRIVATE);

            Common.isSwitchDevice = false;
            // Clears the saved target each time the screen is created, so a target is stored again
            // only when a top screen opens.
            SaveConnectTarget(CONN_TARGET_NOT_SELECTED);
            createdScreenTime = System.currentTimeMillis();
            ProgressBar progressBar = findViewById(R.id.progressbar);
            // Tints both spinners white; enableButtons shows or hides them.
            progressBar.getIndeterminateDrawable().setColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);

            progressBar = findViewById(R.id.progressbarSS501);
            progressBar.getIndeterminateDrawable().setColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);

            lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectNone;

            // Registers this screen as delegate of both shared sequences so their connect outcomes
            // come back here; showSS201Top later clears the SS201 delegate.
            SS201_sequence = SS201_BLE.shared();
            SS201_sequence.delegate = this;

            SS501_sequence = SS501_BLE.shared();
            SS501_sequence.delegate = this;
        } catch (Exception e) {
            // Setup failures are only logged, and the activity stays up with whatever was set
            // before the failure.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void showSS501Top() {
        SaveConnectTarget(CONN_TARGET_SS501);
        Intent intent = new Intent(getApplication(), ss501Activity.class);
        intent.putExtra("launchState", lauchScreenConnectState);

        SharedPreferences.Editor databaseEditor = syncdataStore.edit();
        databaseEditor.putBoolean("START_UP", true);
        databaseEditor.apply();

        startActivity(intent);
        // Finishing removes this screen from the back stack once the SS501 screen is launched.
        finish();
     }

    public void selectSS501(View view) {
        try {
            Common.IS_SS201 = false;
            View progressView = findViewById(R.id.progressbarSS501);
            // A visible spinner means a connect is pending; tapping again re-enables the buttons
            // and opens the SS501 screen without waiting for the result.
            if(progressView.getVisibility() == View.VISIBLE) {
                enableButtons(true);
                performBgConnectInSS201Activity = false;
                showSS501Top();
            }
            else {
                // The connect chain is skipped when startup sync is off or the sequence reports it
                // already synced on startup; for example, a false flag opens the SS501 screen
                // straight away.
                if(!isSS501StartUpSync || SS501_BLE.shared().isDidPerformSyncedOnStartup() == true) {
                    //bypass request location, bt or scan on top startup on SS501
                    showSS501Top();
                    return;
                }

                // Gives the sequence this activity, disables both buttons and shows the SS501
                // spinner before the permission chain starts.
                SS501_sequence.setActivity(this);
                enableButtons(false);
                requestLocationPermission();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void selectSS201(View view) {
        try {
            Common.IS_SS201 = true;
            View progressView = findViewById(R.id.progressbar);
            // With the SS201 spinner showing, the tap acts as cancel: it stops the scan, opens the
            // SS201 screen and drops any pending delayed connect.
            if(progressView.getVisibility() == View.VISIBLE) {
                pushSyncSS201Cancel(view);
                if (startScanSS201Timer != null) {
                    startScanSS201Timer.cancel();
                    startScanSS201Timer = null;
                }
            }
            else {
                SS201_sequence.setActivity(this);
                enableButtons(false);
                requestLocationPermission();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSS201Top() {
        SaveConnectTarget(CONN_TARGET_SS201);
        // clear select delegate when app go to SS201 top
        SS201_BLE.shared().delegate = null;
        Intent intent = new Intent(getApplication(), ss201Activity.class);
        intent.putExtra("launchState", lauchScreenConnectState);
        // Tells the SS201 screen whether to keep trying to connect in the background; this is true
        // only after a failed connect.
        intent.putExtra("performBgConnect", performBgConnectInSS201Activity);

        SharedPreferences.Editor databaseEditor = syncdataStore.edit();
        databaseEditor.putBoolean("START_UP", true);
        databaseEditor.apply();

        startActivity(intent);
        // Detaches this activity from the SS201 sequence after the next screen has been started.
        SS201_sequence.setActivity(null);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Common.REQUEST_LOCATION_CODE: { //request enable location settings
                switch (resultCode) {
                    case RESULT_OK: {
                        //enable location service and wait 500ms before next check
                        try {
                            if(timerEnableLocation != null) {
                                timerEnableLocation.cancel();
                                timerEnableLocation = null;
                            }
                            // The task runs on the Timer thread. A disabled SS201 button means an
                            // attempt is still pending, because enableButtons disables both
                            // buttons. In that case performConnectBLE reruns on the UI thread and
                            // checks location again.
                            timerEnableLocation = new Timer();
                            timerEnableLocation.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if(findViewById(R.id.SS201).isEnabled() == false) { //still connecting (get false, for scanning)
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                performConnectBLE();
                                            }
                                        });
                                    }
                                }
                            }, 500);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    // The user declined location: the chosen sequence stops scanning and the
                    // buttons come back, ending the attempt.
                    case RESULT_CANCELED: {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(Common.IS_SS201) {
                                        SS201_sequence.stopScan(true);
                                    }
                                    else {
                                        SS501_sequence.stopScan();
                                    }
                                    enableButtons(true);
                                }
                            });
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case Common.REQUEST_CODE_ENABLE_BT: { //request enable bluetooth
                try {
                    if (resultCode == RESULT_OK) {
                        //enable bluetooth and start sync
                        performConnectBLE();
                    } else {
                        if (Common.IS_SS201) {
                            SS201_sequence.stopScan(true);
                        } else {
                            SS501_sequence.stopScan();
                        }
                        enableButtons(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change restarts the app through Common.doRestart instead of updating
        // this screen in place.
        Common.NSLog("localed changed in select activity");
        Common.doRestart(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == Common.REQUEST_CODE_ACCESS_COARSE_LOCATION) {
            // An empty result array, as when the request is interrupted, is treated like a denial,
            // and only the buttons are restored.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                performConnectBLE();
            }
            else {
                enableButtons(true);
            }
        }
    }

    /**
     * Returns true when it has launched the enable-Bluetooth dialog; the answer arrives in
     * onActivityResult with REQUEST_CODE_ENABLE_BT.
     */
    private boolean requestBT() {
        BluetoothManager manager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = manager.getAdapter();

        if (mBluetoothAdapter.isEnabled() == false) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, Common.REQUEST_CODE_ENABLE_BT);
            return true;
        }
        return false;
    }

    private boolean requestLocation() {
        // A true result makes performConnectBLE stop without connecting.
        return Common.isNeedRequestLocation(this);
    }

    /**
     * Each check that raises a system prompt returns early, and the chain is resumed from that
     * prompt's result callback.
     */
    private void performConnectBLE() {
        if(requestLocation() == true) {
            return;
        }
        else if(requestBT() == true) {
            return;
        }
        else {
            // Example: dt = 1200 gives waitTime 3000 - 1200 = 1800 ms, while dt = 5000 keeps the
            // 200 ms default. Taking abs keeps dt non-negative if the clock moved backwards.
            long dt = Math.abs(System.currentTimeMillis() - createdScreenTime);
            long waitTime = 200;
            if(dt < 3000) {
                waitTime = 3000 - dt;
            }
            if (startScanSS201Timer != null) {
                startScanSS201Timer.cancel();
                startScanSS201Timer = null;
            }
            startScanSS201Timer = new Timer();
            startScanSS201Timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread, so connect is called off the UI thread.
                    isExplicitConnect = true;
                    if (Common.IS_SS201) {
                        SS201_sequence.connect(Common.SS201_CONNECT_TIMEOUT);
                    } else {
                        SS501_sequence.connect(Common.SS501_CONNECT_TIMEOUT);
                    }
                }
            }, waitTime);
        }
    }

    public void requestLocationPermission() {
        // Before Android M the permission is granted at install, so that branch goes straight to
        // connecting. On M and later the chain continues in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, Common.REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }
            else {
                performConnectBLE();
            }
        }
        else {
            performConnectBLE();
        }
    }

    private void enableButtons(boolean enable) {
        // relative disable button and show view loading
        findViewById(R.id.SS501).setEnabled(enable);
        findViewById(R.id.SS201).setEnabled(enable);
        // Only the chosen device's spinner changes, so Common.IS_SS201 must be set before this is
        // called.
        if(Common.IS_SS201) {
            findViewById(R.id.progressbar).setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        }
        else {
            findViewById(R.id.progressbarSS501).setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void SS201_performCleanData() {

    }

    @Override
    public void SS201_didConnected(boolean connected) {
        try {
            // Success and failure both open the SS201 screen; the flag only decides the launch
            // state it receives.
            if(connected) {
                lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectSuccess;
            }
            else {
                lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectNone;
            }
            showSS201Top();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void SS201_connectFailed() {
        try {
            // After a failed connect, the SS201 screen is asked to keep trying in the background.
            performBgConnectInSS201Activity = true;
            lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectNone;
            showSS201Top();
            isExplicitConnect = false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean SS201_requestBTOn() {
        // If Bluetooth is off during a connect, the dialog opens only when this screen started
        // that connect. The return value tells the sequence whether a prompt was shown.
        if(isExplicitConnect) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, Common.REQUEST_CODE_ENABLE_BT);
        }
        return isExplicitConnect;
    }

    @Override
    public void SS201_BLEReceiveCmd(int cmd) {

    }

    @Override
    public void SS201_BTFuncDisable() {

    }

    @Override
    public void SS201_didDisconnected() {

    }

    @Override
    public void SS201_sendDone() {

    }

    public void pushSyncSS201Cancel(View view) {
        try {
            // Cancel path: stopScan(false), then the SS201 screen opens with no background
            // connect.
            SS201_sequence.stopScan(false);
            enableButtons(true);
            performBgConnectInSS201Activity = false;
            showSS201Top();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void SS501_didConnected(boolean connected) {
        try {
            // Mirrors SS201_didConnected: either outcome opens the SS501 screen, and connected
            // only sets the launch state.
            if(connected) {
                lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectSuccess;
            }
            else {
                lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectNone;
            }

            showSS501Top();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void SS501_didDisconnected() {

    }

    @Override
    public void SS501_BLEReceiveCmd(int cmd) {

    }

    @Override
    public boolean SS501_requestBTOn() {
        try {
            // Same rule as SS201_requestBTOn; a failure to start the dialog is logged and the flag
            // is still returned.
            if(isExplicitConnect) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, Common.REQUEST_CODE_ENABLE_BT);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return isExplicitConnect;
    }

    @Override
    public void SS501_connectFailed() {
        try {
            // Failure opens the SS501 screen with state None; no background connect flag is sent
            // to that screen.
            lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectNone;
            showSS501Top();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pushSyncSS501Cancel(View view) {
        try {
            // Cancel for SS501 stops the scan, disconnects and cancels the scan before restoring
            // the buttons and opening the SS501 screen.
            SS501_sequence.stopScan();

            SS501_sequence.disconnect();
            SS501_sequence.cancelScan();
            enableButtons(true);
            performBgConnectInSS201Activity = false;
            showSS501Top();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void SS501_receiveData(byte[] buf, int len) {

    }

    @Override
    public void SS501_sendDone() {

    }
}
