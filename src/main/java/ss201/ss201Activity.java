/*
 * Runs the main screen of a Bluetooth LE clock device: it draws the phone's clock, sends commands
 * through the shared SS201_BLEData, and turns the device's replies into screen changes or app-wide
 * broadcasts. Button handlers record in waitMode which screen a reply should open.
 * SS201_BLEReceiveCmd moves each reply onto the UI thread, where processDataBle acts on it. A sync
 * runs syncstart, then Ping, then SS201_didConnected, and ends through restartTimer one second
 * after the last SS201_sendDone. A separate check loop (checkForNotifyFuncWorking,
 * NotifyCheckTimerTask, NotifyCheckBrightnessTask, NotifyResetTask) sends bass and re-checks the
 * notify service when no bass reply arrives.
 */
package ss201;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Common;
import com.activity.R;
import com.bluetooth.BLEManager;
import com.bluetooth.SS201_BLE;
import com.bluetooth.SS201_BLEData;
import com.onSingleClickListener;
import com.requestLocationResult;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ss201Activity extends BaseActivity  implements SS201_BLE.SS201_BLEDelegate, Common.Execute {
   	
	/**
	 * Set in onCreate from the default locale; "ja_JP" selects the Japanese date label and the
	 * month-day-week argument order in currentDate_View.
	 */
	private static String localeId;
	/**
	 * Read from the "DataStore" preferences in onCreate and onRestart and written back in onPause,
	 * where any value other than "ON" is stored as "OFF".
	 */
	private static String syncSwitchState;
	
	TextView dateLabel;
	/**
	 * Which screen a coming device reply should open; each button resets it to OpeningNone, and
	 * processDataBle resets it once the screen is opened.
	 */
	OpeningMode waitMode;
	/**
	 * Shared connection sequence; onCreate makes this activity its delegate, so the SS201_*
	 * callbacks below arrive here.
	 */
	SS201_BLE SS201_sequence;
	SS201_BLEData bleData;
	ProgressBar progressBarAlarm, syncBtnProgressbar;
	/**
	 * sandbox is a cover made visible while a sync or an alarm wait runs, and hidden again by
	 * synccomp and cancelAlarmWait.
	 */
	View sandbox, messagebox, popupSlider;
	TextView messageboxText;
	
	/**
	 * Seek-bar adjust volume
	 */
	SeekBar sliderVol;
	
	/**
	 * Time of the last tap that needCancelClick accepted.
	 */
	long btnClickTime;
	
	/**
	 * Volume value set by the slider; it is sent to the device through the Execute callback.
	 */
	private byte onChangingVol; 
	/**
	 * Ticks left in the alarm wait: pushAlarm sets 100, and alarmTimeoutFailsafe takes one away
	 * every 100ms, so the wait lasts about 10 seconds.
	 */
	int countAlarmWait;
	
	/**
	 * writingWaitTimer finishes a sync one second after the last send; writingWaitTimerPush covers
	 * a sync tap made while a write is still pending; timerCheckBLENotifyFunc polls each second
	 * until connected; timerCheckBLENotifyFuncWaitCmd runs the check and reset steps of one notify
	 * cycle.
	 */
	Timer writingWaitTimer, writingWaitTimerPush, timerCheckBLENotifyFunc, timerCheckBLENotifyFuncWaitCmd;
	
	/**
	 * Set when a check cycle got no bass reply and asked BLEManager to re-check the service; the
	 * next cycle that finds a reply clears it and sends the screen state again.
	 */
	boolean needToResetNotify;
	/**
	 * Last shown second and date; -1 means nothing has been drawn yet, so the first clock tick
	 * always finds a difference and draws.
	 */
	private int comparisonDataTime = -1, comparisonDataDate = -1, comparisonDataMonth = -1, comparisonDataYear = -1;
	private int comparisonFlagTime = 1, comparisonFlagDate = 1;
	private PopupWindow mPopupWindow;
	private ss201App mApp;
	private SharedPreferences syncdataStore;
	boolean isExplicitConnect = false;
	private Handler mHandler;
	
	/**
	 * Replaced in onCreate by the "launchState" extra when the START_UP flag is set, then reset to
	 * LauchScreenConnectNone once handled.
	 */
	Common.LauchScreenConnectState lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectSuccess;
	/**
	 * True while a sync waits for the connection; SS201_didConnected and SS201_connectFailed read
	 * it to decide whether to finish the sync or report a failure.
	 */
	boolean performSyncWhenConnected = false;
	private Timer alarmWaitTimer = null;
	/**
	 * Cleared by NotifyCheckTimerTask just before it sends bass, and set by the SS201_BASS_STEP
	 * reply; the check one second later reads it.
	 */
	boolean receivedBass;
	/**
	 * Set by SS201_didConnected; alarmTimeoutFailsafe waits for it before asking the device for
	 * the alarm screen.
	 */
	boolean isPingSuccess = false;
	/**
	 * Subtracted from Common.SS201_CONNECT_TIMEOUT by performConnectBLE and then zeroed, so it
	 * shortens one connect only.
	 */
	int remainTime = 0;

	boolean isVolumeVisible = false;
	
	/**
	 * 
	 * find current time and preparing to update screen
	 * 
	 */
	currentClockData	currentClockTask;
	/**
	 * execute timer 
	 */
	ScheduledFuture    currentClockfuture;
	/**
	 * schedule the task for execution
	 */
	ScheduledExecutorService    currentClockscheduler;
 
	/**
	 * Dismisses the volume popup 5 seconds after the last slider use or volume change.
	 */
	private Timer volumeHideTimer;

	/**
	 * True while waiting for the device to finish writing after a sync
	 */
	boolean isWaitingForWriteComplete = false;
	
	
	/**
	 * Builds the views, links this activity to the BLE singletons, starts the notify check loop,
	 * and, once after a launch-screen flag, continues the launch screen's connect result.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ss201_main);
		screen = Common.ScreenState.ScreenState_Main;
		Common.activityOne = this;
		Common.fmCurrentTem = Common.shared().new FMInfo();	// empty FM channel until the device reports the current one
		Common.fmCurrentTem.channelNo = -1;	

    	try {
    		mApp = (ss201App) getApplication();
			Common.isInBackground = false;
			mHandler = new Handler();
		
			btnClickTime=System.currentTimeMillis();
			
			// The task is only created here; onStart schedules it and onStop cancels it.
			currentClockTask = new currentClockData();		//Create the timer thread for getting the current time each 10ms
			currentClockscheduler = Executors.newSingleThreadScheduledExecutor();
			syncdataStore = getSharedPreferences("DataStore", Context.MODE_PRIVATE); //Opening the DataStore preferences
			syncSwitchState = syncdataStore.getString("SwitchDataSS201", "OFF"); //Getting SwitchData from DataStore
			
			//Update the date depending on the local language
			localeId = Locale.getDefault().toString(); //Get current language
			Common.NSLog("設定言語" + localeId);
			// The two date labels share the screen, so the unused one is made invisible.
			if (localeId.equals("ja_JP")) {
				dateLabel = findViewById(R.id.dayViewText);//In japanese environment
				findViewById(R.id.dayViewTextEnglish).setVisibility(View.INVISIBLE);
			}
			else {
				dateLabel = findViewById(R.id.dayViewTextEnglish);
				findViewById(R.id.dayViewText).setVisibility(View.INVISIBLE);
			}
			
			// With comparisonDataDate still -1, the first clock tick sees a changed date and draws
			// it.
			comparisonFlagDate = 1;

			
			syncBtnProgressbar = findViewById(R.id.progressBarSyncBtn);
			// Tints the indeterminate spinner white; the alarm spinner below gets the same tint.
			syncBtnProgressbar.getIndeterminateDrawable().setColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);
			
			progressBarAlarm = findViewById(R.id.progressBarAlarm);
			progressBarAlarm.getIndeterminateDrawable().setColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);
			
			sandbox = findViewById(R.id.sandbox);
			sandbox.setVisibility(View.INVISIBLE);
			messagebox = findViewById(R.id.messageBox);
			messageboxText = findViewById(R.id.messageBoxText);
			
			// The slider view is inflated once and reused as the content of each new PopupWindow
			// made by pushVolume.
			popupSlider = this.getLayoutInflater().inflate(R.layout.popup_volume, null);
			sliderVol = popupSlider.findViewById(R.id.seekBarVolume);
			// The tag holds the time of the last user move of the slider; 0 counts as long ago, so
			// device volume updates are applied from the start.
			sliderVol.setTag(new Long(0));
	    	
			sliderVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		        @Override
		        public void onStopTrackingTouch(SeekBar seekBar) {
		        	// On release, the final position is stored and sent, and the 5-second hide
		        	// countdown starts again.
		        	onChangingVol = (byte)seekBar.getProgress();
		        	updateVolBarToVolume(onChangingVol);
		        	
		        	sliderVol.setTag(new Long(System.currentTimeMillis()));
		        	hideVolumeStartCountDown();
		        }
		        @Override
		        public void onStartTrackingTouch(SeekBar seekBar) {
		        	// While the user drags, the hide timer is stopped so the popup stays open.
		        	sliderVol.setTag(new Long(System.currentTimeMillis()));
		        	cancelVolumeHideTimer();
		        	
		        }
		        @Override
		        public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		        	// fromUser is false for the setProgress calls in updateVolumeToVolBar, so a
		        	// volume that came from the device is not sent back to it.
		        	if (fromUser) {
		        		onChangingVol = (byte)progress;
		        		updateVolBarToVolume(onChangingVol);
		        		sliderVol.setTag(new Long(System.currentTimeMillis()));
		        	}
		        }
			});

			SS201_sequence = SS201_BLE.shared();
			SS201_sequence.delegate = this;
			SS201_sequence.setActivity(this);
			bleData = SS201_BLEData.shared();
			
			// Starts the notify check loop; its first run is one second from now.
			needToResetNotify = false;
			checkForNotifyFuncWorking();
			
			
			Intent intent = getIntent();
		
			findViewById(R.id.settingButton).setOnClickListener(new onSingleClickListener() {
				public void onSingleClick(View v) {
					pushSetting(v);
				}
			});
			findViewById(R.id.sleepButton).setOnClickListener(new onSingleClickListener() {
				public void onSingleClick(View v) {
					pushSleep(v);
				}
			});
			findViewById(R.id.volButton).setOnClickListener(new onSingleClickListener() {
				public void onSingleClick(View v) {
					pushVolume(v);
				}
			});
			findViewById(R.id.imgFm).setOnClickListener(new onSingleClickListener() {
				public void onSingleClick(View v) {
					pushRadio(v);
				}
			});
			findViewById(R.id.progressBarAlarm).setOnClickListener(new onSingleClickListener() {
				public void onSingleClick(View v) {
					pushCancelAlarm(v);
				}
			});
			findViewById(R.id.syncButton).setOnClickListener(new onSingleClickListener() {
				public void onSingleClick(View v) {
					pushSync(v);
				}
			});
			findViewById(R.id.volButton).setOnClickListener(new onSingleClickListener() {
				public void onSingleClick(View v) {
					pushVolume(v);
				}
			});
			findViewById(R.id.progressBarSyncBtn).setOnClickListener(new onSingleClickListener() {
				public void onSingleClick(View v) {
					pushCancelSync(v);
				}
			});
			findViewById(R.id.alermButton).setOnClickListener(new onSingleClickListener() {
				public void onSingleClick(View v) {
					pushAlarm(v);
				}
			});
			
	   		// Register the BroadcastReceiver
			IntentFilter filter = new IntentFilter();
			// The receiver registered here is unregistered in onDestroy.
			filter.addAction("com.SS201.LOCATION_REQUESTED");
			registerReceiver(mReceiver,filter);
			
			//Launch screen
			boolean isStartUp = syncdataStore.getBoolean("START_UP", false);
			// The launch-screen handling below runs only when START_UP is true, and clearing the
			// flag first keeps it to one run per flag set.
			if (isStartUp == false) {
				return;
			}

			SharedPreferences.Editor editor = syncdataStore.edit();
			editor.putBoolean("START_UP", false);
			editor.apply();

			lauchScreenConnectState = (Common.LauchScreenConnectState)intent.getSerializableExtra("launchState");
			boolean isPerformBackgroundConnect = intent.getBooleanExtra("performBgConnect", false);
			
			BLEManager.sharedBLE().activity = this;

			// None may start a background connect; Success just reports success; Failured shows
			// the sync spinner, asks for a sync on connect, and tries again with the remaining
			// time.
			switch (lauchScreenConnectState) {
				case LauchScreenConnectNone:{
					performSyncWhenConnected = false;
					if (isPerformBackgroundConnect) {	// connect in background
						requestLocationPermission();
					}
					break;}	
					
				case LauchScreenConnectSuccess:{
					lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectNone;
					synccomp();
					syncAlert();
					break;}
					
				case LauchScreenConnectFailured:{
					performSyncWhenConnected = true;
					lauchScreenConnectState = Common.LauchScreenConnectState.LauchScreenConnectNone;
					syncBtnProgressbar.setVisibility(View.VISIBLE);
					sandbox.setVisibility(View.VISIBLE);
					
					// performConnectBLE later connects for SS201_CONNECT_TIMEOUT minus this value,
					// then zeroes it.
					remainTime = Common.LAUCH_SCREEN_CONNECT_TIMEOUT;
					requestLocationPermission();

					break;}
				default:
					break;
			}
    	} catch (Exception e) {e.printStackTrace();}
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		
		// Each onStart schedules the clock task again at a fixed 10ms rate; onStop cancels that
		// future, so only one schedule runs at a time.
		try {
			Common.NSLog("onStart");
			getWindowsSize();

			/**
			 * 
			 * the time  10ms value for getting the current time
			 */
			currentClockfuture = currentClockscheduler.scheduleAtFixedRate(currentClockTask, 0, 10, TimeUnit.MILLISECONDS);
		} catch (Exception e) {e.printStackTrace();}
	}
  
    @Override
	protected void onResume() {
		try {
			Common.appScreen = Common.ScreenState.ScreenState_Main;
			// Tells the device the main screen is in front each time this activity resumes.
			bleData.sendScreenState(Common.ScreenState.ScreenState_Main.getNumVal());

			// check for connect BLE after reach a condition about screen state and function connect 
			if (Common.isNeedToScan()) {
				// isExplicitConnect is cleared again by SS201_didConnected, SS201_didDisconnected
				// and SS201_connectFailed.
				isExplicitConnect = true;
				
			} else {
				requestLocationWhenActive();
			}
		} catch (Exception e) {e.printStackTrace();}
    	super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		try {
			Common.NSLog("onPause");
			//Storing SwitchData to DataStore when onPause is called
			SharedPreferences.Editor editor = syncdataStore.edit();
			// Writes with commit, so the value is on disk before onPause returns.
			if (syncSwitchState.equals("ON")) { // need to sync
                editor.putString("SwitchDataSS201", "ON");		//Saving SyncData
                editor.commit();                                  //Saving Data
            }
            else { // no need
                editor.putString("SwitchDataSS201", "OFF");		//Saving SyncData
                editor.commit();									//Saving Data
            }

		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override
	protected void onStop() {
		// Cancelling the future stops clock redraws while the screen is hidden.
		try {
			//Stop the timer to get the current time
			currentClockfuture.cancel(true);
			
			// hide popup dialog when move background
			hideVolumeBar();

			super.onStop();
			Common.NSLog("onStop");
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Also called from volumeHideTimer's thread, so the dismissal is posted to the UI thread;
	 * clearing mPopupWindow makes the popup-showing checks false afterwards.
	 */
	private void hideVolumeBar() {
		// hide popup dialog when move background
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			runOnUiThread(new Runnable() {	// UI change require must run on main thread	
				public void run() {
					try {			
						mPopupWindow.dismiss();
						mPopupWindow = null;
					} catch (Exception e) {
					}
				}
			});
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		Common.NSLog("onRestart");
		
		try {
			// Reloads the switch state that onPause wrote.
			syncSwitchState = syncdataStore.getString("SwitchDataSS201", "OFF"); //Getting SwitchData from DataStore
		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override
	protected void onDestroy() {
		try {
        	hideVolumeBar();

			Common.NSLog("onDestroy");

		// System.exit ends the process, so the receiver unregister and scheduler shutdown below
		// run only when Common.isSwitchDevice is true.
		if (Common.isSwitchDevice == false) {
			appClosed();
			
            Common.NSLog("System EXIT 0");
            System.exit(0);	
		}
		unregisterReceiver(mReceiver);
		currentClockscheduler.shutdown();
		}  catch (Exception e) {e.printStackTrace();}
		
		super.onDestroy();
		Common.NSLog("onDestroy");
	}
	
	/**
	 * Operations performed when the application is closed
	 */
    public static void appClosed() {
    	
    	Common.NSLog("appClosed - send screen ID if in alarm screen");
    	
		// Only the four alarm screens need the device put back on the main screen; every other
		// screen sends nothing and returns at once.
		switch (Common.appScreen) {
			case ScreenState_AlarmTop:
			case ScreenState_AlarmEdit:
			case ScreenState_AlarmSound:
			case ScreenState_AlarmRepeat:
				// app is closing: switch the device back to the main screen
				boolean preceded = false;
				// On the sound screen the sound is stopped first and the screen command follows
				// 100ms later on its own timer; the 200ms sleep below keeps the caller waiting
				// until both have had time to go out.
				if (Common.appScreen == Common.ScreenState.ScreenState_AlarmSound) {
					preceded = true;
					SS201_BLEData.shared().sendSound(0,0);
				}
				
				if (preceded) {
					Timer t = new Timer();
			        t.schedule(new TimerTask() {
			            @Override
			            public void run() {
							SS201_BLEData.shared().sendScreenState(Common.ScreenState.ScreenState_Main.getNumVal());
			            }
			        }, 100L);
				} else SS201_BLEData.shared().sendScreenState(Common.ScreenState.ScreenState_Main.getNumVal());
				// give the commands 200ms before exiting
					try {
						Thread.sleep(200L);
					} catch (Exception e) {}
					break;

			default: break;
		}

	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
    	try {
			getWindowsSize();
		} catch (Exception e) {e.printStackTrace();}
    }
	
	/**
	 * The message box stays until messageBoxOK hides it.
	 */
	public void connectTimeUpAlert() {
		messageboxText.setText(getString(R.string.connect_failure));
		messagebox.setVisibility(View.VISIBLE);
	}
	
	public void syncAlert() {
		messageboxText.setText(getString(R.string.connect_success));
		messagebox.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Ends any sync wait on the screen: hides spinner and cover and clears both connect flags;
	 * callers that cancel also call removeFailsafeTimer themselves.
	 */
	public void synccomp() {
		syncBtnProgressbar.setVisibility(View.INVISIBLE);
		
		performSyncWhenConnected = false;
		isExplicitConnect = false;
		
		sandbox.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Works as a toggle: with the spinner showing it cancels the sync, otherwise it starts one.
	 */
	public void syncstart()
	{
		if (syncBtnProgressbar.getVisibility() == View.VISIBLE) { // if is syncing - Cancel sync
			synccomp();

			SS201_sequence.removeFailsafeTimer();
		} else {
			
			isExplicitConnect = true;
			
			waitMode = OpeningMode.OpeningNone;

			performSyncWhenConnected = true;
			
			syncBtnProgressbar.setVisibility(View.VISIBLE);
			sandbox.setVisibility(View.VISIBLE);
					
			// The ping's result arrives in SS201_didConnected or SS201_connectFailed.
			SS201_sequence.Ping();
		}
	}
	
	public void pushCancelSync(@SuppressWarnings("unused") View _sender){
		try {
			Common.NSLog("pushCancelSync");
		
			synccomp();

			SS201_sequence.removeFailsafeTimer();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public void pushCancelAlarm(@SuppressWarnings("unused") View _sender){
		try {
			cancelAlarmWait();
		} catch (Exception e) {e.printStackTrace();}	
	}
	

	public void messageBoxOK(@SuppressWarnings("unused") View _sender){
		try {
			messagebox.setVisibility(View.GONE);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Index 6 is Calendar.MONTH, counted from 0, so it indexes monthStr directly; index 8 is
	 * DAY_OF_WEEK, from 1 for Sunday to 7, so a Tuesday (3) picks weekStr[2].
	 */
	public void currentDate_View(byte[] _curtime) {
		//Update date depending on local language
		String[] weekStr = getResources().getStringArray(R.array.week_array);
		String[] monthStr = getResources().getStringArray(R.array.month_array);
		String dateFormatStr = getResources().getString(R.string.date_format);
		String dateStr;
		if (localeId.equals("ja_JP")) { // Japanese: month day(week)
			dateStr = String.format(dateFormatStr, monthStr[_curtime[6]], _curtime[7], weekStr[_curtime[8] - 1]);
		} else { // English: week, day month
			dateStr = String.format(dateFormatStr, weekStr[_curtime[8] - 1], _curtime[7], monthStr[_curtime[6]]);
		}
		dateLabel.setText(dateStr);
	}
	
	/**
	 * Index 0 is Calendar.HOUR (0 to 11) and index 4 is AM_PM (0 is AM); for 00:05:09 the label
	 * reads "12:05:09 AM", and the array passed in is changed in place.
	 */
	public void currentClock_View(byte _time01[]) {
		
		TextView timeLabel;
		TextView ampmLabel;
		
		timeLabel = findViewById(R.id.timeViewText);
		ampmLabel = findViewById(R.id.ampmViewText);
		
		/**
		 * AM, PM Setting.
		 */
		if(_time01[0] == 0){
			_time01[0] = 12;
		}
		timeLabel.setText(String.format("%d:%02d:%02d", _time01[0], _time01[2], _time01[3]));
		if(_time01[4] == 0){
			ampmLabel.setText("AM");
		}else {
			ampmLabel.setText("PM");
		}
	}
	
	public void pushClock(@SuppressWarnings("unused") View _sender) {
		
		try {
			if (needCancelClick())  return;
			
			waitMode = OpeningMode.OpeningNone;

			bleData.sendClock();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public void pushMusic(@SuppressWarnings("unused") View _sender) {
		try {
			if (needCancelClick())  return;

			waitMode = OpeningMode.OpeningNone;

			// Only sends while connected; waitMode is set after the send, and the SS201_MODE reply
			// then opens the music app in processDataBle.
			if (SS201_sequence.getConnectState() != Common.BLEConnectState.Connected) return;
			
			bleData.sendMusic();
			updateVolumeToVolBar();
			waitMode = OpeningMode.OpeningMusic;
		} catch (Exception e) {e.printStackTrace();}
	}
	/**
	 * From API 15 a selector intent opens the default music app, and a failure to start it is only
	 * logged.
	 */
	private void openMusicApp() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { // Use Music Player icon
            Intent musicIntent = Intent.makeMainSelectorActivity(
                    Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
            musicIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                super.startActivity(musicIntent);
            } catch (Exception iae) {
                Common.NSLog("error music player:" + iae.getMessage());
            }
		} else { // Use form
            Intent intent = new Intent("android.intent.action.MUSIC_PLAYER");
            startActivity(intent);
		}
	}

	public void pushRadio(@SuppressWarnings("unused") View _sender) {
		try {
			if (needCancelClick())  return;

			waitMode = OpeningMode.OpeningNone;

			if (SS201_sequence.getConnectState() != Common.BLEConnectState.Connected) return;
			
			// Set before the send, so the SS201_MODE reply finds OpeningFM and opens the radio
			// screen.
			waitMode = OpeningMode.OpeningFM;

			bleData.sendFM();
			updateVolumeToVolBar();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public void pushNight(@SuppressWarnings("unused") View _sender) {
		try {
			if (needCancelClick())  return;

			waitMode = OpeningMode.OpeningNone;

			bleData.sendDrowsy();
			updateVolumeToVolBar();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public void pushRelax(@SuppressWarnings("unused") View _sender) {
		try {
			if (needCancelClick())  return;

			waitMode = OpeningMode.OpeningNone;

			bleData.sendRelax();
			updateVolumeToVolBar();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public void pushSync(@SuppressWarnings("unused") View _sender){
		try {
			if (needCancelClick())  return;
			Common.NSLog("pushSync");
		
			// A new tap drops any 1-second completion still pending from the last tap.
			if(writingWaitTimerPush != null)
			{
				writingWaitTimerPush.cancel();
				writingWaitTimerPush = null;
			}
			
			// If the device is still writing from the last sync, no ping is sent: the spinner
			// shows for one second and then the sync is reported as successful.
			if(isWaitingForWriteComplete)
			{
				Common.NSLog("pushSync WRITINGGGGGGGG");
				syncBtnProgressbar.setVisibility(View.VISIBLE);
				sandbox.setVisibility(View.VISIBLE);

				// While this timer field is non-null, restartTimer's task leaves the screen alone,
				// so only one of the two timers ends the sync.
				writingWaitTimerPush = new Timer();			//Start on btn sync pressed
				writingWaitTimerPush.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								if (syncBtnProgressbar.getVisibility() == View.VISIBLE) {
									
									synccomp();
									syncAlert();
								}
							}
						});			
					}
				}, 1000L);
			} else{
			// NORMAL FLOW WHEN PRESSED
				syncstart();	
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Pings the device and opens the alarm screen once the ping succeeds and the device sends its
	 * alarm data, giving up after about 10 seconds.
	 */
	public void pushAlarm(@SuppressWarnings("unused") View _sender) {
		try {
			if (needCancelClick())  return;

			waitMode = OpeningMode.OpeningNone;
			
			sandbox.setVisibility(View.VISIBLE);
			
			isPingSuccess = false;
			performSyncWhenConnected = false;
			 // ping first, the alarm screen is opened once the ping succeeds
			
			if (alarmWaitTimer != null) {
				alarmWaitTimer.cancel();
			}
			
			alarmWaitTimer = new Timer();
			Common.NSLog("Start Alarm");
			
			countAlarmWait = 100;
			progressBarAlarm.setVisibility(View.VISIBLE);
			// Cached alarms are cleared so the alarm screen shows only data that comes after this
			// request.
			bleData.BLE_ALARM.clear();
			
			// Ticks every 100ms on the timer thread, starting at once.
			alarmWaitTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
						alarmTimeoutFailsafe();
				}
			}, 0, 100);
			
			SS201_sequence.Ping();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * May run on the timer thread, so only the view changes are posted to the UI thread; zeroing
	 * the count makes further ticks stop at once.
	 */
	private void cancelAlarmWait() {
		try {
			if(alarmWaitTimer != null)
			{
				alarmWaitTimer.cancel();
			}
			countAlarmWait = 0;
			waitMode = OpeningMode.OpeningNone;
			SS201_sequence.removeFailsafeTimer();
			runOnUiThread(new Runnable() {	// UI change require must run on main thread
				public void run() {
					progressBarAlarm.setVisibility(View.INVISIBLE);
					sandbox.setVisibility(View.INVISIBLE);
				}
			});
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Example: from 100, the hundredth tick brings the count to 0 and ends the wait. Before that,
	 * the first tick after a successful ping moves waitMode to OpeningAlarm and asks for the alarm
	 * screen once.
	 */
	private void alarmTimeoutFailsafe() {
		try {
			countAlarmWait--;
			if (countAlarmWait <= 0) {
				cancelAlarmWait();
				return;
			}
			
			if (waitMode == OpeningMode.OpeningNone && isPingSuccess) {
				waitMode = OpeningMode.OpeningAlarm;
				bleData.sendScreenState(Common.ScreenState.ScreenState_AlarmTop.getNumVal());	// send ScreenID and Alarm info if need
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Sleep button action.
	 * @param _sender View	--> Actually, a Button
	 */
	public void pushSleep(@SuppressWarnings("unused") View _sender) {
		try {
			if (needCancelClick())  return;
			
			waitMode = OpeningMode.OpeningNone;
			if (SS201_sequence.getConnectState() != Common.BLEConnectState.Connected) return;

			if (bleData.BLEDATA_SLEEP_COUNT_DOWN == -1) return;
			
			startActivity(new Intent(this, ss201SleepSetting.class));
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * <p>Volume adjust button action.</p>
	 * @param _sender View --> Actually, a Button
	 */
	public void pushVolume(@SuppressWarnings("unused") View _sender) {
		try {
			// The popup opens only in the music, FM, drowsy and relax modes; in other modes the
			// tap does nothing.
			int modeApp = bleData.BLEDATA_MODE_APP;
			
			if (modeApp == SS201_BLEData.SS201_MODE_MUSIC 
					|| modeApp == SS201_BLEData.SS201_MODE_FM 
					|| modeApp == SS201_BLEData.SS201_MODE_DROWSY
					|| modeApp == SS201_BLEData.SS201_MODE_RELAX) {
				
				updateVolumeToVolBar();
				
				mPopupWindow = new PopupWindow(ss201Activity.this);
				mPopupWindow.setContentView(popupSlider);
		        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_bg));
		        
		        mPopupWindow.setOutsideTouchable(true);
		        mPopupWindow.setFocusable(false);
		        isVolumeVisible = true;
		        
	    		// max height is 270 dp
		        float minwidth = 54;
		        float maxheight = 270;
		        
		        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
		        		minwidth, getResources().getDisplayMetrics());
		        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
		        		maxheight, getResources().getDisplayMetrics());
		        	        
		        mPopupWindow.setWindowLayoutMode((int)width,(int) height); // change layout params first
		        
		        mPopupWindow.setWidth((int)width);
		        mPopupWindow.setHeight((int)height);
		           
		        mPopupWindow.showAtLocation((View) findViewById(R.id.volButton),Gravity.CENTER,0,0);
		        // The popup closes by itself after 5 seconds unless the slider is touched.
		        hideVolumeStartCountDown();
			} 
		} catch (Resources.NotFoundException e) {e.printStackTrace();}
	}
	
    private void hideVolumeStartCountDown() {
        cancelVolumeHideTimer();
    	
    	volumeHideTimer = new Timer();
    	Common.NSLog("Count Down Starting");
    	volumeHideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	hideVolumeBar();            	
            }
        }, 5000L);
    }
    
    private void cancelVolumeHideTimer() {
    	if(volumeHideTimer != null)
    	{
    		volumeHideTimer.cancel();
			volumeHideTimer = null;
    	}
    }
    
	/**
	 * <p>setting button action.</p>
	 * @param _sender View --> Actually, a Button
	 */
	public void pushSetting(@SuppressWarnings("unused") View _sender) {
		try {
			if (needCancelClick())  return;

			waitMode = OpeningMode.OpeningNone;

			startActivity(new Intent(this, ss201Setting.class));
		} catch (Exception e) {e.printStackTrace();}
	}
	/**
	 * Taps less than 500ms after the last accepted tap are dropped and do not move the time: taps
	 * at 1000, 1300 and 1600ms give accept, drop, accept. Math.abs also drops taps if the clock
	 * went back less than 500ms.
	 */
	private boolean needCancelClick() {
		
		if (Math.abs(System.currentTimeMillis() - btnClickTime) < 500L) return true;
		btnClickTime = System.currentTimeMillis();
		return false;
	}
	
	
	/**
	 * The sync flag is read before posting because the posted runnable clears it; the copy decides
	 * below, on the calling thread, whether to send the clock.
	 */
	public void SS201_didConnected(final boolean didPerformSync) {
		try {
			final boolean isSyncing = performSyncWhenConnected;
			runOnUiThread(new Runnable() {	// UI change require must run on main thread
				
				@Override
				public void run() {
					isWaitingForWriteComplete = false;
					isExplicitConnect = false;
					isPingSuccess = true;
					// Not a sync (for example the alarm ping): end the sync UI but keep the cover
					// while the alarm spinner is showing.
					if (!performSyncWhenConnected) {
						synccomp();
						// The alarm wait keeps its cover until it ends.
						if (progressBarAlarm.getVisibility() == View.VISIBLE) sandbox.setVisibility(View.VISIBLE);
						SS201_sequence.removeFailsafeTimer();
					} else {
						performSyncWhenConnected = false;
						
						if (!didPerformSync) {
							// The device did not sync by itself, so the clock is sent below and
							// the sync stays open until restartTimer's second after the last send.
							isWaitingForWriteComplete = true;		
						}

					}
				}
			});
			if (!isSyncing) return;
			if(!didPerformSync)
			{
				SS201_sequence.sendClock();
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override
	public void SS201_didDisconnected() {
		isExplicitConnect = false;
	} 

	/**
	 * Sends a broadcast so other screens learn that Bluetooth is off.
	 */
	@Override public void SS201_BTFuncDisable() {
		//Notify the other screens that Bluetooth is off
    	Intent intent = new Intent();
		intent.setAction("com.SS201.BLE_DISCONNECTED");
		sendBroadcast(intent);
	}
	
	@Override
	public boolean SS201_requestBTOn() {
		try {
			Intent intent = new Intent();
			intent.setAction("com.SS201.BT.REQUEST");
			sendBroadcast(intent);
		} catch (Exception e) {e.printStackTrace();}
		return true;
	}
	
	@Override
	public void SS201_connectFailed() {
		try {
			isExplicitConnect = false;
			// A failed connect is shown only when a sync was waiting for it.
			if (!performSyncWhenConnected) return;
			
			runOnUiThread(new Runnable() {	// UI change require must run on main thread
				public void run() {
						synccomp();
						connectTimeUpAlert();
				}
			});
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Wipes the cached FM channels, current channel and alarms, then broadcasts so open screens
	 * clear what they show.
	 */
	public void SS201_performCleanData() {
		//Resetting the FM channel list
		for(Common.FMInfo item : bleData.BLEDATA_FM_CHANNEL_LIST )
		{
			item.channelFrequency = null;
			item.channelName = "";
		}

		bleData.BLEDATA_CURRENT_CHANNEL.channelName = "";
		bleData.BLEDATA_CURRENT_CHANNEL.channelFrequency = null;
		bleData.BLEDATA_CURRENT_CHANNEL.channelNo = -1;

		Common.fmCurrentTem = Common.shared().new FMInfo();	/* make temp object again to clear UI, so past data is erase and can't show thru UI */ 
		Common.fmCurrentTem.channelNo = -1;					/* == -1, erase data, and no display old tuning ch */
		bleData.BLE_ALARM.clear();
			
		Intent intent = new Intent();
		intent.setAction("com.SS201.NEED_CLEAR_WHEN_BLE_CONNECTED");
		sendBroadcast(intent);
	}
	
	@Override
	public void SS201_sendDone() {
		try {
			// Each finished send pushes the 1-second finish timer back, so the sync ends one
			// second after the last send.
			restartTimer();
		} catch (Exception e) {e.printStackTrace();}
		
	}
	
	@Override
    public void SS201_BLEReceiveCmd(final int _cmdNo) {
		try {
			runOnUiThread(new Runnable() {	// UI changing, require to run on main thread
					public void run() {
						processDataBle(_cmdNo);
					}
			});
		} catch (Exception e) {e.printStackTrace();}
	}
	
	private void processDataBle(int _cmdNo) {
		switch (_cmdNo) {
		case SS201_BLEData.SS201_MODE :{
			// Opens the radio screen only when the device reports FM mode, an FM tap is waiting,
			// and the main screen is still in front.
			if (bleData.BLEDATA_MODE_APP == SS201_BLEData.SS201_MODE_FM 
					&& waitMode == OpeningMode.OpeningFM 
					&& Common.appScreen == Common.ScreenState.ScreenState_Main) {
				
				startActivity(new Intent(this, ss201RadioTop.class));
				waitMode = OpeningMode.OpeningNone;
			}
			if (bleData.BLEDATA_MODE_APP == SS201_BLEData.SS201_MODE_MUSIC 
					&& waitMode == OpeningMode.OpeningMusic 
					&& Common.appScreen == Common.ScreenState.ScreenState_Main) {

				openMusicApp();
				waitMode = OpeningMode.OpeningNone;
			}
			
			// On the alarm top screen a mode change also broadcasts the preview-sound action.
			switch (Common.appScreen) {
				case ScreenState_AlarmTop:
					Intent alarmSoundStopIntent = new Intent();
					alarmSoundStopIntent.setAction("com.SS201.ALARM.ALARM_PREVIEW_SOUND");
					sendBroadcast(alarmSoundStopIntent);
		
				break;

			default:
				break;
			}
			break;
			}
		case SS201_BLEData.SS201_VOL_STEP :
			
			// A device volume is skipped if the user moved the slider less than 300ms ago, so the
			// slider does not jump under the finger: moved 120ms ago gives 120, so no update; a
			// null tag keeps 300, so the update runs.
			Object lastmover = sliderVol.getTag();
			long distant = 300; // skip the update while the slider was moved within the last 300ms
			if (lastmover != null) distant = Math.abs(System.currentTimeMillis() - ((Long)lastmover).longValue());
			
			if (distant >= 300)  updateVolumeToVolBar();	// updated to make realtime
			
			// re-count-down volume bar show
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				hideVolumeStartCountDown();
			}
			break;
			
		case SS201_BLEData.SS201_BRIGHTNESS_STEP : {
			Intent intent = new Intent();
			intent.setAction("com.SS201.SETTING.DIM_CHANGED");
			sendBroadcast(intent);
			break;
		}
		case SS201_BLEData.SS201_BASS_STEP : {
			// Read by NotifyCheckBrightnessTask one second after the bass command was sent.
			receivedBass = true;
			
			Intent intent = new Intent();
			intent.setAction("com.SS201.SETTING.BASS_CHANGED");
			sendBroadcast(intent);
			break;
		}
		case SS201_BLEData.SS201_SLEEP_MIN : {
			Intent intent = new Intent();
			intent.setAction("com.SS201.SLEEP.COUNT_DOWN_CHANGED");
			sendBroadcast(intent);
			break;
		}
		case SS201_BLEData.SS201_AUTO_POWER_OFF : {
			Intent intent = new Intent();
			intent.setAction("com.SS201.SETTING.AUTOPOWER_CHANGED");
			sendBroadcast(intent);
			break;
		}
		case SS201_BLEData.SS201_DEVICE_ALARM : {

			// The alarm screen opens only when pushAlarm's wait reached OpeningAlarm and the main
			// screen is in front.
			if (waitMode == OpeningMode.OpeningAlarm && Common.appScreen == Common.ScreenState.ScreenState_Main) {
				startActivity(new Intent(this, ss201AlarmTop.class));
			}
			
			switch (Common.appScreen) {
				case ScreenState_AlarmTop:
				case ScreenState_AlarmEdit:
				case ScreenState_AlarmSound:
				case ScreenState_AlarmRepeat:
					Intent alarmUnSyncedIntent = new Intent();
					alarmUnSyncedIntent.setAction("com.SS201.ALARM.DEVICE_TIME");
					sendBroadcast(alarmUnSyncedIntent);
		
				break;

			default:
				break;
			}
			
			// Any alarm reply ends the alarm wait, whether or not a screen was opened.
			cancelAlarmWait();
			waitMode = OpeningMode.OpeningNone;
			break;
		}

		case SS201_BLEData.SS201_ALARM_NO :

			switch (Common.appScreen) {
				case ScreenState_AlarmTop:
				case ScreenState_AlarmEdit:
				case ScreenState_AlarmSound:
				case ScreenState_AlarmRepeat:{
					Intent alarmListIntent = new Intent();
					alarmListIntent.setAction("com.SS201.ALARM.ITEM_CHANGED");
					sendBroadcast(alarmListIntent);
		
				break;}
					default:
						break;
			}
			break;	
			
		case SS201_BLEData.SS201_FM_FREQUENCY:		// refresh FM tuning
			
			Intent intent = new Intent();
			intent.setAction("com.SS201.FM.TURNING_CHANGED");
			sendBroadcast(intent);
			break;
		case SS201_BLEData.SS201_ALARM_SOUND_PREVIEW:
		case SS201_BLEData.SS201_ALARM_TRIGGERING: {
				switch (Common.appScreen) {
				case ScreenState_AlarmTop:
				case ScreenState_AlarmEdit:
				case ScreenState_AlarmSound:
				case ScreenState_AlarmRepeat:{
						Intent stopAlamSound = new Intent();
						stopAlamSound.setAction("com.SS201.ALARM.ALARM_PREVIEW_SOUND");
						sendBroadcast(stopAlamSound);
			
					break;}
						default:
							break;
				}
				
			break;
		}
		case SS201_BLEData.SS201_FM_STATION_NAME_1_EDIT:
		case SS201_BLEData.SS201_FM_STATION_NAME_2_EDIT:
		case SS201_BLEData.SS201_FM_STATION_NAME_3_EDIT:
		case SS201_BLEData.SS201_FM_STATION_NAME_4_EDIT:
		case SS201_BLEData.SS201_FM_STATION_NAME_5_EDIT : {
			/**
			 * - update current FM ch UI
			 * - update FM channel list
			 */
			updateFMTurningQueue();
			break;
		}
		case SS201_BLEData.SS201_FM_STATION_EDIT:

			// The current channel's fields are copied into Common.fmCurrentTem for the FM screens.
			if (Common.fmCurrentTem == null) Common.fmCurrentTem = Common.shared().new FMInfo();
			Common.fmCurrentTem.channelNo = bleData.BLEDATA_CURRENT_CHANNEL.channelNo;
			Common.fmCurrentTem.channelName = bleData.BLEDATA_CURRENT_CHANNEL.channelName;
			Common.fmCurrentTem.channelFrequency = bleData.BLEDATA_CURRENT_CHANNEL.channelFrequency;
			
			switch (Common.appScreen) {
				case ScreenState_AlarmTop:
				case ScreenState_AlarmEdit:
				case ScreenState_AlarmSound:
				case ScreenState_AlarmRepeat: {
					Object isDeleted = bleData.BLEDATA_PARSED_DATA.get("DELETE");
					// Comparing from the literal side gives false when the "DELETE" entry is
					// missing.
					if ("YES".equals(isDeleted)) { // if deleted so update the alarm items
						Intent alarmDeleteFMIntent = new Intent();
						alarmDeleteFMIntent.setAction("com.SS201.ALARM.ITEM_CHANGED");
						sendBroadcast(alarmDeleteFMIntent);
					}
				}
				default:
					break;
			
			}
			
			break;
		default :break;
		}
	}
	
	/**
	 * Broadcasts the FM tuning and list changes 800ms after the last FM update.
	 */
	private Timer timerUpdateTuning = null;
	/**
	 * Each call cancels the pending timer, so five station-name replies in a row give one pair of
	 * broadcasts 800ms after the last one.
	 */
	private void updateFMTurningQueue() {
		
		if (timerUpdateTuning != null) {
			timerUpdateTuning.cancel();
			timerUpdateTuning = null;
		}
			
		timerUpdateTuning = new Timer();
		timerUpdateTuning.schedule(new TimerTask() {
			@Override
            public void run() {
				timerUpdateTuning = null;
					
				Intent intent = new Intent();
				intent.setAction("com.SS201.FM.TURNING_CHANGED");
				sendBroadcast(intent);
				
				Intent intent_listChanged = new Intent();
				intent_listChanged.setAction("com.SS201.FM.LIST_CHANGED");
				sendBroadcast(intent_listChanged);
            }
		}, 800L);
	}
	
	/**
	 * One second after the last send it clears the write flag and, unless pushSync's own timer is
	 * pending, ends a showing sync with the success message.
	 */
	void restartTimer()
	{
		if(writingWaitTimer != null)
		{
			writingWaitTimer.cancel();
		}
		writingWaitTimer = new Timer();
		writingWaitTimer.schedule(new TimerTask()
		{
			@Override
			public void run() {
				isWaitingForWriteComplete = false;
				if (writingWaitTimerPush != null) return;
					runOnUiThread(new Runnable() {	// UI change require must run on main thread
						public void run() {				
							if (syncBtnProgressbar.getVisibility() == View.VISIBLE) {
								
								synccomp();
								syncAlert();
							}
						}
					});			
				}
			}, 1000L);
		}
	
	/**
	 * A location request resets a connect stuck in Connecting to ConnectNone and then connects; a
	 * provider change asks for location again unless the app is in the background.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				if (Common.isInBackground) return;
				requestLocationWhenActive();
			}
			
			if (action != null && action.equals("com.SS201.LOCATION_REQUESTED")) {
				
				if (SS201_sequence.getConnectState() == Common.BLEConnectState.Connecting) {
					SS201_sequence.changeStateTo(Common.BLEConnectState.ConnectNone);
				}
				performConnectBLE();
			}
		}
	};
	
	/**
	 * On sdk>=23 scanning needs ACCESS_COARSE_LOCATION
	 */
	public void requestLocationPermission() {
		// The request code is matched in onRequestPermissionsResult. Below API 23 the permission is
		// granted at install, so the connect goes ahead directly.
		if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				requestPermissions(new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION},Common.REQUEST_CODE_ACCESS_COARSE_LOCATION);
			else performConnectBLE();
		} else performConnectBLE();
	}
	
	/**
	 * A non-null Common.getResLocation means a location request is already pending, so the call
	 * returns. Otherwise it sets a callback that runs this method again once the user allows it,
	 * waits if a location request is needed, and connects if not.
	 */
	private void performConnectBLE() {
		if (Common.getResLocation() != null) return;
		
		Common.setResLocation(new requestLocationResult() {

			@Override
			public void result(boolean isGrant) {
				Common.setResLocation(null);

				if (isGrant) {
					if (SS201_sequence.getConnectState() == Common.BLEConnectState.Connecting) {
						SS201_sequence.changeStateTo(Common.BLEConnectState.ConnectNone);
					}
					performConnectBLE();
				}
			}
		});
		
		// wait for request GPS permission
		if (Common.isNeedRequestLocation(this)) return;
		
		Common.setResLocation(null);
		
		isExplicitConnect = true;
		// With remainTime set by a failed launch connect, the timeout is SS201_CONNECT_TIMEOUT
		// minus LAUCH_SCREEN_CONNECT_TIMEOUT; otherwise it is the full timeout.
		SS201_sequence.connect(Common.SS201_CONNECT_TIMEOUT - remainTime);
			remainTime = 0;
	}
		

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
        	// Granted: connect; denied or empty results: end the sync UI.
        	case Common.REQUEST_CODE_ACCESS_COARSE_LOCATION : {
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        			performConnectBLE();
        			return;
        		}
        		synccomp();
        		break;
        	}
        }
	}
	

	@Override
	protected void onActivityResult(boolean isBTOn) {
		super.onActivityResult(isBTOn);

		// A connect starts only once Bluetooth has been turned on.
		if (isBTOn) requestLocationPermission();
	}
	
	/**
	 * Stores the slider value in the volume field of the current mode and hands sending to
	 * Common.performSendSliderRealtime with MAIN_VOL; other modes send nothing.
	 */
	void updateVolBarToVolume(byte value) {
		switch (bleData.BLEDATA_MODE_APP) {
			case SS201_BLEData.SS201_MODE_MUSIC:
				bleData.BLEDATA_VOL_MUSIC = value;
				break;
	
			case SS201_BLEData.SS201_MODE_FM:
				bleData.BLEDATA_VOL_FM = value;
				break;
				
			case SS201_BLEData.SS201_MODE_DROWSY:
				bleData.BLEDATA_VOL_DROWSY = value;
				break;
				
			case SS201_BLEData.SS201_MODE_RELAX:
				bleData.BLEDATA_VOL_RELAX = value;
				break;
	
			default:
				return;
		}
		
		Common.performSendSliderRealtime(this, Common.SliderMode.MAIN_VOL);
	}
	
	@Override
	public void perform(Common.SliderMode token) {
		
		// Reads onChangingVol at call time, so a delayed call sends the newest slider position.
		byte value = onChangingVol;
		
		switch (bleData.BLEDATA_MODE_APP) {
			case SS201_BLEData.SS201_MODE_MUSIC:
				bleData.BLEDATA_VOL_MUSIC = value;
				break;
	
			case SS201_BLEData.SS201_MODE_FM:
				bleData.BLEDATA_VOL_FM = value;
				break;
				
			case SS201_BLEData.SS201_MODE_DROWSY:
				bleData.BLEDATA_VOL_DROWSY = value;
				break;
				
			case SS201_BLEData.SS201_MODE_RELAX:
				bleData.BLEDATA_VOL_RELAX = value;
				break;
	
			default:
				return;
		}
		
		bleData.sendVolume();
	}


	/**
	 * Copies the device volume of the current mode onto the slider; in FM mode it also broadcasts
	 * so the radio screen can update.
	 */
	void updateVolumeToVolBar() {
		switch (bleData.BLEDATA_MODE_APP) {
			case SS201_BLEData.SS201_MODE_MUSIC:
                sliderVol.setProgress((bleData.BLEDATA_VOL_MUSIC));
				break;
				
			case SS201_BLEData.SS201_MODE_FM:{
				
                sliderVol.setProgress((bleData.BLEDATA_VOL_FM));
                
                Intent intent = new Intent();
	    		intent.setAction("com.SS201.FM.VOLUME_CHANGED");
	    		sendBroadcast(intent);
	    		
				break;
			}
			case SS201_BLEData.SS201_MODE_DROWSY:
                sliderVol.setProgress((bleData.BLEDATA_VOL_DROWSY));
				break;
				
			case SS201_BLEData.SS201_MODE_RELAX:
                sliderVol.setProgress((bleData.BLEDATA_VOL_RELAX));
				break;

			default:
				break;
		}
	}
	
	/**
	 * change Locale, System may change Locale between Japanese or English
	 * need to hot reload because the UI will has Label Text.
	 */
	@Override
	public void onConfigurationChanged(Configuration conf) {
		// Any configuration change delivered here restarts the app through Common.doRestart.
		super.onConfigurationChanged(conf);

		Common.NSLog("localed changed");
		Common.doRestart(this);
	}
	
	@SuppressWarnings("unused")
	public void pushSandbox(View _v) {	// keep user interact 
	}


	/**
	 * 
	 * Call thread every 10 ms, then run this function to get time,
	 * 
	 * refresh current clock on the display
	 */
	
	class currentClockData implements Runnable {

		/**
		 * Runs on the scheduler thread every 10ms and posts the work to mHandler, which was made
		 * on the main thread in onCreate, so the views are only touched there.
		 */
		@Override
	    public void run() {
            // post a runnable to the handler
            mHandler.post(new Runnable() {
         	    @Override
                public void run() {
    				// Layout: 0 hour (0 to 11), 1 hour of day, 2 minute, 3 second, 4 AM/PM, 5 year
    				// narrowed to a byte, 6 month from 0, 7 day of month, 8 day of week from 1.
    				byte[] cur_time = new byte[9];
    		        // set time depend on system
    		        Calendar c = Calendar.getInstance();
    		        cur_time[0] = (byte)c.get(Calendar.HOUR);
    		        cur_time[1] = (byte)c.get(Calendar.HOUR_OF_DAY);
    		        cur_time[2] = (byte)c.get(Calendar.MINUTE);
    		        cur_time[3] = (byte)c.get(Calendar.SECOND);
    		        cur_time[4] = (byte)c.get(Calendar.AM_PM);
    		        cur_time[5] = (byte)c.get(Calendar.YEAR);
    		        cur_time[6] = (byte)c.get(Calendar.MONTH);
    		        cur_time[7] = (byte)c.get(Calendar.DAY_OF_MONTH);
    		        cur_time[8] = (byte)c.get(Calendar.DAY_OF_WEEK);
    		        
    		        //During the first action, put the first state as the current state 
    		        if(comparisonFlagTime == 0)
    		        {
    		        	// After a redraw the flag is 0, so the next tick records the shown second;
    		        	// later ticks in the same second then match it and skip the redraw.
    		        	comparisonDataTime = cur_time[3];
    		        	comparisonFlagTime = 1;
    		        }
    		        if(comparisonDataTime != cur_time[3])
    		        {
    		        	comparisonFlagTime = 0;
    		        	
    		        	//Update current time
    		             currentClock_View(cur_time);	// update UI on main thread
                    }
    		        
    		        //During the first action, put the first state as the current state 
    		        if(comparisonFlagDate == 0)
    		        {
    		        	comparisonDataDate = cur_time[7];
    		        	comparisonDataMonth = cur_time[6];
    		        	comparisonDataYear = cur_time[5];
    		        	comparisonFlagDate = 1;
    		        }
    		        //When date has updated
    		        if((comparisonDataDate != cur_time[7]) || (comparisonDataMonth != cur_time[6]) || (comparisonDataYear != cur_time[5]))
    		        {
    		        	// A change of day, month or year redraws the date; the next tick records
    		        	// the new date the same way the time is recorded.
    		        	comparisonFlagDate = 0;
    		        	
						//Update the date depending on the local language
						currentDate_View(cur_time);	// update UI on main thread
    		        }
    			}
            });
        }
    }
		
	private void getWindowsSize() {
	}
	
	/**
	 * The timer repeats each second until NotifyCheckTimerTask runs while connected and cancels
	 * it. Example: connected at 3s, bass is sent, the check runs at 4s, NotifyResetTask calls here
	 * at 5s, and the next check starts at 6s.
	 */
	final void checkForNotifyFuncWorking() {
		timerCheckBLENotifyFunc = new Timer();
		timerCheckBLENotifyFunc.schedule(new NotifyCheckTimerTask(this), 1000L, 1000L);
	}
}
