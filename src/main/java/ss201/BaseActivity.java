/*
 * Base class for the app's screens: it registers two broadcast receivers, one reacting to
 * location-provider changes by requesting location and one answering "com.SS201.BT.REQUEST" with
 * the system Bluetooth-enable dialog. Static fields shared by every subclass track foreground and
 * background changes: the last screen resumed records its class name, its onStop reports going to
 * background, and the next onResume reports becoming active. Activity results for the Bluetooth
 * and location requests are routed here. Subclasses set `screen` after super.onCreate and may
 * override finishScreen and onActivityResult(boolean).
 */
package ss201;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.Common;
import com.bluetooth.SS201_BLE;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
	/**
	 * Null means not registered, so onCreate and onResume register it again.
	 */
	private BroadcastReceiver baseReceiver = null;
	private LocationManager mLocationManager = null;
	private BroadcastReceiver mReceiver = null;
	/**
	 * Identity of this screen, compared with Common.appScreen so that only the current screen
	 * answers a Bluetooth request.
	 */
	protected Common.ScreenState screen;
	/**
	 * Static class name of the last resumed screen. When A starts B, B's onResume stores B before
	 * A's onStop runs, so A does not report going to background.
	 */
	protected static String onStopAtScreen = "";
	/**
	 * Set by the onStop that reports background and consumed once by the next onResume.
	 */
	protected static boolean isNeedToScanWhenResume=false;
	/**
	 * Locale at the last onPause. It stays empty until the first pause, so the first resume never
	 * restarts.
	 */
	static String startUpLanguage="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Common.activityOne = this;
		screen=Common.ScreenState.ScreenState_Main;
		if(mReceiver==null)addLocReceiver();
		if(baseReceiver == null)addRegisterReceiver();
	}

	private void addLocReceiver(){
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Provider changes are ignored while the app is in the background.
				if(Common.isInBackground)return;
				requestLocationWhenActive();
			}
		};
		mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		registerReceiver(mReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
	}

	private void addRegisterReceiver(){
		baseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action == null) return;
				switch (action) {
					case "com.SS201.BT.REQUEST":
						// Several activities may hold this receiver, but only the one matching
						// Common.appScreen launches the dialog.
						if(screen==Common.appScreen)requestBTDialog();
						break;
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.SS201.BT.REQUEST");
		registerReceiver(baseReceiver, filter);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// onStop or finish may have dropped the receivers; registration errors are swallowed.
		if(baseReceiver==null)try{
			addRegisterReceiver();
		}catch(Exception e){}
		if(mReceiver==null)try{
			addLocReceiver();
		}catch(Exception e){}
		super.onResume();
		try {
			Common.activityOne = this;
			Common.NSLog("resume base");
			String currentLanguage=Locale.getDefault().toString();
			// If the locale changed since the last pause, the app restarts instead of running the
			// normal resume steps.
			if(!startUpLanguage.equals("") && !currentLanguage.equals(startUpLanguage)){
				Common.doRestart(this);
			}else{
				onStopAtScreen = getClass().getName();
				if(isNeedToScanWhenResume){
					Common.NSLog("appWillBecomeActive");
					isNeedToScanWhenResume = false;
					Common.appWillBecomeActive();
				}
				Common.isInBackground = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * While the app is active and no request is pending, starts a needed location request with
	 * BaseActivityLocationResult as its pending result, or clears that result at once.
	 */
	protected void requestLocationWhenActive(){
		if(Common.isInBackground || Common.getResLocation() != null) return;
		// The result is in place before the check runs; onActivityResult for REQUEST_LOCATION_CODE
		// hands the user's answer to it.
		Common.setResLocation(new BaseActivityLocationResult(this));
		if(!Common.isNeedRequestLocation(this)) Common.setResLocation(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Recorded for onResume's locale comparison.
		startUpLanguage= Locale.getDefault().toString();
		finishScreen();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Common.NSLog("onStop Base");
		try {
			// Receivers stay while the app screen is Main; otherwise they are dropped and nulled,
			// and an exception (for example an already unregistered receiver) is ignored.
			if(Common.appScreen!=Common.ScreenState.ScreenState_Main){
				unregisterReceiver(baseReceiver);
				unregisterReceiver(mReceiver);
				this.mReceiver =null;
				this.baseReceiver = null;
			}
		} catch (Exception e) {
		}
		try {
			//bluetooth request
			if(SS201_BLE.shared().isWaitingBTOn){
				SS201_BLE.shared().isWaitingBTOn = false;
				return;
			}
			// Only the most recently resumed screen reports going to background.
			if(!onStopAtScreen.equals(getClass().getName())) return;
			onStopAtScreen = getClass().getName();
			isNeedToScanWhenResume = true;
			Common.NSLog("appWillEnterBackground");
			Common.appWillEnterBackground();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finish(){
		try {
			// Same receiver cleanup as onStop, for screens closed without stopping first.
			if(Common.appScreen!=Common.ScreenState.ScreenState_Main){
				unregisterReceiver(baseReceiver);
				unregisterReceiver(mReceiver);
				this.mReceiver =null;
				this.baseReceiver = null;
			}
		} catch (Exception e) {
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Receivers kept while the app screen was Main go with the screen.
			if(baseReceiver != null) unregisterReceiver(baseReceiver);
			if(mReceiver != null) unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Hook called from onPause; empty here.
	 */
	protected void finishScreen() {}

	/**
	 * Returns true without a new dialog when one is already pending; otherwise it marks the wait
	 * and returns false. The flag is cleared in onActivityResult or onStop.
	 */
	protected boolean requestBTDialog(){
		if (SS201_BLE.shared().isWaitingBTOn) {
			return true;
		} else {
			SS201_BLE.shared().isWaitingBTOn = true;
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, Common.REQUEST_CODE_ENABLE_BT);
			return false;
		}
	}

	/**
	 * Hook told whether the user turned Bluetooth on.
	 */
	protected void onActivityResult(boolean b){
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case Common.REQUEST_CODE_ENABLE_BT:
				// Cleared so the resume that follows the dialog does not call appWillBecomeActive.
				isNeedToScanWhenResume=false;
				SS201_BLE.shared().isWaitingBTOn = false;
				if(resultCode==RESULT_OK)onActivityResult(true);
				else onActivityResult(false);
				break;
			case Common.REQUEST_LOCATION_CODE:
				// Records the close time and passes on whether the user accepted.
				Common.requestLocTimeClosedAt = System.currentTimeMillis();
				if(Common.getResLocation()!=null){
					Common.getResLocation().result(resultCode==RESULT_OK);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * GPSプロバイダが有効かどうかを返す
	 */
	public boolean isGPSProviderEnabled() {
		// Uses the manager fetched in addLocReceiver.
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
