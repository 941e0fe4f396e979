/*
 * Manages one BLE link to an SS201 or SS501 device through a lazily created singleton. startScan
 * checks location permission and the adapter, performScan starts a legacy LE scan, scanCallback
 * filters advertisements by name and picks a device, and gattCallback connects, discovers
 * services, resolves the needed characteristics and turns on notifications. The link counts as up
 * (_isLink) only after that setup succeeds, and delegate.BleConnected fires once per scan session
 * because it is guarded by _isScanningBLE. Failures at most stages end in rescan, which tears the
 * connection down and scans again after a delay, backed by watchdog timers. A BroadcastReceiver
 * registered in init follows adapter on/off and ACL disconnects to restart scanning or report the
 * loss.
 */
package com.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Common;
import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.LocalName;
import com.requestLocationResult;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ss201.ss201App;

/**
 * Singleton class to provide SS201_bluetooth low energy (BLE) function
 */
public class BLEManager {

    private final String TAG="BLE";//BLE LOG TAG
    /**
     * Receives connection, ping, data and adapter events. Every call site checks it for null, so
     * leaving it unset just drops those events.
     */
    public BleManagerCB delegate;//class to receive BLE message.

    /**
     * Set true when a scan session starts and cleared once setup completes, on a GATT disconnect,
     * in disconnect() or by cancelScan(). While it is true, BleConnected may fire, an adapter
     * STATE_ON restarts scanning, and ACL disconnects are not reported to the delegate.
     */
    public boolean _isScanningBLE;// whether BLE is scanning

//UUID and bluetooth object area

    private final String  serviceSS201 = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private final String  characteristicWriteSS201 = "0000ffe3-0000-1000-8000-00805f9b34fb";
    private final String  characteristicNotifySS201 = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private final String  descriptorNotifySS201 = "00002902-0000-1000-8000-00805f9b34fb";
    private final String  serviceTime = "00001806-0000-1000-8000-00805f9b34fb";
    private final String  characteristicTime = "00002a2b-0000-1000-8000-00805f9b34fb";

    // status code reported by the Android stack for a generic GATT error
    private static final int GATT_ERROR = 133;

    /**
     * The single instance created by sharedBLE(). Methods reach fields through it rather than
     * through this, which is the same object once it exists.
     */
    private static BLEManager self=null;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter _centralManager;

    private BluetoothDevice _bluetoothDevice;
    /**
     * The current GATT connection. It is set by connectGatt and on a successful connect, and is
     * nulled only in startScan. disconnect() and rescan() close it but leave the reference in
     * place.
     */
    private BluetoothGatt _peripheral;
    /**
     * Kept so reCheckService can write the notification descriptor again without repeating service
     * discovery.
     */
    private BluetoothGattCharacteristic _notifyCha;
    private BluetoothGattCharacteristic _timeCharacteristicWrite;
    private BluetoothGattCharacteristic _ss201CharacteristicWrite;
    private BluetoothGattCharacteristic _currenttimeCharacteristicWrite;
    /**
     * Service-discovery timeout: rescan runs if onServicesDiscovered has not cleared
     * isPerformingDiscoverService within 6 s of connecting.
     */
    private Timer timerDiscoverService;
    /**
     * Pending 2 s delayed restart from rescan. Each rescan cancels the previous one, so only the
     * latest restart runs.
     */
    private Timer timerReScan;
    /**
     * Fires 3 s after a rescan restarts scanning and rescans again if onLeScan never ran in
     * between, which repeats roughly every 5 s while nothing advertises.
     */
    private Timer rescanFail;
    /**
     * Repeating 3 s watchdog that re-registers notifications until the first notify packet
     * arrives.
     */
    private Timer checkReceivedNotifyData;
    public Activity activity;
    /**
     * True only after the full characteristic setup succeeds. sendData and sendClock do nothing
     * while it is false.
     */
    private boolean _isLink;

