/*
 * Android service that stores itself in the static shared field, starts the shared BLEManager on
 * each start command, and tells the activity the app closed before stopping when its task is
 * removed.
 */
package com.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.Common;

import ss201.ss201Activity;

public class BLEService extends Service {
    public static BLEService shared;
    @Override
    public IBinder onBind(Intent intent) {
        shared = this;
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Common.NSLog("Service Started");
        shared = this;
        BLEManager.sharedBLE().init();
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Common.NSLog("Service Destroyed");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Common.NSLog("Service END");
        ss201Activity.appClosed();
        stopSelf();
    }
}
