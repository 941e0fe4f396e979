/*
 * Edits the station name of one radio channel, chosen by the index in the "ss201.RADIO_EDIT"
 * extra. onCreate reads that channel's item from the application object, shows its icon and
 * frequency, and puts its name in an edit field. An input filter on that field caps the name's
 * byte length. Save writes the name into the same item, stores it through the application and
 * returns RESULT_OK; back returns RESULT_CANCELED.
 */
package ss201;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.activity.R;

public class ss201RadioEdit extends Activity{
	private int selNo;
	private ss201App mApp;
	private Intent mIntent;
	private EditText editText;

	private final int RADIO_TEXT_MAX = 20;

	private ss201App.RadioChannelItem tmpItem;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ss201_radio_edit);

		mIntent = getIntent();
		selNo = mIntent.getIntExtra("ss201.RADIO_EDIT", 0);
		mApp = (ss201App)getApplication();

		int rsid = mApp.getRadioChannelID(selNo,true);
		((ImageView)findViewById(R.id.active_no)).setImageResource(rsid);

		tmpItem = mApp.getRadioItem(selNo);

		// An empty frequency is shown as "76.0" and also written into tmpItem, so a later save
		// passes it to setRadioItem.
		if (tmpItem.sFrequency.length() == 0) {
			tmpItem.sFrequency = "76.0";
		}
		((TextView)findViewById(R.id.active_frequency))
		.setText(tmpItem.sFrequency);

		editText = findViewById(R.id.edit_name);
		editText.setText(tmpItem.sStation);

		InputFilter[] filters = new InputFilter[1];
		filters[0] = new editFilter();
		editText.setFilters(filters);
	}

	protected void onResume() {
		super.onResume();
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

	}
	
	public void pushBackDisp(View v){
		setResult(RESULT_CANCELED,mIntent);
		finish();
	}

	public void pushSave(View v){
		EditText ed = findViewById(R.id.edit_name);
		Editable editable = ed.getText();

		// Do not save while the IME still has composing text
		Object[] sp = editable.getSpans(0,editable.length(), Object.class);
		boolean composing = false;
		if(sp != null) {
			for (Object s : sp) {
				// Any span with the SPAN_COMPOSING flag marks uncommitted IME text; the press is
				// then ignored and the screen stays open.
				if ((editable.getSpanFlags(s) & Spannable.SPAN_COMPOSING) ==
						Spannable.SPAN_COMPOSING) {
					composing = true;
				}
			}
		}

		if(composing == false) {
			String sName = editable.toString();
			Log.d("Save", sName+" "+sName.getBytes().length);

			ss201App.RadioChannelItem item = tmpItem;

			item.sStation = sName;
			mApp.setRadioItem(selNo, item);

			// Returns the index so the caller knows which channel changed.
			mIntent.putExtra("ss201.RADIO_EDIT", selNo);

			setResult(RESULT_OK, mIntent);
			finish();
		}
	}

	public void pushSeekDown(View v){
		Log.d("Push", "pushSeekDown");
	}

	public void pushSeekUp(View v){
		Log.d("Push", "pushSeekUp");
	}

	// Limits the station name to fewer than RADIO_TEXT_MAX bytes
	class editFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Non-empty Spanned input is returned unchanged, without the byte check.
			if (source.length() != 0 && source instanceof Spanned)
				return source;

			StringBuilder sb = new StringBuilder();
			// Bytes of the text kept outside the replaced range, in the default charset.
			int dssize = dest.toString().substring(0, dstart).getBytes().length+
					dest.toString().substring(dend).getBytes().length;
			for (int i = 0; i < end; i++) {
				// With dssize 17 and source "abc", "a" gives 18 and "ab" gives 19, but "abc"
				// reaches 20 and stops, so only "ab" is inserted.
				if(source.toString().substring(0,i+1).getBytes().length+dssize >= RADIO_TEXT_MAX){
					break;
				}
				sb.append(source.charAt(i));
			}
			return sb;
		}
	}
	
}