    /**
     * Precondition: sharedBLE() must already have been called, because the receiver is stored
     * through the static self. It registers the adapter-state and ACL receiver on
     * BLEService.shared and loads the remembered device address so scanCallback can favour that
     * device.
     */
    public void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        self.receiver = getReceiver();
        BLEService.shared.registerReceiver(self.receiver, filter);
        _storedMacAdress =GetConnectTargetAddress();
    }
    /**
     * Callbacks are made from GATT binder threads, Timer threads and the broadcast receiver, not
     * necessarily on the UI thread.
     */
    public interface  BleManagerCB{
        void BleConnected();
        void BleDidDisconnected(boolean isBtEnabled);
        void BleBecomeDisable();
        void BlePingReply(boolean isSuccess);
        void BleReceivedData(byte[] data);
        void BlePhoneBTIsDisabled();
        void BleStartAutoScan();
    }

    /**
     * Counts consecutive status-133 connection failures. It is reset on any GATT_SUCCESS state
     * change and when retries run out.
     */
    private int retryCnt=0;
    private final int retryMax=5;
    /**
     * Address seen on the first sighting inside the MAXINTERVAL window. A second sighting of the
     * same address within that window triggers the connect.
     */
    private String _candinateDeviceMacAddress=null ;
    private String _storedMacAdress="";
    private Timer advertiseTimer =null;
    /**
     * Width of the confirmation window in milliseconds.
     */
    private final int MAXINTERVAL=320;
    /**
     * Time performScan started. It anchors the MAX_SEARCH_PRIORITY_TIME window.
     */
    private long startScanPoint=0;
    /**
     * 1*10*1000 = 10000 ms. For the first 10 s of a scan, only the remembered address may connect,
     * as long as one is stored.
     */
    private final int MAX_SEARCH_PRIORITY_TIME=1*10*1000;
    /**
     * Returns an empty string when no device has ever completed a connection.
     */
    public String GetConnectTargetAddress()
    {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ss201App.getAppContext());
        return defaultSharedPreferences.getString("SS201_MAC_ADDRESS","");

    }
    /**
     * Updates the in-memory copy right away, so the priority rule in scanCallback sees the new
     * address even before apply() writes it to disk.
     */
    private  void SaveConnectTargetAddress(String addr)
    {
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(ss201App.getAppContext()).edit();
        pref.putString("SS201_MAC_ADDRESS",addr);
        _storedMacAdress=addr;
        pref.apply();
    }

    /**
     * Lazy creation with no locking. Callers are expected to get the instance from one thread
     * before other threads use it.
     */
    public static BLEManager sharedBLE(){
        if (self==null){
            self=new BLEManager();
        }
        return self;
    }

    /**
     * The activity is used for the location-permission check and to run connectGatt on its UI
     * thread. scanCallback dereferences it, so it must be set before a device is found.
     */
    public void setActivityClass(Activity activity){
        this.activity = activity;
    }


    /**
     * Start BLE scanning/connection process. If a connection already existed once, it will prefer the last connected SS-201.
     * 1.BLEScan
     *     1.1 if a matching device is found it will be connected immediately
     *         ---->  [delegate BleConnected]
     *     1.2 if bluetooth is disabled ----> [delegate BlePhoneBTIsDisabled]
     */
    public void startScan(){

        // Only RuntimeException is caught here, and it is only printed; a failure leaves
        // _isScanningBLE in whatever state it had reached.
        try {

            // reset all global value
            self._ss201CharacteristicWrite = null;
            // Cleared so stale characteristics from an earlier connection cannot be written before
            // discovery resolves new ones.
            self._timeCharacteristicWrite = null;

            //rest bluetooth object
            if (self._peripheral != null) {
                self._peripheral.disconnect();
                self._peripheral.close();
            }
            self._peripheral = null;
            // stopScan also clears _isLink, so the old link is treated as down from this point on.
            self.stopScan();
            // Set before the permission step, so an adapter STATE_ON or a pending permission
            // result still counts as a scan in progress.
            self._isScanningBLE = true;
            // A permission request is already waiting. Its callback will call startScan again, so
            // this call stops here.
            if (Common.getResLocation() != null) return;
            // Registers a one-shot permission callback that clears itself and restarts startScan
            // when access is granted. On denial nothing restarts.
            Common.setResLocation(new requestLocationResult() {
                @Override
                public void result(boolean isAllow) {
                    Common.setResLocation( null);
                    if (isAllow) {
                        startScan();

                        return;
                    }

                }
            });
            if (Common.isNeedRequestLocation( activity)) return; // wait for the location permission result
            // No request was needed, so the callback is removed and the scan continues on this
            // call.
            Common.setResLocation( null);
            self._isScanningBLE = false;

            bluetoothManager = (BluetoothManager) BLEService.shared.getSystemService(Context.BLUETOOTH_SERVICE);
            self._centralManager = bluetoothManager.getAdapter();

            boolean isBluetoothEnabled = true;
            // When the adapter is off the delegate is told, but _isScanningBLE is still set true
            // below. That lets the receiver's STATE_ON branch restart scanning once Bluetooth
            // comes back.
            if(!self.isBLEEnabled()) {
                isBluetoothEnabled = false;
                if (self.delegate != null) {
                    self.delegate.BlePhoneBTIsDisabled();
                }
            }

            self._isScanningBLE = true;
            // Reset so the toggle check at the start of performScan lets this scan proceed.
            self._isPerformingScan = false;
            if(isBluetoothEnabled){
                Common.NSLog("BLE SCAN START - in scanStart");
                self.performScan();
            }
        }
        catch (RuntimeException re)
        {
            re.printStackTrace();
        }
    }

    public boolean isBLEEnabled()
    {
        // False until startScan has fetched the adapter, even if Bluetooth is on.
        return self._centralManager!=null && self._centralManager.isEnabled();
    }
    /**
     * stop scanning process
     * 2. BLEStop
     */
    public void stopScan()
    {
        try {
            // Any scan stop also marks the link down. scanCallback relies on this when it stops
            // scanning on a match.
            self._isLink=false;
            if (self._centralManager != null) {
                Common.NSLog("BLE stopLeScan");
                self._centralManager.stopLeScan(self.scanCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only clears the flag; it does not call stopLeScan, so an active radio scan continues until
     * stopScan. With the flag cleared, STATE_ON no longer auto-restarts and ACL disconnects are
     * reported to the delegate.
     */
    public void cancelScan(){
        self._isScanningBLE = false;
    }

    public boolean isScanning(){
        return _isScanningBLE;
    }
    /** Stops the notify watchdog, if one runs. */
    private void cancelNotifyWatchdog() {
        if (checkReceivedNotifyData != null) {
            checkReceivedNotifyData.cancel();
            checkReceivedNotifyData = null;
        }
    }

    /**
     * disconnect current connection
     *    1. clear the link and scanning state
     *    2. disconnect and close the GATT connection if there is one
     */
    public void disconnect(){

        try {
            // _isScanningBLE is cleared as well, so the ACL_DISCONNECTED broadcast that follows
            // passes the receiver's scanning check and reaches delegate.BleDidDisconnected.
            self._isLink=false;
            self._isScanningBLE = false;
            self.cancelNotifyWatchdog();
            if (self._peripheral != null) {
                self._peripheral.disconnect();
                self._peripheral.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * send data to ble(SS-201)
     * @param data
     */
    public void sendData(byte[] data)
    {
        // Exceptions from the GATT write are caught and printed, so a failed send is silent to the
        // caller.
        try {
            if(self._peripheral == null) return;
            // Writes are dropped until onDescriptorWrite (SS201) or service discovery (other
            // devices) has set the link flag.
            if(!self.isLink()) return;
            self.LogBLE(data, "BLE WRITE");
            self._ss201CharacteristicWrite.setValue(data);
            self._peripheral.writeCharacteristic(self._ss201CharacteristicWrite);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes to the characteristic resolved from the time service during discovery. It uses the
     * same guards as sendData.
     */
    void sendClock(byte[] data)
    {
        try {
            if(self._peripheral == null) return;
            if(!self.isLink()) return;
            self.LogBLE(data, "BLE WRITE");
            self._timeCharacteristicWrite.setValue(data);
            self._peripheral.writeCharacteristic(self._timeCharacteristicWrite);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asynchronous: the outcome comes back through onCharacteristicRead as delegate.BlePingReply.
     * Without a connection the null dereference is caught here and no reply is delivered.
     */
    public void PingBLE()
    {
        try {
            self._peripheral.readCharacteristic(self._currenttimeCharacteristicWrite);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * <pre>
     * if the scanning service failed for any reason, the process will be refreshed.
     * in refreshing process, it will disconnect the device immediately, and start rescan after 2 seconds.
     * after the rescan started, a check timer is started. If no device has been discovered within 3 seconds, the rescan process is triggered again.
     * </pre>
     */
    private void rescan(){

        // The connection is closed, but the reference stays until startScan nulls it.
        if(self._peripheral!=null) {
            self._peripheral.disconnect();
            self._peripheral.close();
        }
        self.stopScan();
        if(timerReScan!=null){
            timerReScan.cancel();
            timerReScan=null;
        }

        // The pending permission callback calls startScan or rescan itself, so no timer is
        // scheduled here.
        if (Common.getResLocation() != null) return; // a location request is pending, it will restart scanning itself


        timerReScan=new Timer();
        timerReScan.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cleared first so a later rescan does not cancel a timer that has already fired.
                timerReScan = null;
                if(rescanFail!=null){
                    rescanFail.cancel();
                    rescanFail = null;
                }
                rescanFail = new Timer();
                rescanFail.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // -1 means onLeScan has not run since this restart, so nothing was
                        // advertised and the restart is repeated.
                        if(startReScanAtTime == -1){
                            rescan();
                        }
                    }
                },3000);
                // Set before startScan so that any advertisement arriving after the scan starts
                // overwrites the sentinel with a timestamp and stops the retry check.
                startReScanAtTime =-1;
                startScan();
            }
        },2000);
    }

    /**
     * Time of the most recent advertisement callback, or -1 right after a rescan restart until one
     * arrives.
     */
    long startReScanAtTime = 0;

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback(){
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            try{
                Common.NSLog("onConnectionStateChange status: "+status);
                // Cleared on every state change, so a disconnect during discovery stops the
                // discovery timeout from firing a rescan.
                isPerformingDiscoverService =false;
                switch(status){
                    case BluetoothGatt.GATT_SUCCESS:
                        retryCnt=0;
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            self._peripheral = gatt;
                            Common.NSLog("BLE Connected and Perform Discover: " + self._peripheral.discoverServices());
                            // Set after discoverServices is requested. onServicesDiscovered clears
                            // it, and the 6 s timer checks it.
                            isPerformingDiscoverService=true;
                            if(timerDiscoverService!=null){
                                timerDiscoverService.cancel();
                            }
                            timerDiscoverService = new Timer();
                            timerDiscoverService.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (isPerformingDiscoverService) {
                                        Common.NSLog("BLE DiscoverService TIMEOUT");
                                        isPerformingDiscoverService = false;
                                        rescan();
                                    }
                                }
                            }, 6000);
                        }
                        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            Common.NSLog("BLE Disconnected");
                            self._isScanningBLE = false ;
                            self._isLink=false;
                            self.cancelNotifyWatchdog();
                        }
                        break;
                    // Status 133 leads to up to five rescans. For example, retryCnt 0 through 4
                    // each increment and rescan, and the sixth consecutive 133 resets the count
                    // and stops retrying.
                    case GATT_ERROR:
                        Common.NSLog("GATT ERROR");
                        if(retryCnt>=retryMax){
                            retryCnt=0;
                        } else{
                            retryCnt++;
                            rescan();
                        }
                        break;
                    default:
                        Common.NSLog("UNKNOWN (" + status + ")");
                        // Any other status goes through the location-permission flow. Only a
                        // granted result from a pending request resets the retry count and
                        // rescans.
                        if(Common.getResLocation() != null) return;
                        Common.setResLocation(new requestLocationResult() {
                            @Override
                            public void result(boolean isAllow) {
                                Common.setResLocation( null);
                                if (isAllow) {
                                    retryCnt = 0;
                                    rescan();
                                }
                            }
                        });
                        if (Common.isNeedRequestLocation( activity)) return; // wait for the location permission result
                        // Permission is already in place, so the callback is dropped and no rescan
                        // happens for this status.
                        Common.setResLocation( null);
                        break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            try {
                Common.NSLog("onServicesDiscovered received: " + status);
                // Clears the flag so the 6 s discovery timeout becomes a no-op.
                isPerformingDiscoverService=false;
                switch (status){
                    case BluetoothGatt.GATT_SUCCESS:

                        // The time service is required in both modes. Its characteristic, looked
                        // up by a literal UUID, is what sendClock writes.
                        BluetoothGattService timeService = gatt.getService(UUID.fromString(serviceTime));
                        if(timeService==null){
                            rescan();
                            Common.NSLog("BLE Time Service Not Found");
                            return;
                        }
                        else self._timeCharacteristicWrite = timeService.getCharacteristic(UUID.fromString("00002a16-0000-1000-8000-00805f9b34fb"));

                        if(self._timeCharacteristicWrite == null){
                            Common.NSLog("BLE Time Write Not Found");
                            rescan();
                            return;
                        }

                        // For non-SS201 devices the time characteristic is enough. The link is
                        // marked up and BleConnected fires only if this scan session has not
                        // already reported it.
                        if(!Common.IS_SS201){
                            self._isLink = true;
                            if(self._isScanningBLE){
                                self._isScanningBLE = false;
                                if(self.delegate != null){
                                    self.delegate.BleConnected();
                                }
                            }
                            return;
                        }

                        BluetoothGattService ss201Service = gatt.getService(UUID.fromString(serviceSS201));
                        if(ss201Service==null){
                            Common.NSLog("BLE SS201 Service Not Found");
                            rescan();
                            return;
                        }
                        // This service's characteristicTime characteristic is the one PingBLE
                        // reads.
                        BluetoothGattService currentTimeService = gatt.getService(UUID.fromString("00001805-0000-1000-8000-00805f9b34fb"));
                        if(currentTimeService==null){
                            Common.NSLog("BLE SS201 Current Time Not Found");
                            rescan();
                            return;
                        }
                        self._currenttimeCharacteristicWrite = currentTimeService == null? null:currentTimeService.getCharacteristic(UUID.fromString(characteristicTime));

                        if(self._currenttimeCharacteristicWrite == null){
                            Common.NSLog("BLE Current Write Not Found");
                            rescan();
                            return;
                        }

                        // The & mask isolates the write-without-response bit. The comparison
                        // requires that bit to be set.
                        if((self._timeCharacteristicWrite.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE){
                            Common.NSLog("BLE Time Write != PROPERTY_WRITE_NO_RESPONSE");
                            return;
                        }
                        self._ss201CharacteristicWrite = ss201Service.getCharacteristic(UUID.fromString(characteristicWriteSS201));
                        if(self._ss201CharacteristicWrite == null){
                            Common.NSLog("BLE SS201 Write Not Found");
                            rescan();
                            return;
                        }
                        if((self._ss201CharacteristicWrite.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE){
                            Common.NSLog("BLE SS201 Write != PROPERTY_WRITE_NO_RESPONSE");
                            rescan();
                            return;
                        }
                        BluetoothGattCharacteristic ss201Notify = ss201Service.getCharacteristic(UUID.fromString(characteristicNotifySS201));
                        if(ss201Notify==null){
                            Common.NSLog("BLE SS201 Notify Not Found");
                            rescan();
                            return;
                        }
                        // Only the notify bit is checked. When it is present the characteristic is
                        // saved for later re-registration.
                        if((ss201Notify.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY)!=BluetoothGattCharacteristic.PROPERTY_NOTIFY){
                            Common.NSLog("BLE SS201 Notify != PROPERTY_NOTIFY");
                            rescan();
                            return;
                        }else{
                            _notifyCha = ss201Notify;
                        }
                        Common.NSLog("BLE SS201 Notify Register");

                        // Resets the shared flags the watchdog and onCharacteristicChanged use for
                        // this connection.
                        Common.IS_RECEIVED_NOTIFY_DATA = false;
                        Common.IS_NEED_TO_RESET_NOTIFY = false;
                        try {
                            BLEManager.this.cancelNotifyWatchdog();
                            BLEManager.this.checkReceivedNotifyData = new Timer();
                            // First runs 3 s after setup, then every 3 s. Until a notify packet
                            // sets IS_RECEIVED_NOTIFY_DATA, each run writes the descriptor again
                            // and marks IS_NEED_TO_RESET_NOTIFY. On the first run after data
                            // arrives, it resends the current screen state if any re-registration
                            // happened, then stops itself.
                            BLEManager.this.checkReceivedNotifyData.schedule(new TimerTask() {
                                public void run() {
                                    if (!Common.IS_RECEIVED_NOTIFY_DATA) {
                                        self.reCheckService();
                                        Common.IS_NEED_TO_RESET_NOTIFY = true;
                                    } else {
                                        if (Common.IS_NEED_TO_RESET_NOTIFY) {
                                            SS201_BLEData.shared().sendScreenState(Common.appScreen.getNumVal());
                                        }
                                        BLEManager.this.cancelNotifyWatchdog();
                                    }
                                }
                            }, 3000, 3000);
                        } catch (Exception e) {
                        }

                        // Notifications need both the local setCharacteristicNotification call and
                        // the descriptor write. The descriptor write result comes back in
                        // onDescriptorWrite, which completes the link.
                        self._peripheral.setCharacteristicNotification(ss201Notify,true);
                        BluetoothGattDescriptor descriptor = ss201Notify.getDescriptor(UUID.fromString(descriptorNotifySS201));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        self._peripheral.writeDescriptor(descriptor);
                        break;
                    default:
                        // Any failed discovery status restarts the whole scan.
                        rescan();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            try {
                // characteristicTime is a compile-time constant, so it can be a switch label.
                // UUID.toString() yields lowercase hex, so these constants must stay lowercase to
                // match.
                switch (characteristic.getUuid().toString()){
                    case characteristicTime:
                        if (self.delegate != null) {
                            self.delegate.BlePingReply(status == BluetoothGatt.GATT_SUCCESS);
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Common.NSLog("Write Completed");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,	BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Common.NSLog("register notify status: " + status);
            // A failed descriptor write means notifications are not active, so the connection is
            // dropped and scanning restarts.
            if(status != BluetoothGatt.GATT_SUCCESS){
                rescan();
            }else{
                try {
                    self._isLink = true;
                    // Watchdog re-registrations also end up here. By then _isScanningBLE is false,
                    // so BleConnected and the address save happen once per scan session.
                    if(self._isScanningBLE){
                        self._isScanningBLE = false ;
                        if(self.delegate != null) {
                            self.delegate.BleConnected();
                            // The address is saved only when a delegate is present, and that
                            // device becomes the preferred target for the next 10 s scan window.
                            SaveConnectTargetAddress(_bluetoothDevice.getAddress());
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            try
            {
                // Only the SS201 notify characteristic is forwarded. Setting the flag tells the
                // watchdog that notifications work.
                if(characteristic.getUuid().toString().equals(characteristicNotifySS201)){
                    Common.IS_RECEIVED_NOTIFY_DATA = true;
                    byte[] data = characteristic.getValue();
                    self.LogBLE(data, "BLE NOTIFY");
                    if(self.delegate != null){
                        self.delegate.BleReceivedData(data);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    };



    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            try {
                // Stamped on every advertisement, before any filtering, so any device in range
                // satisfies the rescan check in rescanFail.
                startReScanAtTime=System.currentTimeMillis();
                // Once a device is chosen, further advertisements are ignored until performScan
                // clears _bluetoothDevice.
                if (_bluetoothDevice != null) return;

                String val = device.getName();
                if(val == null) return;

                Common.NSLog("BLE Discovered: "+device+", name: "+val);

                if(Common.IS_SS201){
                    // Specified-connect mode accepts only a device whose name contains "SS201
                    // GATT". For the two SS201 names, the advertised LocalName from the scan
                    // record replaces the cached device name first. A device cached as "SS201
                    // SEIKO" whose record carries no LocalName is rejected.
                    if(Common.IsSpecifyConnect)
                    {
                        if(val.contains("SS201 GATT")||val.equals("SS201 SEIKO")) {
                            List<ADStructure> structures =
                                    ADPayloadParser.getInstance().parse(scanRecord);
                            for (ADStructure structure : structures)
                            {
                                if (structure instanceof LocalName)
                                {
                                    // Local Name.
                                    val = ((LocalName)structure).getLocalName();
                                    Common.NSLog("Local Name Found: " + val);
                                    break;
                                }
                            }
                        }
                        if(!val.contains("SS201 GATT")){
                            Common.NSLog("Not SS201 GATT: "+val);
                            return;
                        }else{
                            Common.NSLog("FOUND SS201 GATT " + device+", name: "+val);
                        }
                    } else {

                        if(val.contains("SS201 GATT")||val.equals("SS201 SEIKO")){
                            // do the connection candinate process
                            String _discoverMac = device.getAddress();
                            // The remembered device connects on its first sighting, with no
                            // confirmation window.
                            if (_discoverMac.equals(_storedMacAdress)) {
                                Common.NSLog("_storedMacAddress: "+_storedMacAdress);
                                Common.NSLog("Last Connected Device Discovered: ");
                                _candinateDeviceMacAddress=null;
                                if(advertiseTimer !=null)
                                    advertiseTimer.cancel();
                            } else {
                                // With a remembered address, other devices are skipped for 10 s
                                // after startScanPoint. For example, a stranger seen at 4 s is
                                // skipped, and one seen at 12 s enters the candidate step.
                                if(_storedMacAdress!=null && !_storedMacAdress.isEmpty()) //already an old-bonded connection
                                    if(Math.abs(System.currentTimeMillis()-startScanPoint ) < MAX_SEARCH_PRIORITY_TIME){ //within this time after the scan started, only the last connected device will be connected
                                        Common.NSLog("Still Waiting For Last Dev: " + _storedMacAdress);
                                        return;
                                    }
                                Common.NSLog("scan time " + System.currentTimeMillis());
                                // A new device must be seen twice within 320 ms. The first
                                // sighting records it and starts a timer that clears it. If device
                                // A is seen at 0 ms and again at 150 ms, it connects; device B
                                // seen at 100 ms is ignored; if A is not seen again by 320 ms, the
                                // next device seen starts a new window.
                                if (_candinateDeviceMacAddress == null) {
                                    //not waitting for other discovery in the time win
                                    _candinateDeviceMacAddress = device.getAddress();
                                    Common.NSLog("New BLE Discovered Connect Wait: " + device + ", name: " + val);
                                    if (advertiseTimer !=null)
                                        advertiseTimer.cancel();
                                    advertiseTimer=new Timer();
                                    advertiseTimer.schedule(new TimerTask() {
                                        public void run() {
                                            _candinateDeviceMacAddress=null;
                                            advertiseTimer=null;
                                        }
                                    }, MAXINTERVAL);
                                    return;
                                } else {
                                    //waitting discovery in the time window
                                    if(! _candinateDeviceMacAddress.equals(_discoverMac)){
                                        Common.NSLog("Last Dev Wait: " + _candinateDeviceMacAddress + ", Discoverd Addr: " + _discoverMac);
                                        return;
                                    }else{
                                        Common.NSLog("Perform BLE Connect For:"
                                                + device + ", Discoverd Addr: " + _discoverMac);
                                        _candinateDeviceMacAddress = null;
                                        if (advertiseTimer !=null) advertiseTimer.cancel();
                                    }
                                }
                            }

                        }else{
                            Common.NSLog("Not SS201 Discovered ");
                            return;
                        }

                    }
                    Common.NSLog("BLE SS201 Found: "+device);
                    Common.NSLog("BLE SS201 Address: "+device.getAddress());
                }
                else{
                    // Non-SS201 mode matches two exact names and connects on the first sighting.
                    if ("OPTEK GATT".equals(device.getName()) || "SS501K SEIKO".equals(device.getName())) {
                        Common.NSLog("BLE SS501 Found: "+device);
                    }else{
                        return;
                    }
                }
                // Scanning stops before connecting. _bluetoothDevice is set right after, so
                // advertisements already queued are dropped.
                self.stopScan();

                _bluetoothDevice = device;

                self.activity.runOnUiThread(new Runnable(){
                    public void run()
                    {
                        // autoConnect is false, so this is a direct connect attempt. Its result
                        // arrives in gattCallback.onConnectionStateChange.
                        self._peripheral = self._bluetoothDevice.connectGatt(self.activity.getApplicationContext(), false, gattCallback);
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };




    private void performScan()
    {
        try {

            // Acts as a toggle: a call while a scan is marked active only clears the mark and
            // returns. startScan clears the mark beforehand, so its call always proceeds.
            if(self._isPerformingScan){
                self._isPerformingScan = false;
                return;
            }
            Common.NSLog("BLE performScan");
            // Reopens device selection in scanCallback for this scan.
            _bluetoothDevice=null;
            self._isPerformingScan = true;
            self.startScanPoint=System.currentTimeMillis();
            isPerformingDiscoverService =false;
            Common.NSLog("startScanPoint scan time " + System.currentTimeMillis());
            if (!self._centralManager.startLeScan(self.scanCallback)) {
                Common.NSLog("BLE performScan failed");
            }
            Common.NSLog("start central: " + self._centralManager);
            Common.NSLog("start scanCallback: "+self.scanCallback);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Formats each byte as two uppercase hex digits plus a space. For example, {0x01, (byte)0xAB}
     * with prefix "BLE WRITE" logs "BLE WRITE:[01 AB  ]". A null array throws, which every caller
     * catches.
     */
    private void LogBLE(byte[] data, String prefix){
        int len = data.length;
        StringBuilder builder = new StringBuilder(len * 3 + prefix.length());
        builder.append(prefix);
        builder.append(":[");
        for (byte b : data) {
            builder.append(String.format("%02X ", b));
        }
        builder.append(" ]");
        Common.NSLog(builder.toString());
    }

    /**
     * Repeats the notification registration on the existing connection using the saved _notifyCha.
     * Its exceptions are swallowed, so a watchdog tick without a connection has no effect.
     */
    public void reCheckService()
    {
        try
        {
            Common.NSLog("BLE SS201 Notify Re-Register");
            self._peripheral.setCharacteristicNotification(_notifyCha,true);
            BluetoothGattDescriptor descriptor = _notifyCha.getDescriptor(UUID.fromString(descriptorNotifySS201));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            self._peripheral.writeDescriptor(descriptor);
        }
        catch (Exception e)
        {
        }
    }

    private BroadcastReceiver receiver;

    private BroadcastReceiver getReceiver(){
        return new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    final String action = intent.getAction();

                    if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                        // A missing state extra maps to BluetoothAdapter.ERROR, which no case
                        // handles.
                        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                            case BluetoothAdapter.STATE_OFF:
                                self._isLink=false;
                                if (self.delegate != null) {
                                    Common.NSLog("BLE Disabled");
                                    self.delegate.BleBecomeDisable();
                                }
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                break;
                            case BluetoothAdapter.STATE_ON:
                                // Only restarts when a scan session was requested, for example one
                                // that found Bluetooth off. The 200 ms delay runs startScan on a
                                // Timer thread, and it is skipped in the background or while a
                                // permission request is pending.
                                if (self._isScanningBLE) {
                                    Common.NSLog("BLE SCAN START - in BT changed");
                                    if (self.delegate != null) self.delegate.BleStartAutoScan();
                                    if (!Common.isInBackground&& Common.getResLocation()==null) {
                                        new Timer().schedule(new TimerTask() {
                                            public void run() {
                                                self.startScan();
                                            }
                                        }, 200);
                                    }
                                }
                                break;
                            case BluetoothAdapter.STATE_TURNING_ON:
                                break;
                        }

                    }if(BluetoothDevice.ACTION_FOUND.equals(action)){
                        Common.NSLog("BLE Device found");
                    }else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
                        Common.NSLog("BLE Device now connected");
                    }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                        Common.NSLog("BLE Device searching done");
                    }else if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)){
                        Common.NSLog("BLE Device about to disconnect");
                    }else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
                        Common.NSLog("BLE Device disconnected");
                        // In specified-connect mode, any ACL disconnect is passed on as an app
                        // broadcast and nothing else is done.
                        if(Common.IsSpecifyConnect)
                        {
                            Intent intentSetting = new Intent();
                            intentSetting.setAction("com.SS201.SETTING.DID_DISCONNECT");
                            ss201App.getAppContext().sendBroadcast(intentSetting);
                            return;
                        }
                        // Disconnects during a scan session come from teardown or reconnect steps,
                        // so they are not reported as a lost link.
                        if(_isScanningBLE){
                            return;
                        }
                        if(self.delegate != null){
                            if (self._peripheral != null) {
                                try {
                                    self._peripheral.disconnect();
                                    self._peripheral.close();
                                }catch (Exception e){
                                    Common.NSLog("BLE Device disconnected");
                                }
                            }
                            Common.NSLog("BleDidDisconnected");
                            self._isLink=false;
                            // Reports the loss together with whether the adapter is still on, so
                            // the delegate can tell a dropped device from Bluetooth being switched
                            // off.
                            self.delegate.BleDidDisconnected(isBLEEnabled());
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
    }
    public boolean isLink() {
        return _isLink;
    }

    /**
     * Marks a performScan in progress. The next call toggles it off instead of scanning.
     */
    private boolean _isPerformingScan=false;
    /**
     * True from the discoverServices request until the next discovery result or connection state
     * change.
     */
    private boolean isPerformingDiscoverService =false;
}
