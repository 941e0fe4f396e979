/*
 * Decides where the app goes at launch and, when startup sync is switched on, connects to the
 * chosen BLE device first. onCreate reads the stored connection target and the per-device
 * "ON"/"OFF" switch. If there is no target or the switch is off, splashHandler runs after a delay
 * and opens a screen. Otherwise the shared SS201_BLE or SS501_BLE singleton gets this activity as
 * delegate, and performConnectBLE works through permission, location and Bluetooth checks before
 * connecting. The delegate callbacks then open the device screen with a success or failure launch
 * state. Every exit path writes START_UP and finishes the activity.
 */
package com.activity;

import android.Manifest.permission;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.Common;
import com.bluetooth.BLEService;
import com.bluetooth.SS201_BLE;
import com.bluetooth.SS501_BLE;
import com.google.android.gms.location.LocationSettingsStates;

import java.util.Timer;
import java.util.TimerTask;

import ss201.ss201Activity;

import ss501.ss501Activity;

public class SplashActivity extends Activity implements SS201_BLE.SS201_BLEDelegate, SS501_BLE.SS501_BLEDelegate {

    /**
     * Set true only just before connect is called; it decides whether the requestBTOn callbacks
     * may raise the enable dialog, and a connect failure clears it.
     */
    boolean isExplicitConnect = false;
    /**
     * Set by both connectFailed callbacks; once true, performConnectBLE returns at once, so later
     * permission or dialog results cannot start a second connect.
     */
    boolean isConnectionTimeout = false;
    /**
     * Holds the pending retry scheduled after the location settings dialog returns OK; any earlier
     * one is cancelled first, so at most one retry is pending.
     */
    Timer timerEnableLocation = null;

    /**
     * At most one of the two sequences is assigned in onCreate, matching the target, and only when
     * its switch is ON; the other stays null.
     */
    private SS201_BLE SS201_sequence;
    private SS501_BLE SS501_sequence;

    /**
     * Wall-clock milliseconds when connect was called, used by the didConnected callbacks to keep
     * the splash up for about 3 seconds.
     */
    long startConnectTime;
    /**
     * Private "DataStore" preferences, opened in onCreate, holding the switch flags and the
     * START_UP flag written on exit.
     */
    private SharedPreferences syncdataStore;

