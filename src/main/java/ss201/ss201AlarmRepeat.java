/*
 * Screen for choosing the weekdays on which an alarm repeats. It takes a boolean array under the
 * extra "ss201.ALARM_SETTING", shows a mark for each day that is set, and flips a day on each tap.
 * The back button returns the edited array with RESULT_OK. On resume and on each user interaction
 * it broadcasts "com.SS201.ALARM.NO_OPERATION", and it closes itself when
 * "com.SS201.ALARM.ALARM_REPEAT_CLOSE" arrives.
 */
package ss201;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;

import com.Common;
import com.activity.R;
import com.bluetooth.SS201_BLE;
import com.bluetooth.SS201_BLEData;

public class ss201AlarmRepeat extends BaseActivity {

	private boolean[] mRepeat;
	private Intent mIntent;
	/**
	 * Index 0 is Sunday and 6 is Saturday, matching the mRepeat indices; the two arrays run in
	 * parallel.
	 */
	int[] markId = {R.id.mark_sun,R.id.mark_mon,R.id.mark_tue,R.id.mark_wed,R.id.mark_thu,R.id.mark_fri,R.id.mark_sat};
	int[] textId = {R.id.text_sun,R.id.text_mon,R.id.text_tue,R.id.text_wed,R.id.text_thu,R.id.text_fri,R.id.text_sat};
	/**
	 * Number of days already set in the array received at start.
	 */
	int countCheckedItem;
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action == null) return;
			switch (action) {
				case "com.SS201.ALARM.ALARM_REPEAT_CLOSE":
					try{
						// Also unregistered in onDestroy; the second attempt's exception is
						// swallowed there.
						unregisterReceiver(alarmReceiver);
					}catch(Exception e){
					}
					finish();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ss201_alarm_repeat);
		screen=Common.ScreenState.ScreenState_AlarmRepeat;
		mIntent=getIntent();
		// The caller's array is indexed like markId and needs at least Common.DAYS_OF_WEEK
		// entries.
		mRepeat=mIntent.getBooleanArrayExtra("ss201.ALARM_SETTING");
		countCheckedItem=0;
		for(boolean b : mRepeat){
			if(b)countCheckedItem++;
		}
		WeekMarkView();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.SS201.ALARM.ALARM_REPEAT_CLOSE");
		registerReceiver(alarmReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			unregisterReceiver(alarmReceiver);
		}catch(Exception e){
		}
	}

	/**
	 * アクティビティーが見えるようになった時に呼び出される
	 * */
	@Override
	protected void onResume(){
		super.onResume();
		Common.appScreen=Common.ScreenState.ScreenState_AlarmRepeat;
		didSomeAction();
		// Tells the device which screen is showing.
		SS201_BLEData.shared().sendScreenState(Common.ScreenState.ScreenState_AlarmRepeat.getNumVal());
		//setLocation
		if(SS201_BLE.shared().getConnectState() != Common.BLEConnectState.Connected){
			Common.setResLocation(null);
			Intent newI = new Intent();
			newI.setAction("com.SS201.BLE_DISCONNECTED");
			sendBroadcast(newI);
		}else requestLocationWhenActive();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		didSomeAction();
	}

	/**
	 * 操作があったことをブロードキャストで通知する
	 * */
	private void didSomeAction(){
		Intent newI = new Intent();
		newI.setAction("com.SS201.ALARM.NO_OPERATION");
		sendBroadcast(newI);
	}

	/**
	 * 戻るボタンを押した時の設定値をセット
	 * */
	public void pushBackDisp(View v) {
		// Only this path returns RESULT_OK; leaving by the system back key keeps the default
		// RESULT_CANCELED.
		mIntent.putExtra("ss201.ALARM_SETTING", mRepeat);
		setResult(RESULT_OK, mIntent);
		finish();
	}

	/**
	 * repeatをクリックすることで曜日選択を1つずつ行う
	 */
	public void pushItemClick(View v){
		try {
			ConstraintLayout item = (ConstraintLayout) v;
			// Relies on the third child of the tapped row being its day label. For example, a row
			// whose child 2 has text_tue flips mRepeat[2] and the Tuesday mark.
			View childView = item.getChildAt(2);
			int id = childView.getId();
			for (int index = 0; index < Common.DAYS_OF_WEEK; index++) {
				if (id == textId[index]) {
					mRepeat[index] = !mRepeat[index];
					ImageView mark = findViewById(markId[index]);
					if (mRepeat[index]) mark.setVisibility(View.VISIBLE);
					else mark.setVisibility(View.INVISIBLE);
				}
			}
		}catch(Exception e){}
	}
	/**
	 * 初期repeat値をViewに反映させる
	 * */
	private void WeekMarkView(){
		// Makes the marks match the received array before any tap.
		for (int index = 0; index < Common.DAYS_OF_WEEK; index++) {
			ImageView mark = findViewById(markId[index]);
			if (mRepeat[index]) {
				 mark.setVisibility(View.VISIBLE);
			}
			else {
				mark.setVisibility(View.INVISIBLE);
			}
		}
	}
}
