/*
 * Feeds a RecyclerView with the alarm list held in SS201_BLEData: one row per alarm, plus a
 * trailing footer row with an add button unless the list holds exactly Common.MAX_ALARM entries.
 * Each row's controls are shown, hidden or enabled according to the alarm's mode. Every tap or
 * toggle goes to the registered listener with the row position and a view id, and the screen
 * decides what to do with it. The list field is read once at construction, while the footer checks
 * read bleData.BLE_ALARM on each bind.
 */
package ss201;

import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Common;
import com.activity.R;
import com.bluetooth.SS201_BLEData;

import java.util.ArrayList;
import java.util.Locale;

public class ss201AlarmAdapter
		extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	/**
	 * View type of the footer; alarm rows use the adapter's default type, 0.
	 */
	private static final int FOOTER_VIEW = 1;

	/**
	 * The same list object SS201_BLEData holds when the adapter is built.
	 */
	private ArrayList<Common.AlarmInfo> mListItem = SS201_BLEData.shared().BLE_ALARM;
	private onItemClickListener mItemClickListener;
	private onItemCheckedChangeListener mOnItemCheckedChangeListener;
	private SS201_BLEData bleData = SS201_BLEData.shared();
	ss201AlarmAdapter() {}

	/**
	 * ss201_alarm_listをViewHolderにセット
	 * */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// フッターの場合はフッター用のレイアウトを返す
		if(viewType == FOOTER_VIEW){
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.ss201_alarm_add, parent, false);
			return new FooterViewHolder(view);
		}

		// 通常のレイアウトはアイテムのレイアウトをセットした ViewHolder を返す
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.ss201_alarm_list, parent, false);
		return new ListViewHolder(view);
	}

	/**
	 * 各アイテムのアラームリスト画面の設定（Visibility、OnClickListener、ラベルなど）
	 * */
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		boolean isOn = false;
		// このとき holder は getItemViewType に応じて動的に変わっている
		// フッターなら FooterViewHolder, 通常のセルなら ListViewHolder
		if(holder instanceof FooterViewHolder) {
			//footer
			FooterViewHolder footHolder = (FooterViewHolder) holder;
			// INVISIBLE keeps the footer's space while no alarm exists.
			if(bleData.BLE_ALARM.size()==0){
				footHolder.addView.setVisibility(View.INVISIBLE);
			}else{
				footHolder.addView.setVisibility(View.VISIBLE);
				// The button is greyed out and its listener removed if DEVICE_ALARM is 1, an alarm
				// is triggering, or BLEDATA_MODE_APP is not 1; clearing the listener also stops a
				// recycled footer from keeping an old handler.
				if(
						bleData.DEVICE_ALARM == 1 ||
								SS201_BLEData.shared().IS_ALARM_TRIGGERING ||
								bleData.BLEDATA_MODE_APP != 1
						){
					footHolder.addView.setImageResource(R.drawable.ss201_alarm_add_g);
					footHolder.addView.setEnabled(false);
					footHolder.addView.setOnClickListener(null);
				}else{
					footHolder.addView.setImageResource(R.drawable.ss201_alarm_add_w);
					footHolder.addView.setEnabled(true);
					footHolder.addView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The position here is the footer's, equal to the list size.
							if(mItemClickListener != null)mItemClickListener.onItemClick(v,
									position, R.id.addAlarmView);
						}
					});
				}
			}
		}else {
			ListViewHolder listHolder = (ListViewHolder) holder;
			Common.AlarmInfo dataObject = mListItem.get(position);
			// The swipe icon is INVISIBLE (keeping space) in DISABLE and LIST, VISIBLE in EDIT,
			// and GONE in the delete modes.
			if(dataObject.mode==Common.AlarmMode.ALARM_MODE_DISABLE ||
					dataObject.mode==Common.AlarmMode.ALARM_MODE_LIST){
				listHolder.swipView.setVisibility(View.INVISIBLE);
			}else if(dataObject.mode==Common.AlarmMode.ALARM_MODE_EDIT){
				listHolder.swipView.setVisibility(View.VISIBLE);
			}else{
				listHolder.swipView.setVisibility(View.GONE);
			}
			listHolder.swipView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemClickListener != null)
						mItemClickListener.onItemClick(v, position, R.id.item_swip);
				}
			});
			isOn=dataObject.on==1;
			if(dataObject.mode==Common.AlarmMode.ALARM_MODE_DISABLE ||
					dataObject.mode==Common.AlarmMode.ALARM_MODE_LIST){
				listHolder.swView.setVisibility(View.VISIBLE);
				// The old listener is removed before setChecked so that restoring the saved state
				// during bind does not fire onItemCheckedChanged; a fresh listener is attached
				// afterwards.
				listHolder.swView.setOnCheckedChangeListener(null);
				listHolder.swView.setChecked(isOn);
				// In DISABLE the toggle is shown but cannot be changed.
				if(dataObject.mode==Common.AlarmMode.ALARM_MODE_DISABLE) {
					listHolder.swView.setEnabled(false);
				}else{
					listHolder.swView.setEnabled(true);
				}
			}else {
				listHolder.swView.setVisibility(View.GONE);
			}
			// Attached even when the toggle is GONE; for that row it simply never fires.
			listHolder.swView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(mOnItemCheckedChangeListener != null)
						mOnItemCheckedChangeListener.onItemCheckedChanged(buttonView,
								isChecked, position, R.id.AppSw);
				}
			});

			// The edit control appears in EDIT and in both delete modes.
			if(dataObject.mode==Common.AlarmMode.ALARM_MODE_EDIT ||
					dataObject.mode==Common.AlarmMode.ALARM_MODE_LIST_DEL ||
					dataObject.mode==Common.AlarmMode.ALARM_MODE_EDIT_DEL){
				listHolder.editView.setVisibility(View.VISIBLE);
			}else{
				listHolder.editView.setVisibility(View.GONE);
			}

			listHolder.editView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mItemClickListener != null)mItemClickListener.onItemClick(v,
							position, R.id.item_edit);
				}
			});
			// The delete control appears only in the two delete modes.
			if(dataObject.mode==Common.AlarmMode.ALARM_MODE_LIST_DEL ||
					dataObject.mode==Common.AlarmMode.ALARM_MODE_EDIT_DEL){
				listHolder.delView.setVisibility(View.VISIBLE);
			}else{
				listHolder.delView.setVisibility(View.GONE);
			}
			listHolder.delView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mItemClickListener != null)mItemClickListener.onItemClick(v,
							position, R.id.item_del);
				}
			});
			final boolean finalIsOn = isOn;
			// Shows "sound, repeat"; Locale.JAPAN fixes the formatting locale regardless of the
			// device setting.
			listHolder.infoView.setText(String.format(Locale.JAPAN, "%s, %s",
					dataObject.getSoundDisplayString(),
					dataObject.getRepeatDisplayString()));
			// Grey when the alarm is disabled or switched off (on is not 1), white otherwise; the
			// time below follows the same rule.
			if(dataObject.mode==Common.AlarmMode.ALARM_MODE_DISABLE || !finalIsOn){
				listHolder.infoView.setTextColor(Color.GRAY);
			}else{
				listHolder.infoView.setTextColor(Color.WHITE);
			}
			listHolder.infoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemClickListener != null)mItemClickListener.onItemClick(v,
							position, R.id.AlarmInfo);
				}
			});
			// For example, hour 7 and minute 5 give "7:05"; the hour is not padded.
			listHolder.timeView.setText(String.format(Locale.JAPAN, "%d:%02d",
					dataObject.alarmHour, dataObject.alarmMinute));
			if(dataObject.mode==Common.AlarmMode.ALARM_MODE_DISABLE || !finalIsOn){
				listHolder.timeView.setTextColor(Color.GRAY);
			}else{
				listHolder.timeView.setTextColor(Color.WHITE);
			}
			listHolder.timeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemClickListener != null)mItemClickListener.onItemClick(v,
							position, R.id.AlarmTime);
				}
			});
		}
	}

	/**
	 * アラーム7個設定するとフッターレイアウト（アラーム追加レイアウト）を非表示
	 * */
	@Override
	public int getItemCount() {
		// With 3 alarms this returns 4, and row 3 is the footer. With exactly MAX_ALARM alarms the
		// count equals the list size, so the footer row never exists.
		if(mListItem.size()!=Common.MAX_ALARM){
			return mListItem.size() + 1;
		}else{
			return Common.MAX_ALARM;
		}
	}

	/**
	 * フッターの表示
	 * */
	@Override
	public int getItemViewType(int position) {
		// 最終行に表示するアイテム
		if( isLastRow(position) ){
			return FOOTER_VIEW;
		}
		// Alarm rows get the default type.
		return super.getItemViewType(position);
	}

	/**
	 * フッターレイアウトを最終行に設置
	 * */
	private boolean isLastRow(int position) {
		// The footer is the row just past the last alarm.
		return mListItem.size() == position;
	}

	public void setOnItemClickListener(onItemClickListener clickListener) {
		this.mItemClickListener = clickListener;
	}

	public interface onItemClickListener {
		/**
		 * id is the resource id of the control tapped, telling the listener which part of the row
		 * was used.
		 */
		void onItemClick(View view, int position, long id);
	}

	public void setOnItemCheckedChangeListener(onItemCheckedChangeListener checkedChangeListener) {
		this.mOnItemCheckedChangeListener = checkedChangeListener;
	}

	public interface onItemCheckedChangeListener {
		/**
		 * id is R.id.AppSw, the row's toggle.
		 */
		void onItemCheckedChanged(CompoundButton buttonView, boolean isChecked, int position, long id);
	}


	/**
	 * Looks up each row's controls once when the row is inflated, so binding does not search the
	 * view tree.
	 */
	static class ListViewHolder extends RecyclerView.ViewHolder{
		ImageView swipView;
		TextView timeView;
		ToggleButton swView;
		ImageView editView;
		TextView delView;
		TextView infoView;

		ListViewHolder(View v){
			super(v);
			swipView = v.findViewById(R.id.item_swip);
			timeView = v.findViewById(R.id.AlarmTime);
			swView = v.findViewById(R.id.AppSw);
			editView = v.findViewById(R.id.item_edit);
			delView = v.findViewById(R.id.item_del);
			infoView = v.findViewById(R.id.AlarmInfo);
		}
	}

	static class FooterViewHolder extends RecyclerView.ViewHolder {

		ImageView addView;
		ConstraintLayout addAlarmView;

		FooterViewHolder(View v){
			super(v);
			addView = v.findViewById(R.id.item_add);
			addAlarmView = v.findViewById(R.id.addAlarmView);
		}
	}

}