    /**
     * Reads the default preferences, not "DataStore"; returns CONN_TARGET_NOT_SELECTED when the
     * key was never stored. splashHandler calls it again at navigation time.
     */
    public int LoadConnectTarget()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getInt("CONN_TARGET_KEY", SelectActivity.CONN_TARGET_NOT_SELECTED);
    }

    /**
     * Static, so it outlives this activity; requestBT sets it, and nothing in this class clears
     * it.
     */
    public static boolean isRequestingBTOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Publishes this activity through a shared static on Common.
        com.Common.activityOne = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        try{
            ProgressBar progressBar = findViewById(R.id.progressBarSync);
            progressBar.getIndeterminateDrawable().setColorFilter(
                    Color.WHITE, PorterDuff.Mode.MULTIPLY);
            com.Common.appScreen = Common.ScreenState.ScreenState_LAUCH;

            // ss501 Store
            syncdataStore = getSharedPreferences("DataStore", Context.MODE_PRIVATE);
            // The SS501 switch is copied into SelectActivity whatever the target is; only the
            // exact string "ON" counts, and a missing value reads as "OFF".
            String startUpSync = syncdataStore.getString("SwitchData", "OFF");
            SelectActivity.isSS501StartUpSync = (startUpSync != null && startUpSync.equals("ON"));

            //BT
            Intent intent = new Intent(getBaseContext(), BLEService.class);
            // The service starts before any connect; performConnectBLE waits for BLEService.shared
            // to appear rather than assuming it is ready.
            startService(intent);

            // 0: none, 1: SS201, otherwise SS501
            int connTarget = this.LoadConnectTarget();
            // With no target, splashHandler later falls through to its SelectActivity branch.
            if (connTarget == SelectActivity.CONN_TARGET_NOT_SELECTED) {
                showScreen();

            } else {
                // Only the SS201 value selects SS201; any other stored target is handled as SS501.
                com.Common.IS_SS201 = (connTarget == SelectActivity.CONN_TARGET_SS201);
                if (com.Common.IS_SS201) {
                    // for SS201
                    String switchData = syncdataStore.getString("SwitchDataSS201", "OFF");
                    boolean isOn = (switchData != null && switchData.equals("ON"));
                    if (isOn) {
                        progressBar.setVisibility(View.VISIBLE);

                        // Delegate and activity are set on the shared singleton here; every exit
                        // path clears both before opening the next screen.
                        SS201_sequence = SS201_BLE.shared();
                        SS201_sequence.delegate = this;
                        SS201_sequence.setActivity(this);

                        // Starts the chain permission, then location, then Bluetooth, then
                        // connect; each step either continues or waits for a callback.
                        requestLocationPermission();
                    } else {
                        showScreen();
                    }
                } else {
                    // for SS501
                    String switchData = syncdataStore.getString("SwitchData", "OFF");
                    boolean isOn = (switchData != null && switchData.equals("ON"));
                    if (isOn) {
                        progressBar.setVisibility(View.VISIBLE);

                        SS501_sequence = SS501_BLE.shared();
                        SS501_sequence.delegate = this;
                        SS501_sequence.setActivity(this);

                        requestLocationPermission();
                    } else {
                        showScreen();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean requestLocation() {
        // A true result stops performConnectBLE; the next attempt comes from onActivityResult when
        // the REQUEST_LOCATION_CODE result arrives.
        return Common.isNeedRequestLocation(this);
    }

    private boolean requestBT() {
        // Returns true after raising the system enable dialog so the caller stops. The result
        // comes back as REQUEST_CODE_ENABLE_BT, and the SS201 waiting flag is set even when the
        // target is SS501.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, Common.REQUEST_CODE_ENABLE_BT);
            SS201_BLE.shared().isWaitingBTOn = true;
            isRequestingBTOn = true;
            return true;
        }

        return false;
    }

    private void showScreen() {

        Handler handler = new Handler();
        // The Handler is created on the main thread, so splashHandler runs on the UI thread.
        handler.postDelayed(new splashHandler(), 3000);// 3秒后跳转
    }

    /** SS201 **/
    @Override
    public void SS201_didConnected(boolean isSuccess) {
        try{
            // The delegate is cleared first so that no further callbacks reach this activity while
            // it is leaving.
            SS201_sequence.delegate = null;

            // Example: connected 1200 ms after connect started gives 3000 - 1200 = 1800 ms more
            // wait; after 3500 ms the deviation is -500, and the screen opens at once.
            long deviation = 3000 - Math.abs(System.currentTimeMillis() - startConnectTime);
            if (deviation > 0) {
                com.Common.NSLog("sleep " + deviation);
                // The delayed open runs on the Timer's own thread, not the UI thread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        OpenSS201MainScreen();
                    }
                }, deviation);
            } else {
                OpenSS201MainScreen();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void OpenSS201MainScreen() {

        // Detaches the singleton from this activity before handing over to the main screen.
        SS201_BLE.shared().delegate = null;
        SS201_BLE.shared().setActivity(null);

        // specify main activity
        Intent intent = new Intent(getApplication(), ss201Activity.class);
        intent.putExtra("launchState", com.Common.LauchScreenConnectState.LauchScreenConnectSuccess);
        // Only the SS201 screen is told to keep connecting in the background.
        intent.putExtra("performBgConnect", true);

        SharedPreferences.Editor editor = syncdataStore.edit();
        // START_UP is written as true on every way out of the splash.
        editor.putBoolean("START_UP", true);
        editor.apply();

        // open main activity
        startActivity(intent);

        // kill current activity
        finish();
    }

    private void OpenSS501MainScreen() {

        SS501_BLE.shared().delegate = null;
        SS501_BLE.shared().setActivity(null);

        // specify main activity
        Intent intent = new Intent(getApplication(), ss501Activity.class);
        intent.putExtra("launchState", com.Common.LauchScreenConnectState.LauchScreenConnectSuccess);

        SharedPreferences.Editor editor = syncdataStore.edit();
        editor.putBoolean("START_UP", true);
        editor.apply();

        // open main activity
        startActivity(intent);

        // kill current activity
        finish();
    }

    @Override
    public boolean SS201_requestBTOn() {
        try{
            if (isExplicitConnect) {
                SS201_BLE.shared().isWaitingBTOn = true;
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, Common.REQUEST_CODE_ENABLE_BT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isExplicitConnect;
    }

    @Override
    public void SS201_BLEReceiveCmd(int cmd) {

    }

    @Override
    public void SS201_didDisconnected() {

    }

    @Override
    public void SS201_BTFuncDisable() {

    }

    @Override
    public void SS201_connectFailed() {
        try{
            // Marking the timeout blocks any later performConnectBLE, for example one triggered by
            // a late dialog result.
            SS201_sequence.delegate = null;

            isConnectionTimeout = true;

            // Open main activity in order to start sync without SS201
            isExplicitConnect = false;
            OpenFailMainScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from callbacks and from Timer threads; chooses the screen by IS_SS201 and passes the
     * failure launch state.
     */
    private void OpenFailMainScreen(){
        if (com.Common.IS_SS201) {
            SS201_BLE.shared().delegate = null;
            SS201_BLE.shared().setActivity(null);

            // specify main activity
            Intent intent = new Intent(getApplication(), ss201Activity.class);
            intent.putExtra("launchState", com.Common.LauchScreenConnectState.LauchScreenConnectFailured);
            intent.putExtra("performBgConnect", true);

            SharedPreferences.Editor editor = syncdataStore.edit();
            editor.putBoolean("START_UP", true);
            editor.apply();

            // open main activity
            startActivity(intent);

            // kill current activity
            finish();
        } else {
            SS501_BLE.shared().delegate = null;
            SS501_BLE.shared().setActivity(null);

            // specify main activity
            Intent intent = new Intent(getApplication(), ss501Activity.class);
            intent.putExtra("launchState", com.Common.LauchScreenConnectState.LauchScreenConnectFailured);

            SharedPreferences.Editor editor = syncdataStore.edit();
            editor.putBoolean("START_UP", true);
            editor.apply();

            // open main activity
            startActivity(intent);

            // kill current activity
            finish();
        }
    }

    @Override
    public void SS201_sendDone() {

    }

    @Override
    public void SS201_performCleanData() {

    }

    /**
     * Before Android M the permission cannot be requested at runtime, so the connect goes ahead
     * even when it is not granted.
     */
    public void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[] { permission.ACCESS_COARSE_LOCATION }, Common.REQUEST_CODE_ACCESS_COARSE_LOCATION);
            } else {
                performConnectBLE();
            }
        } else {
            performConnectBLE();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case Common.REQUEST_CODE_ACCESS_COARSE_LOCATION: {
                // An empty grantResults array is handled like a denial: after 3 seconds the
                // failure screen opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performConnectBLE();
                } else {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            OpenFailMainScreen();
                        }
                    }, 3000);
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        try{
            // This is the result of the location settings dialog raised during performConnectBLE.
            if (requestCode == Common.REQUEST_LOCATION_CODE) {
                // The parsed states are not kept; only resultCode decides what happens next.
                LocationSettingsStates.fromIntent(data);
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (timerEnableLocation != null) {
                            timerEnableLocation.cancel();
                            timerEnableLocation = null;
                        }

                        timerEnableLocation = new Timer();
                        // After 500 ms, on the UI thread, the retry is skipped if a connect or
                        // scan is already running, so a second connect is not started.
                        timerEnableLocation.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (com.Common.IS_SS201) {
                                            if (SS201_BLE.shared().getConnectState() == com.Common.BLEConnectState.Connecting) {
                                                return;
                                            }
                                        } else {
                                            if (SS501_BLE.shared().isScanningForBLE) {
                                                return;
                                            }
                                        }

                                        performConnectBLE();
                                    }
                                });
                            }
                        }, 500);
                        break;

                    // The user refused location, so any scan is stopped and the failure screen
                    // opens 3 seconds later.
                    case Activity.RESULT_CANCELED:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (com.Common.IS_SS201) {
                                    SS201_sequence.stopScan(true);
                                } else {
                                    SS501_sequence.stopScan();
                                }

                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        OpenFailMainScreen();
                                    }
                                }, 3000);
                            }
                        });
                        break;

                    default:
                        break;
                }

                return;
            }

            // The SS201 waiting flag, which requestBT sets for either target, is cleared whatever
            // the user chose.
            if (requestCode == Common.REQUEST_CODE_ENABLE_BT) {
                // The flag is cleared before the result code is checked, so it is reset whether
                // the user accepted or refused.
                SS201_BLE.shared().isWaitingBTOn = false;
            }

            // Every other request code, and a refused Bluetooth dialog, reaches the else branch:
            // the scan stops and the failure screen follows.
            if( requestCode == Common.REQUEST_CODE_ENABLE_BT && resultCode == Activity.RESULT_OK ) {
                com.Common.NSLog("REQUEST_CODE_ENABLE_BT");
                if (com.Common.IS_SS201) {
                    // An attempt already in progress is left alone rather than restarted.
                    if (SS201_BLE.shared().getConnectState() == com.Common.BLEConnectState.Connecting) {
                        return;
                    }
                } else {
                    if (SS501_BLE.shared().isScanningForBLE) {
                        return;
                    }
                }

                performConnectBLE();
            } else {
                if (com.Common.IS_SS201) {
                    SS201_sequence.stopScan(true);
                } else {
                    SS501_sequence.stopScan();
                }

                new Timer().schedule(new TimerTask(){
                    @Override
                    public void run() {
                        OpenFailMainScreen();
                    }
                }, 3000);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void performConnectBLE() {
        // The checks run in a fixed order: failed already, then location, then Bluetooth. Each
        // guard that raises a request stops here and resumes later from onActivityResult.
        if (isConnectionTimeout) {
            return;
        }

        if (requestLocation()) {
            return;
        }

        if (requestBT()) {
            return;
        }

        // wait until the BLE service is up, then connect
        final Timer poll = new Timer();
        // Checks every 100 ms, starting after 100 ms, until the service singleton exists; then it
        // cancels itself and connects from the timer thread.
        poll.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (BLEService.shared != null) {
                    poll.cancel();

                    com.Common.NSLog("performConnectBLE");

                    // This is set before connect so that a requestBTOn callback made during the
                    // connect may show the enable dialog.
                    isExplicitConnect = true;
                    startConnectTime = System.currentTimeMillis();
                    if (com.Common.IS_SS201) {
                        SS201_sequence.connect(Common.LAUCH_SCREEN_CONNECT_TIMEOUT);
                    } else {
                        SS501_sequence.connect(Common.LAUCH_SCREEN_CONNECT_TIMEOUT);
                    }
                }
            }
        }, 100, 100);
    }

    /** SS501 **/
    @Override
    public void SS501_didConnected(boolean isSuccess) {
        try{
            SS501_sequence.delegate = null;

            // Same 3-second padding as SS201: for example, 700 ms elapsed gives a 2300 ms wait.
            long deviation = 3000 - Math.abs(System.currentTimeMillis() - startConnectTime);
            if (deviation > 0) {
                com.Common.NSLog("sleep " + deviation);
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        OpenSS501MainScreen();
                    }
                }, deviation);
            } else {
                OpenSS501MainScreen();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void SS501_didDisconnected() {

    }

    @Override
    public boolean SS501_requestBTOn() {
        try{
            // Unlike the SS201 callback, this one does not set isWaitingBTOn; onActivityResult
            // clears that flag either way.
            if (isExplicitConnect) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, Common.REQUEST_CODE_ENABLE_BT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isExplicitConnect;
    }

    @Override
    public void SS501_connectFailed() {
        try{
            SS501_sequence.delegate = null;

            isConnectionTimeout = true;

            isExplicitConnect = false;
            // For SS501 the sequence is stopped, disconnected and its scan cancelled before
            // leaving; the SS201 failure path does none of this.
            SS501_sequence.stopScan();
            SS501_sequence.disconnect();
            SS501_sequence.cancelScan();
            OpenFailMainScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void SS501_BLEReceiveCmd(int cmd) {

    }

    @Override
    public void SS501_receiveData(byte[] bytes, int bytesCount) {

    }

    @Override
    public void SS501_sendDone() {

    }

    /**
     * Runs after the splash delay and reads the target again. SS201 also gets performBgConnect;
     * any value other than SS201 or SS501 opens SelectActivity.
     */
    class splashHandler implements Runnable{
        @Override
        public void run() {

            Intent intent;
            int connTarget = LoadConnectTarget();
            if (SelectActivity.CONN_TARGET_SS201 == connTarget)
            {
                intent = new Intent(getApplication(), ss201Activity.class);
                intent.putExtra("launchState", com.Common.LauchScreenConnectState.LauchScreenConnectNone);
                intent.putExtra("performBgConnect", true);
            }
            else if (SelectActivity.CONN_TARGET_SS501 == connTarget)
            {
                intent = new Intent(getApplication(), ss501Activity.class);
                intent.putExtra("launchState", com.Common.LauchScreenConnectState.LauchScreenConnectNone);
            }
            else
            {
                // specify main activity
                intent = new Intent(getApplication(), SelectActivity.class);
            }

            // START_UP is written just before navigation, as on the connect paths.
            SharedPreferences.Editor editor = syncdataStore.edit();
            editor.putBoolean("START_UP", true);
            editor.apply();

            // open main activity
            startActivity(intent);

            // kill current activity
            finish();
        }

    }
}
