/*
 * Connects to an SS501 device through the shared BLEManager to push the phone's clock. connect()
 * drops any link, scans and arms a failsafe timer, and BleConnected cancels that timer and reports
 * to the delegate. When the SwitchData preference is ON and no clock was sent yet, the clock goes
 * out at the start of the next second. The link is dropped about a second after any clock send. A
 * timeout reports connectFailed and stops the scan unless the launch-screen timeout was used. Most
 * other manager callbacks do nothing.
 */
package com.bluetooth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;

import com.Common;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class SS501_BLE implements BLEManager.BleManagerCB {

    private static SS501_BLE self;

    public SS501_BLEDelegate delegate;
    private Timer failSafeTimer = null;
    private int timeout;
    private boolean didPerformSyncedOnStartup = false;
    private Boolean isStartUpSyncEnable = null;
    private boolean isConnectedBLE = false;
    private BLEManager bleManager = BLEManager.sharedBLE();
    /**
     * True from connect() until BleConnected or stopScan clears it. A timeout clears it too,
     * except with the launch-screen timeout. While it is true, connect() only rearms the failsafe.
     */
    public boolean isScanningForBLE = false;

    public static SS501_BLE shared() {
        if (self == null) {
            self = new SS501_BLE();
        }
        return self;
    }

    private SS501_BLE() {}

    public void stopScan() {
        removeFailsafeTimer();
        bleManager.stopScan();
        isScanningForBLE = false;
    }

    public void disconnect() {
        bleManager.disconnect();
    }

    public void cancelScan() {
        bleManager.cancelScan();
    }

    /**
     * Returns true only if a timer was pending. The timeout and connect paths use this to decide
     * which one acts.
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
     * Overwrites failSafeTimer, so callers remove the old timer first.
     */
    private synchronized void startTimer() {
        failSafeTimer = new Timer();
        failSafeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                scanTimeoutFailsafe();
            }
        }, self.timeout);
        Common.NSLog("Start Timer");
    }

    private void scanTimeoutFailsafe() {
        // A connect that removed the timer first has won, so no failure is reported.
        if (!removeFailsafeTimer()) return;

        // With the launch-screen timeout the scan keeps running and isScanningForBLE stays true. A
        // later connect() then only rearms the timer over that scan.
        if (timeout != Common.LAUCH_SCREEN_CONNECT_TIMEOUT) {
            bleManager.stopScan();
            isScanningForBLE = false;
            bleManager.cancelScan();
        }

        // 回報給UI 無法連線藍芽
        if (delegate != null) {
            delegate.SS501_connectFailed();
        }
    }

    public void setActivity(Activity activity) {
        self.bleManager.setActivityClass(activity);

        // The SwitchData preference is read only on the first call.
        if (self.isStartUpSyncEnable == null) {
            SharedPreferences sp = activity.getSharedPreferences("DataStore", Activity.MODE_PRIVATE);
            String syncStr = sp.getString("SwitchData", "OFF");
            self.isStartUpSyncEnable = syncStr != null && syncStr.equals("ON");
        }
    }

    /**
     * Example: a second connect(5000) while scanning just rearms a 5000 ms failsafe. A first call
     * also drops any current link before scanning.
     */
    public void connect(int timeout) {
        this.timeout = timeout;
        if (isScanningForBLE) {
            // 重掃描
            removeFailsafeTimer();
            startTimer();
            return;
        }
        isScanningForBLE = true;

        // 開始 Scan
        bleManager.delegate = self;
        self.isConnectedBLE = false;
        removeFailsafeTimer();
        startTimer();

        bleManager.disconnect();
        bleManager.startScan();
    }

    @Override
    public void BleStartAutoScan() {

    }

    @Override
    public void BlePhoneBTIsDisabled() {
        // 回報 要求 BT ON
        if (delegate != null) {
            delegate.SS501_requestBTOn();
        }
    }

    @Override
    public void BlePingReply(boolean isConnected) {

    }

    @Override
    public void BleBecomeDisable() {

    }

    @Override
    public void BleReceivedData(byte[] data) {
    }

    @Override
    public void BleDidDisconnected(boolean isBtEnabled) {
    }

    @Override
    public void BleConnected() {
        Common.NSLog("BLE 接続 OK");

        // The pending failsafe is removed here. A connect that arrives after the timeout fired, or
        // with no connect() pending, is ignored, and isScanningForBLE stays true.
        if (!removeFailsafeTimer()) {
            return;
        }

        self.isConnectedBLE = true;
        isScanningForBLE = false;

        boolean autoSynced = false;
        // Unboxes isStartUpSyncEnable, so setActivity must have run first.
        if (self.isStartUpSyncEnable && !self.isDidPerformSyncedOnStartup()) {
            self.sendClock();
            autoSynced = true;
        }

        if (self.delegate != null) {
            self.delegate.SS501_didConnected(autoSynced);
        }
    }

    public interface SS501_BLEDelegate {
        void SS501_didConnected(boolean isSyncedTime);
        boolean SS501_requestBTOn();
        void SS501_BLEReceiveCmd(int cmdIdx);
        void SS501_sendDone();
        void SS501_didDisconnected();
        void SS501_receiveData(byte[] data, int length);
        void SS501_connectFailed();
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
            Common.NSLog("current_second:" + current_second + "seco " + seco);
            if (current_second == -1) {
                current_second = seco;
                timerHandler.postDelayed(this, 10);
            } else {

                if (seco != current_second) {
                    timerHandler.removeCallbacks(timerRunnable);
                    sendBleClockData();

                } else {
                    timerHandler.postDelayed(this, 10);
                }
            }
        }
    };

    private void sendBleClockData() {
        // Same layout as SS201_BLE: the month is +1 from the zero-based Calendar.MONTH, 7 is the
        // year's high byte, and the weekday runs from 1 (Monday) to 7 (Sunday).
        Calendar calendar = Calendar.getInstance();
        //年(低8位) 年(高8位) 月(1-12) 日(1-31) 時(0-23) 分(0-59) 秒(0-59) 星期幾
        byte[] command = {
                (byte) calendar.get(Calendar.YEAR), 7, (byte) (calendar.get(Calendar.MONTH) + 1), (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.SECOND),
                (byte) ((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1), 0, 0
        };

        bleManager.sendClock(command);
        didPerformSyncedOnStartup = true;
        if (delegate != null) {
            delegate.SS501_sendDone();
        }
        // Scheduled at a fixed rate, but the task cancels its timer on the first run. The link is
        // therefore dropped once, about 1000 ms after the packet is handed to the manager.
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                self.disconnect();
                timer.cancel();
            }
        }, 1000, 1000);

    }

    /**
     * The packet waits for the next whole second, so SS501_sendDone arrives later and not from
     * this call.
     */
    public void sendClock() {
        current_second = -1;
        timerHandler.postDelayed(timerRunnable, 0);

    }

    public boolean isDidPerformSyncedOnStartup() {
        return didPerformSyncedOnStartup;
    }
}
