/*
 * Runs the connection to an SS201 device over the shared BLEManager with a state machine of
 * ConnectNone, Connecting, Connected and Connect_Retry. connect() dispatches on the current state,
 * and the manager's callbacks move the state and report to the delegate. A java.util.Timer
 * failsafe, armed with the last timeout, reports connectFailed unless a connect or ping success
 * removes it first. After a connect, the clock is pushed when the startup-sync preference is ON
 * and no clock was sent yet. The packet is sent on a Handler at the start of the next whole
 * second.
 */
package com.bluetooth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;

import com.Common;
import com.requestLocationResult;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class SS201_BLE implements BLEManager.BleManagerCB {

    /**
     * Single instance built by shared(). Most methods go through self, so state lives on that one
     * object.
     */
    private static SS201_BLE self;
    private BLEManager bleManager;
    /**
     * Becomes true once a clock packet is sent. From then on, performAutoSync sends nothing.
     */
    private boolean didPerformSyncedOnStartup = false;
    /**
     * True when performConnectNoneMode found a live link and dropped it. BleDidDisconnected then
     * reconnects after one second instead of reporting the disconnect.
     */
    private boolean isForceDisconnectToReConnect = false;
    private Common.BLEConnectState connectState = Common.BLEConnectState.ConnectNone;
    /**
     * Stays null until setActivity loads the preference. performAutoSync unboxes it, so
     * setActivity must run before a connection completes.
     */
    private Boolean isStartUpSyncEnable = null;
    /**
     * Marks a connect started by BleBecomeDisable or by a device-offline disconnect. BleConnected
     * takes its retry path for this connect and clears the flag.
     */
    private boolean isRetryingFromDisconnect = false;
    /**
     * Failsafe delay in ms. It is set by connect() and Ping(), and reused when callbacks retry.
     */
    private int timeout;

    private final String TAG = "BLE";

    public SS201_BLEDelegate delegate;

    /**
     * The pending failsafe, or null. Access is synchronized on this instance because the timer
     * calls back from its own thread.
     */
    private Timer failSafeTimer = null;

    public boolean isWaitingBTOn = false;

    /**
     * Lazily creates the instance and binds it to the shared BLEManager on the first call only.
     */
    public static SS201_BLE shared() {
        if (self == null) {
            self = new SS201_BLE();
            self.bleManager = BLEManager.sharedBLE();
        }
        return self;
    }

    public SS201_BLE() {}

    /**
     * The SwitchDataSS201 preference is read only on the first call. Later changes to the stored
     * value are not picked up here.
     */
    public void setActivity(Activity activity) {
        self.bleManager.setActivityClass(activity);

        if (self.isStartUpSyncEnable == null) {
            SharedPreferences sp = activity.getSharedPreferences("DataStore", Activity.MODE_PRIVATE);
            String syncStr = sp.getString("SwitchDataSS201", "OFF");
            self.isStartUpSyncEnable = syncStr != null && syncStr.equals("ON");
        }
    }

    public boolean isDidPerformSyncedOnStartup() {
        return didPerformSyncedOnStartup;
    }

    public Common.BLEConnectState getConnectState() {
        return self.connectState;
    }

    public interface SS201_BLEDelegate {
        void SS201_didConnected(boolean isSyncedTime);
        void SS201_didDisconnected();
        boolean SS201_requestBTOn();
        void SS201_BLEReceiveCmd(int cmdIdx);
        void SS201_performCleanData();
        void SS201_sendDone();
        void SS201_BTFuncDisable();
        void SS201_connectFailed();
    }

    /**
     * Always clears the failsafe and drops to ConnectNone. The scan itself is stopped and
     * cancelled only when stopScan is true.
     */
    public void stopScan(boolean stopScan) {
        removeFailsafeTimer();
        if (stopScan) {
            bleManager.stopScan();
            bleManager.cancelScan();
        }
        changeStateTo(Common.BLEConnectState.ConnectNone);
    }

    /**
     * Returns true only if a timer was still pending. BleConnected uses this to tell whether a
     * connect beat the timeout.
     */
    public synchronized boolean removeFailsafeTimer() {
        if (failSafeTimer != null) {
            Common.NSLog("Stop Timer");
            failSafeTimer.cancel();
            failSafeTimer = null;
            return true;
        }
        return false;
    }

    /**
     * The state drops to ConnectNone before the manager disconnects. The disconnect callback
     * therefore sees ConnectNone unless a caller sets another state afterwards, as BlePingReply
     * does.
     */
    public void disconnect() {
        changeStateTo(Common.BLEConnectState.ConnectNone);
        self.bleManager.disconnect();
    }

    /**
     * Stores the timeout for startTimer, then acts on the state. Connected just reports,
     * Connecting rearms the failsafe, ConnectNone starts a fresh scan, and Connect_Retry rescans.
     */
    public void connect(int timeout) {
        self.timeout = timeout;
        switch (connectState) {
            case Connected: {
                self.performConnectedMode();
                break;
            }
            case Connecting: {
                self.performConnectingMode();
                break;
            }
            case ConnectNone: {
                self.performConnectNoneMode();
                break;
            }
            case Connect_Retry: {
                self.performConnectRetry();
                break;
            }
        }
    }

    /**
     * Both steps end in ConnectNone, with the scan stopped before the link is dropped.
     */
    public void resetState() {
        self.stopScan(true);
        self.disconnect();
    }

    public void sendClock() {
        sendClock(false);
    }

    /**
     * Sends only when isStartUpSync is false. sendClock() and performAutoSync both pass false.
     */
    public void sendClock(boolean isStartUpSync) {
        if (!isStartUpSync) {
            sendClockData();
        }
    }

    /**
     * When not connected, this restarts from ConnectNone with SS201_CONNECT_TIMEOUT instead of
     * pinging. When connected, it arms a failsafe and pings, and BlePingReply then clears the
     * timer or forces a retry.
     */
    public void Ping() {
        if (connectState != Common.BLEConnectState.Connected) {
            Common.NSLog("GO Connect");
            changeStateTo(Common.BLEConnectState.ConnectNone);
            connect(Common.SS201_CONNECT_TIMEOUT);
            if (connectState == Common.BLEConnectState.Connect_Retry) {
                if (!bleManager.isBLEEnabled()) {
                    // 回報 要求 BT ON
                    self.delegate.SS201_requestBTOn();
                }
            }
            return;
        }
        Common.NSLog("start PING");
        // This 30000 ms also stays as the timeout for later retries until connect() sets a new
        // one.
        self.timeout = 30000;
        removeFailsafeTimer();
        startTimer();
        bleManager.PingBLE();
    }

    /**
     * The second in which waiting began, or -1 before the first run.
     */
    private long current_second;
    private final Handler timerHandler = new Handler();
    // 等到下一個整秒才送出時間
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            long seco = System.currentTimeMillis() / 1000;
            // Example: a first run at 12.994 s records 12. Runs every 10 ms still see 12 until one
            // at 13.004 s sees 13 and sends, just after the second changes.
            if (current_second == -1) {
                current_second = seco;
                timerHandler.postDelayed(this, 10);
            } else {
                if (seco != current_second) {
                    // Drops any other queued run of this runnable, so the chain ends after one
                    // packet.
                    timerHandler.removeCallbacks(timerRunnable);
                    sendBleClockData();
                } else {
                    timerHandler.postDelayed(this, 10);
                }
            }
        }
    };
    private void sendClockData() {
        // Posting at 0 ms lets the first run record the current second on the handler's thread.
        current_second = -1;
        timerHandler.postDelayed(timerRunnable, 0);
    }

    private void sendBleClockData() {
        // Calendar.MONTH is zero-based, hence the +1. The constant 7 is the year's high byte and
        // is correct only for 1792 to 2047: 2024 = 0x07E8 gives E8 then 07. The weekday runs from
        // 1 (Monday) to 7 (Sunday), as in the Current Time the device answers a ping with.
        Calendar calendar = Calendar.getInstance();
        //年(低8位) 年(高8位) 月(1-12) 日(1-31) 時(0-23) 分(0-59) 秒(0-59) 星期幾
        byte[] command = {
                (byte) calendar.get(Calendar.YEAR), 7, (byte) (calendar.get(Calendar.MONTH) + 1), (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.SECOND),
                (byte) ((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1), 0, 0
        };

        bleManager.sendClock(command);
        // Also set by a manual send, so a later connect does not auto-sync again.
        didPerformSyncedOnStartup = true;
        if (delegate != null) {
            delegate.SS201_sendDone();
        }
    }

    public void sendData(final byte[] data) {
        bleManager.sendData(data);
    }

    // ===============================================================
    // region BLE state machine processing
    // ===============================================================

    private void performConnectedMode() {
        // 回報給UI 已經連線成功
        if (self.delegate != null) {
            self.delegate.SS201_didConnected(false);
        }
    }

    private void performConnectingMode() {
        removeFailsafeTimer();
        startTimer();
    }

    /**
     * If a link already exists, it is dropped and isForceDisconnectToReConnect is set, so
     * BleDidDisconnected calls connect again a second later. Otherwise the state becomes
     * Connecting, a fresh failsafe is armed and scanning starts, possibly after a
     * location-permission prompt.
     */
    private void performConnectNoneMode() {
        // 開始 Scan
        bleManager.delegate = self;
        isForceDisconnectToReConnect = false;

        // Check isConnect
        if (bleManager.isLink()) {
            isForceDisconnectToReConnect = true;
            self.disconnect();
        } else {
            changeStateTo(Common.BLEConnectState.Connecting);

            removeFailsafeTimer();

            startTimer();

            // 是否有權限以及GPS 要開啟
            if (Common.getResLocation() == null) {
                // Installs a one-shot holder that clears itself and scans only on a grant. If no
                // prompt is needed, the holder is cleared and the scan starts at once. If a holder
                // was already set, the scan starts without waiting.
                Common.setResLocation(new requestLocationResult() {
                    @Override
                    public void result(boolean granted) {
                        Common.setResLocation(null);
                        if (granted) {
                            bleManager.startScan();
                        }
                    }
                });
                // Returning here leaves the scan to the result callback.
                if (Common.isNeedRequestLocation(bleManager.activity)) {
                    return;
                } else {
                    Common.setResLocation(null);
                }
            }

            bleManager.startScan();
        }
    }

    /**
     * Overwrites failSafeTimer without cancelling the old one, so every caller removes it first.
     */
    private synchronized void startTimer() {
        failSafeTimer = new Timer();
        // The task runs on the Timer's own thread, so connectFailed reaches the delegate on that
        // thread.
        failSafeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                scanTimeoutFailSafe();
            }
        }, self.timeout);
        Common.NSLog("Start Timer");
    }

    /**
     * With BT enabled the state becomes Connecting; with BT off it stays Connect_Retry. In the
     * background the retry is abandoned to ConnectNone. No failsafe is armed here, so any pending
     * one keeps running.
     */
    private void performConnectRetry() {
        bleManager.delegate = self;

        // Check BT Enable? if no, BT is be disable then do not scan
        if (bleManager.isBLEEnabled()) {
            changeStateTo(Common.BLEConnectState.Connecting);
        }

        // Check app is in background? if yes, do not scan
        if (Common.isInBackground) {
            Common.NSLog("App Is In Background -> do NOT Scan for saving Battery");
            changeStateTo(Common.BLEConnectState.ConnectNone);
            return;
        }
        // Set before the permission check, so it is already true while a prompt is pending.
        bleManager._isScanningBLE = true;

        // 是否有權限以及GPS 要開啟
        if (Common.getResLocation() == null) {
            Common.setResLocation(new requestLocationResult() {
                @Override
                public void result(boolean granted) {
                    Common.setResLocation(null);
                    if (granted) {
                        bleManager.startScan();
                    }
                }
            });
            if (Common.isNeedRequestLocation(bleManager.activity)) {
                return;
            } else {
                Common.setResLocation(null);
            }
        }

        // 開始 Scan
        bleManager.startScan();
    }

    /**
     * Only reports the failure. The state and any scan are left as they are, and the next
     * connect() dispatches on that state.
     */
    private void scanTimeoutFailSafe() {
        removeFailsafeTimer();

        // 回報給UI 無法連線藍芽
        if (delegate != null) {
            delegate.SS201_connectFailed();
        }
    }

    /**
     * Returns true only when the preference is ON and no clock was sent yet. The packet itself
     * goes out later, after the next second starts.
     */
    private boolean performAutoSync() {
        if (self.isStartUpSyncEnable && !self.isDidPerformSyncedOnStartup()) {
            self.sendClock();
            return true;
        }
        return false;
    }

    /**
     * Logs each transition and does nothing else. Timers and scans are the callers' concern.
     */
    public void changeStateTo(Common.BLEConnectState state) {
        Common.NSLog("old: " + connectState + "; new: " + state);
        connectState = state;
    }
    // endregion

    // ===================================================================================================
    // region BLE Callback
    // ===================================================================================================

    @Override
    public void BlePhoneBTIsDisabled() {
        changeStateTo(Common.BLEConnectState.ConnectNone);

        // 回報 要求 BT ON
        if (delegate != null && delegate.SS201_requestBTOn()) {
            changeStateTo(Common.BLEConnectState.ConnectNone);
        }
    }

    @Override
    public void BleStartAutoScan() {
        // Called when the manager starts scanning by itself. Only the state changes; no failsafe
        // is armed.
        changeStateTo(Common.BLEConnectState.Connecting);
    }

    @Override
    public void BlePingReply(boolean isConnected) {
        // 當PING回傳接收
        if (isConnected) {
            // 進入連線
            Common.NSLog("BLE PING OK, SENDING CLOCK DATA");
            // Only this path removes the ping's failsafe. After a failed ping the timer stays
            // armed through the retry, so BleConnected removes it or it reports connectFailed.
            removeFailsafeTimer();
            self.delegate.SS201_didConnected(false);
        } else {
            // 不做處理直接失敗切斷
            Common.NSLog("BLE PING FAIL, WAITING FOR DISCONNECTED EVENT");
            self.disconnect();
            // Set after disconnect(), which dropped the state to ConnectNone, so the disconnect
            // callback finds Connect_Retry and reconnects.
            changeStateTo(Common.BLEConnectState.Connect_Retry);
        }
    }

    @Override
    public void BleBecomeDisable() {
        Common.NSLog("BLE iPhone BT Disabled");

        // 回報 主程式 手機關閉了BT
        if (self.delegate != null) {
            self.delegate.SS201_BTFuncDisable();
        }

        // 無狀態下不再連線
        if (connectState == Common.BLEConnectState.ConnectNone) {
            // Example: after stopScan the state is ConnectNone, so losing BT starts no retry.
            return;
        }

        // 更換狀態到重新連線
        changeStateTo(Common.BLEConnectState.Connect_Retry);

        // 更換狀態後使用既有 connect 機制重新 scan 連線
        isRetryingFromDisconnect = true;
        // With the state now Connect_Retry, connect() goes to performConnectRetry. While BT stays
        // off, the state remains Connect_Retry.
        self.connect(timeout);
    }

    @Override
    public void BleReceivedData(byte[] data) {
        // 當程式在背景 不觸發動作
        if (Common.isInBackground) {
            return;
        }

        // A result of -1 is not passed on.
        int cmdIdx = SS201_BLEData.shared().parseData(data);

        // 先嘗試解析，解析成功後做cmd觸發事件
        if (cmdIdx != -1 && self.delegate != null) {
            self.delegate.SS201_BLEReceiveCmd(cmdIdx);
        }
    }

    /**
     * Every disconnect first reports SS201_BTFuncDisable. If the device is not offline, or the
     * state is ConnectNone, a Connect_Retry state reconnects at once. Otherwise a forced
     * disconnect reconnects after a second, and any other disconnect is reported. An offline
     * device in any other state goes to Connect_Retry and reconnects.
     */
    @Override
    public void BleDidDisconnected(boolean isDeviceOffline) {
        if (self.delegate != null) {
            self.delegate.SS201_BTFuncDisable();
        }

        // 裝置離線且仍在連線流程中時重新連線, 否則依目前狀態處理斷開
        if (!isDeviceOffline || connectState == Common.BLEConnectState.ConnectNone) {

            // 檢查 連線狀態是否需要重新連接
            if (connectState == Common.BLEConnectState.Connect_Retry) {
                self.connect(timeout);
                return;
            }

            // 回報 BLE 已經斷開
            Common.NSLog("BLE 切断 OK");
            if (isDeviceOffline) {
                changeStateTo(Common.BLEConnectState.ConnectNone);
            }

            if (isForceDisconnectToReConnect) {
                // One-shot: the task cancels its own timer before connecting, so the timer thread
                // ends. The connect then starts from ConnectNone, which disconnect() set.
                final Timer reconnect = new Timer();
                reconnect.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        reconnect.cancel();
                        self.connect(timeout);
                    }
                }, 1000);
                return;
            }
            if (self.delegate != null) {
                self.delegate.SS201_didDisconnected();
            }
        } else {

            // 更換狀態為重試狀態
            Common.NSLog("BLE SS201 Device Offline");

            // 更換狀態到重新連線
            changeStateTo(Common.BLEConnectState.Connect_Retry);

            // 更換狀態後使用既有 connect 機制重新 scan 連線
            isRetryingFromDisconnect = true;
            self.connect(timeout);

        }
    }

    /**
     * Every connect sets Connected and asks the delegate to clear backup data. A retry connect
     * reports didConnected(false) only if a failsafe was still pending, then didConnected(true) if
     * auto-sync starts, so the delegate may hear both. A normal connect removes the timer and
     * reports once with the sync result.
     */
    @Override
    public void BleConnected() {
        Common.NSLog("BLE 接続 OK");

        // 接續後將狀態設定為 Connected
        changeStateTo(Common.BLEConnectState.Connected);

        // 每次連線時觸發清除備份資料事件
        if (self.delegate != null) {
            self.delegate.SS201_performCleanData();
        }

        // 確認目前是否從**異常**狀態導出
        if (self.isRetryingFromDisconnect) {
            self.isRetryingFromDisconnect = false;

            if (removeFailsafeTimer()) {
                // 告知 我方 已經連線 並且不是剛連線就執行自動對時
                if (self.delegate != null) {
                    self.delegate.SS201_didConnected(false);
                }
            }

            // 檢查是否需要執行自動同步
            if (self.performAutoSync()) {
                // 告知 我方 已經連線 並且剛觸發連線觸發自動對時
                if (self.delegate != null) {
                    self.delegate.SS201_didConnected(true);
                }
            }
            // 發送螢幕當前狀態
            SS201_BLEData.shared().sendScreenState(Common.appScreen.getNumVal());
            return;
        }

        // 從連線狀態開始, 取消 failsafe timer
        removeFailsafeTimer();

        // 不斷線 檢查是否需要執行自動同步
        boolean isClockSync = self.performAutoSync();

        // 告知 我方 已經連線
        if (self.delegate != null) {
            // Both paths end by sending the current screen state to the device.
            self.delegate.SS201_didConnected(isClockSync);
        }

        // 發送螢幕當前狀態
        SS201_BLEData.shared().sendScreenState(Common.appScreen.getNumVal());
    }
    // endregion
}
