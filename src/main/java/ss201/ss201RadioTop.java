/*
 * Runs the FM radio screen of an SS201 device reached over BLE: a list of preset channels with
 * swipe-to-delete, a volume slider, the current frequency and channel badge, and an inline
 * station-name editor. Channel, volume and alarm data live in the SS201_BLEData singleton, and the
 * screen state and a snapshot of the current channel (Common.appScreen, Common.fmCurrentTem) live
 * in Common, so other screens share them. User actions change that shared data and then call a
 * bleData send method. Broadcasts from the BLE layer come back through fmReceiver and redraw the
 * slider, the list or the current channel. There are three modes: plain list, list edit
 * (mRadioEdit), and name editing (editingFM non-null). pushEdit, pushDone and pushCancel move
 * between them.
 */
package ss201;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Common;
import com.activity.R;
import com.bluetooth.SS201_BLE;
import com.bluetooth.SS201_BLEData;
import com.view.SwipeHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the SwipeHelper callback through canSwipe, and as the Common.Execute target through
 * perform, which sends the FM volume.
 */
public class ss201RadioTop extends BaseActivity implements SwipeHelper.SwipeHelperCB, Common.Execute {

    public static final String RADIO_EDIT = "ss201.RADIO_EDIT";

    SS201_BLEData bleData;
    private ss201App mApp;
    /**
     * Index of the preset last picked in list mode, persisted through mApp.setRadioSelect.
     */
    private int activeChannel;//radio switch
    RecyclerView mRecyclerView;
    private ss201RadioAdapter mListAdapter;
    /**
     * Last slider progress, narrowed to a byte, so progress values above 127 wrap to negative
     * bytes.
     */
    private byte mSetVolume;
    /**
     * Volume that perform copies into bleData before sending, set by both user-driven slider
     * paths.
     */
    byte onChangingVol;

    ImageButton btnBack;
    TextView btnCancel;
    TextView btnDone;
    TextView btnEdit;
    SeekBar sliderVol;
    View volBG;

    /**
     * Limit counted in encoded bytes, not characters; ensure19Byte enforces it.
     */
    private final int RADIO_TEXT_MAX_LENGTH = 19;

    /**
     * True while the preset list is in edit mode; pushEdit derives it from whether btnDone was
     * hidden.
     */
    private boolean mRadioEdit = false;
    /**
     * Preset whose name is being typed; non-null means the name-editor screen is showing.
     */
    Common.FMInfo editingFM = null;
    /**
     * Start offset of the last text change, or -1 when no name edit awaits the keyboard closing;
     * the global layout listener resets it.
     */
    int stationnameEditIdx = -1;
    String stationNameEdtingText = "";
    /**
     * Set when a name edit is saved or cancelled, so the list is shown again only after the
     * keyboard has gone.
     */
    boolean requestFMListToShow = false;

    EditText txtStationName;
    ImageView btnVolMin;
    ImageView btnVolMax;

    private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Every progress change is recorded, but only user-driven ones (b true) are pushed to
            // the device, so setProgress calls from broadcasts do not echo back.
            mSetVolume = (byte) i;

            if (b) {
                bleData.BLEDATA_VOL_FM = mSetVolume;
                onChangingVol = bleData.BLEDATA_VOL_FM;
                Common.performSendSliderRealtime(ss201RadioTop.this, Common.SliderMode.FM_VOL);
                // The timestamp tag lets the VOLUME_CHANGED broadcast ignore device updates for
                // 300 ms after the user touched the slider.
                sliderVol.setTag(System.currentTimeMillis());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            sliderVol.setTag(System.currentTimeMillis());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends the final position once more when the finger lifts, and refreshes the
            // timestamp.
            bleData.BLEDATA_VOL_FM = (byte)seekBar.getProgress();
            onChangingVol = bleData.BLEDATA_VOL_FM;
            Common.performSendSliderRealtime(ss201RadioTop.this, Common.SliderMode.FM_VOL);
            sliderVol.setTag(System.currentTimeMillis());
        }
    };

    /**
     * Dispatches by resID, the id of the part tapped, which may be the row body, the swipe handle,
     * the delete button or the edit button.
     */
    private final ss201RadioAdapter.onItemClickListener mOnItemClickListener = new ss201RadioAdapter.onItemClickListener() {
        @Override
        public void onItemClick(View v, int pos, long resID) {
            // While a swipe button is open, any tap only closes it and does nothing else.
            if (swipeHelper.isEditMode()) {
                swipeHelper.clearEditState();
                return;
            }

            Common.FMInfo fm = bleData.BLEDATA_FM_CHANNEL_LIST.get(pos);
            switch ((int) resID) {
                case R.id.channel:
                case R.id.channel_name:
                    if (mRadioEdit) {
                        switchToEditScreen(pos, fm);
                    }
                    else {
                        // Empty preset slots cannot be selected in list mode.
                        if (fm.channelFrequency == null || fm.channelFrequency.length() == 0) {
                            return;
                        }

                        activeChannel = pos;
                        mApp.setRadioSelect(activeChannel);

                        clickHandlerOfChannel(pos);
                    }
                    break;

                // Only one row can show its delete control, so any other row in delete mode is put
                // back first.
                case R.id.item_swip:
                    clearDeleteMode();
                    fm.mode = Common.FMRowMode.MODE_EDIT_DEL;
                    mListAdapter.notifyItemChanged(pos);
                    break;
                // Clears the slot locally, in the app's stored data and on the device, then
                // repairs anything that referred to it.
                case R.id.item_del:
                    mApp.clrRadioItem(pos);
                    Common.FMInfo item = bleData.BLEDATA_FM_CHANNEL_LIST.get(pos);
                    item.channelFrequency = null;
                    item.channelName = null;
                    bleData.sendDeleteFMChannel(item);

                    // If the deleted preset was the current channel, the badge and name are hidden
                    // (channelNo -1), but the frequency stays on screen.
                    if (item.channelNo == bleData.BLEDATA_CURRENT_CHANNEL.channelNo) {
                        bleData.BLEDATA_CURRENT_CHANNEL.channelNo = -1;
                        bleData.BLEDATA_CURRENT_CHANNEL.channelName = "";
                        Common.fmCurrentTem.channelNo = -1;
                        updateScreen(bleData.BLEDATA_CURRENT_CHANNEL, false);
                    }

                    // The row goes back to the mode of the surrounding list.
                    if (mRadioEdit) {
                        fm.mode = Common.FMRowMode.MODE_EDIT;
                    }
                    else {
                        fm.mode = Common.FMRowMode.MODE_LIST;
                    }
                    fm.channelFrequency = null;
                    fm.channelName = null;
                    mListAdapter.notifyItemChanged(pos);

                    // An alarm whose sound is a preset stores the preset number plus 6. For
                    // example, channelNo 2 matches alarmSound 8. Such alarms are switched to sound
                    // 1 and re-sent.
                    for (Common.AlarmInfo alarm : bleData.BLE_ALARM) {
                        if ((alarm.alarmSound - 6) == item.channelNo) {
                            alarm.alarmSound = 1;//default
                            bleData.sendAlarmInfo(alarm);
                        }
                    }
                    break;
                case R.id.item_edit:
                    switchToEditScreen(pos, fm);
                    break;
            }
        }
    };
    SwipeHelper swipeHelper;

    /**
     * Wires the list, swipe helper, slider, buttons, name field, broadcasts and layout listener,
     * and sets every preset to list mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ss201_radio_top);
        bleData = SS201_BLEData.shared();
        screen = Common.ScreenState.ScreenState_FM;

        mApp = (ss201App) getApplication();

        activeChannel = mApp.getRadioSelect();

        mRecyclerView = findViewById(R.id.list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        mListAdapter = new ss201RadioAdapter();

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mListAdapter);
        mListAdapter.setOnItemClickListener(mOnItemClickListener);

        // 58 dp scaled to pixels by display density, e.g. 116 px at density 2.0.
        swipeHelper = new SwipeHelper(this, mRecyclerView, (int) (58f * getResources().getDisplayMetrics().density)) {
            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> buttons) {
                buttons.add(new UnderlayButton(
                        ss201App.getAppContext().getResources().getString(R.string.delete),
                        Color.parseColor("#FF3C30"),
                        17,
                        new UnderlayButtonClickListener() {
                            @Override
                            public void onClick(int pos) {
                                // Closes the swipe and then reuses the item_del path with a null
                                // view, so swipe-delete and the delete button behave the same.
                                swipeHelper.clearEditState();
                                mOnItemClickListener.onItemClick(null, pos, R.id.item_del);
                            }
                        }
                ));
            }
        };
        swipeHelper.delegate = this;

        sliderVol = findViewById(R.id.seekBarVolume);
        sliderVol.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        // The tag starts as a Long 0, so the receiver's cast to long works and the first broadcast
        // sees a very large difference and applies the volume.
        sliderVol.setTag((long) 0);
        // Programmatic setProgress reaches onProgressChanged with fromUser false, so this initial
        // value is not sent back to the device.
        sliderVol.setProgress(bleData.BLEDATA_VOL_FM);
        volBG = findViewById(R.id.volBG);

        btnDone = findViewById(R.id.action_complete);
        btnEdit = findViewById(R.id.action_edit);
        btnBack = findViewById(R.id.action_up);
        btnCancel = findViewById(R.id.action_cancel);
        btnVolMin = findViewById(R.id.volMin);
        btnVolMax = findViewById(R.id.volMax);


        // Must run before the editor listener below is attached, because it is what assigns
        // txtStationName.
        stationNameEditorSetting();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.SS201.FM.VOLUME_CHANGED");
        intentFilter.addAction("com.SS201.FM.LIST_CHANGED");
        intentFilter.addAction("com.SS201.FM.CURRENT_CHANGED");
        intentFilter.addAction("com.SS201.FM.TURNING_CHANGED");

        intentFilter.addAction("com.SS201.NEED_CLEAR_WHEN_BLE_CONNECTED");
        intentFilter.addAction("com.SS201.BLE_DISCONNECTED");
        // Unregistered in onDestroy.
        registerReceiver(fmReceiver, intentFilter);

        final ss201RadioTop self = this;
        TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Done hides the keyboard; returning true consumes every editor action, including
                // ones other than Done.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(self);
                }

                return true;
            }
        };
        txtStationName.setOnEditorActionListener(listener);

        final ConstraintLayout contentView = findViewById(R.id.ss201_radio_top);
        // After the first layout, does work only while a name edit is pending; the first pass also
        // sizes the list cells.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (stationnameEditIdx == -1 && mListAdapter.cellHeight != -1) {
                    return;
                }

                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();
                // Keyboard height is the gap between the root height and the visible bottom. It
                // counts as closed at 15% or less: root 2000 px with visible bottom 1800 gives
                // 200, which is at most 300, so closed.
                double keypadHeight = screenHeight - r.bottom;
                if (keypadHeight <= screenHeight * 0.15 && stationnameEditIdx != -1) {

                    stationnameEditIdx = -1;
                    // The byte limit is applied once typing ends with the keyboard closed, not on
                    // every keystroke.
                    ensure19Byte();

                    // The list reappears only after the keyboard is gone; pushCancel and pushEdit
                    // request this.
                    if (requestFMListToShow) {
                        requestFMListToShow = false;
                        showEditScreenForChannel();
                    }
                }

                if (mListAdapter.cellHeight == -1) {
                    // Each cell is a fifth of the list height, e.g. 1000 px gives 200 px, so five
                    // presets fill the list; cellHeight -1 means not yet measured.
                    mListAdapter.cellHeight = (int) Math.floor((float)mRecyclerView.getHeight() / 5);
                    mListAdapter.notifyDataSetChanged();
                }
            }
        });

        txtStationName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any change marks a name edit as pending, and its start offset is recorded for
                // the layout listener.
                stationnameEditIdx = start;
                stationNameEdtingText = txtStationName.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Every preset starts in list mode whenever the screen is created.
        for (Common.FMInfo chaNel : bleData.BLEDATA_FM_CHANNEL_LIST) {
            chaNel.mode = Common.FMRowMode.MODE_LIST;
        }
    }

    /**
     * Truncates the name so its default-charset encoding (UTF-8 on Android) fits 19 bytes, cutting
     * only between characters. Seven 3-byte characters make 21 bytes: after six the total is 18,
     * and the seventh brings it to 21, so the text becomes the first six characters.
     */
    private void ensure19Byte() {
        stationNameEdtingText = txtStationName.getText().toString();
        if (stationNameEdtingText.getBytes().length <= RADIO_TEXT_MAX_LENGTH) {
            return;
        }

        int byteLenTotal = 0;
        for (int i = 0; i < stationNameEdtingText.length(); i++) {
            String oneChar = stationNameEdtingText.substring(i, i+1);
            byteLenTotal += oneChar.getBytes().length;
            if (byteLenTotal > RADIO_TEXT_MAX_LENGTH) {
                txtStationName.setText(stationNameEdtingText.substring(0, i));
                // The caret moves to the end after truncation so typing continues there.
                txtStationName.setSelection(txtStationName.getText().length());
                return;
            }
        }
    }

    /**
     * Makes the name field read-only by stashing its key listener in the view tag and clearing it;
     * showEditScreenForChannel puts it back from the tag.
     */
    private void stationNameEditorSetting() {
        txtStationName = findViewById(R.id.stationName);

        setPlaceHolder();
        txtStationName.setTag(txtStationName.getKeyListener());//store
        //disable edit
        txtStationName.setKeyListener(null);

        // Long press and text selection are blocked, and the action-mode callback refuses to
        // start, so no cut or paste menu appears.
        txtStationName.setLongClickable(false);
        txtStationName.setTextIsSelectable(false);
        txtStationName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        txtStationName.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });
    }

    /**
     * Hides the soft keyboard for whatever view has focus, or for a throwaway view when none does.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A hint is shown only while the list is hidden, that is, on the name editor.
     */
    private void setPlaceHolder() {
        if (mRecyclerView.getVisibility() == View.VISIBLE) {
            txtStationName.setHint("");
        }
        else {
            txtStationName.setHint(R.string.stationNamePlaceholder);
        }
    }

    /**
     * Makes the preset at pos the current channel, copies it to fmCurrentTem, sends the choice to
     * the device and redraws; in list edit mode it first opens the name editor.
     */
    private void clickHandlerOfChannel(int pos) {
        Common.FMInfo radio = bleData.BLEDATA_FM_CHANNEL_LIST.get(pos);

        // In list edit mode the chosen preset becomes editingFM, and the device is told the
        // name-edit screen is open before the editor is shown.
        if (mRadioEdit) {
            editingFM = radio;
            Common.appScreen = Common.ScreenState.ScreenState_FM_EDIT_SCREEN;
            bleData.sendScreenState(Common.appScreen.getNumVal());

            showEditScreenForChannel();
        }
        // screen follows Common.appScreen on every path, including plain list mode.
        screen = Common.appScreen;

        // An empty slot gets a temporary FMInfo carrying the frequency now on screen, or "76.0"
        // when the display is blank, so the slot can take the tuned frequency.
        if (radio.channelFrequency == null) {
            Common.FMInfo additionalFM = Common.shared().new FMInfo();
            additionalFM.channelNo = radio.channelNo;
            additionalFM.channelName = radio.channelName;

            TextView activeFre = findViewById(R.id.active_frequency);
            String frequency = activeFre.getText().toString();
            if (frequency.length() == 0) {
                frequency = "76.0";
            }
            additionalFM.channelFrequency = frequency;
            radio = additionalFM;
        }
        bleData.BLEDATA_CURRENT_CHANNEL.channelNo = radio.channelNo;
        bleData.BLEDATA_CURRENT_CHANNEL.channelName = radio.channelName;
        bleData.BLEDATA_CURRENT_CHANNEL.channelFrequency = radio.channelFrequency;

        // fmCurrentTem keeps the chosen preset number, so pushCancel, pushEdit and updateTuning
        // can restore it when several presets share one frequency.
        Common.fmCurrentTem.channelNo = bleData.BLEDATA_CURRENT_CHANNEL.channelNo;
        Common.fmCurrentTem.channelFrequency = bleData.BLEDATA_CURRENT_CHANNEL.channelFrequency;
        Common.fmCurrentTem.channelName = bleData.BLEDATA_CURRENT_CHANNEL.channelName;

        bleData.sendSelectedFMChannel();

        updateScreen(radio, false);
        txtStationName.setSelection(txtStationName.getText().length());
    }

    /**
     * Toggles between the name editor (editingFM non-null) and the list view, hiding or showing
     * the volume controls and list, relabelling the buttons and enabling or disabling the field.
     */
    private void showEditScreenForChannel() {
        boolean enterEditStationName = editingFM != null;

        int status = View.VISIBLE;
        if (enterEditStationName) {
            status = View.INVISIBLE;
        }
        sliderVol.setVisibility(status);
        volBG.setVisibility(status);
        btnVolMin.setVisibility(status);
        btnVolMax.setVisibility(status);
        mRecyclerView.setVisibility(status);
        findViewById(R.id.viewLine).setVisibility(status);
        if (enterEditStationName) {
            btnDone.setText(R.string.cancel);
            btnEdit.setText(R.string.save);
            btnEdit.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);

            txtStationName.setEnabled(true);

            txtStationName.setHint(R.string.stationNamePlaceholder);
            // Restores the key listener stashed in the tag so the field accepts typing again.
            txtStationName.setKeyListener((KeyListener)txtStationName.getTag());
            // The soft keyboard is requested only if the field actually took focus.
            if (txtStationName.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(txtStationName, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        else {
            btnDone.setText(R.string.done);
            btnEdit.setText(R.string.edit);
            btnEdit.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.GONE);

            txtStationName.setEnabled(false);

            txtStationName.setHint("");
            // Stashes the live listener again before clearing it, so the next entry into the
            // editor can restore it.
            txtStationName.setTag(txtStationName.getKeyListener());//store
            txtStationName.setKeyListener(null);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onResume() {
        super.onResume();

        // A name edit cannot continue without a connection, so the screen closes instead.
        if (SS201_BLE.shared().getConnectState() != Common.BLEConnectState.Connected && editingFM != null) {
            Common.setResLocation(null);
            finish();
        }
        // Any screen state other than the two FM edit states is reset to plain FM before being
        // sent to the device.
        if (Common.appScreen != Common.ScreenState.ScreenState_FM_EDIT
                && Common.appScreen != Common.ScreenState.ScreenState_FM_EDIT_SCREEN) {
            Common.appScreen = Common.ScreenState.ScreenState_FM;
        }
        bleData.sendScreenState(Common.appScreen.getNumVal());
        screen = Common.appScreen;

        ImageButton btnNFM = findViewById(R.id.btnSeekNext);

        View.OnTouchListener nextOnTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() ==MotionEvent.ACTION_DOWN){
                    // Seek press and release are sent separately. The second argument is true
                    // while the list is hidden, which is the name-editor screen.
                    bleData.sendNextFrequency(true, mRecyclerView.getVisibility() == View.INVISIBLE);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    bleData.sendNextFrequency(false, mRecyclerView.getVisibility() == View.INVISIBLE);
                }

                // return false, the click event can be responded later
                return false;
            }
        };

        btnNFM.setOnTouchListener(nextOnTouch);

        ImageButton btnPFM = findViewById(R.id.btnSeekPre);

        View.OnTouchListener priviousOnTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() ==MotionEvent.ACTION_DOWN){
                    bleData.sendPreviousFrequency(true, mRecyclerView.getVisibility() == View.INVISIBLE);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    bleData.sendPreviousFrequency(false, mRecyclerView.getVisibility() == View.INVISIBLE);
                }

                // return false, the click event can be responded later
                return false;
            }
        };

        btnPFM.setOnTouchListener(priviousOnTouch);

        requestLocationWhenActive();

        // With no current channel or frequency, a placeholder is shown: channelNo -1 hides the
        // badge and the frequency reads "0.0".
        Common.FMInfo fmItem = bleData.BLEDATA_CURRENT_CHANNEL;
        if (fmItem == null || fmItem.channelFrequency == null) {
            fmItem = Common.shared().new FMInfo();
            fmItem.channelNo = -1;
            fmItem.channelName = null;
            fmItem.channelFrequency = "0.0";
        }
        updateScreen(fmItem, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(fmReceiver);
    }

    public void pushBackDisp(View v) {
        finish();
    }

    /**
     * Moves to the plain FM screen state, then lets pushEdit either save the name being edited or
     * toggle list edit mode.
     */
    public void pushDone(View v) {
        Common.appScreen = Common.ScreenState.ScreenState_FM;
        bleData.sendScreenState(Common.ScreenState.ScreenState_FM.getNumVal());
        screen = Common.appScreen;

        pushEdit(v);
    }

    /**
     * Throws away the typed name, works out again which preset matches the current frequency,
     * returns to list edit mode and asks for the list to reappear once the keyboard closes.
     */
    public void pushCancel(View v) {
        bleData.BLEDATA_CURRENT_CHANNEL.channelName = "";
        bleData.BLEDATA_CURRENT_CHANNEL.channelNo = -1;

        for (Common.FMInfo fmInfo : bleData.BLEDATA_FM_CHANNEL_LIST) {
            // The first preset with the same frequency wins; if none matches, channelNo stays -1
            // and the name stays blank.
            if (fmInfo.channelFrequency == null || !fmInfo.channelFrequency.equals(bleData.BLEDATA_CURRENT_CHANNEL.channelFrequency)) {
                continue;
            }
            bleData.BLEDATA_CURRENT_CHANNEL.channelName = fmInfo.channelName;
            bleData.BLEDATA_CURRENT_CHANNEL.channelNo = fmInfo.channelNo;
            break;
        }

        // Prefers the remembered preset when it has the same frequency and its slot is still
        // filled. If presets 0 and 3 both hold 90.1 and 3 was chosen, the loop finds 0 but this
        // restores 3.
        if (Common.fmCurrentTem.channelNo != -1
                && bleData.BLEDATA_CURRENT_CHANNEL.channelFrequency.equals(Common.fmCurrentTem.channelFrequency)
                && bleData.BLEDATA_FM_CHANNEL_LIST.get(Common.fmCurrentTem.channelNo).channelFrequency != null) {
            bleData.BLEDATA_CURRENT_CHANNEL.channelNo = Common.fmCurrentTem.channelNo;
            bleData.BLEDATA_CURRENT_CHANNEL.channelName = Common.fmCurrentTem.channelName;
        }

        Common.appScreen = Common.ScreenState.ScreenState_FM_EDIT;
        screen = Common.appScreen;

        bleData.sendScreenState(Common.ScreenState.ScreenState_FM_EDIT.getNumVal());

        this.editingFM = null;
        requestFMListToShow = true;

        txtStationName.setEnabled(false);
        hideKeyboard(this);

        updateScreen(bleData.BLEDATA_CURRENT_CHANNEL, false);
    }
    /**
     * Saves the typed name when the name editor is open; otherwise flips the list between list
     * mode and edit mode.
     */
    public void pushEdit(View v) {
        if (editingFM != null) {
            ensure19Byte();
            // Saving needs a connection; otherwise a non-cancelable dialog with a no-op OK button
            // is shown and the editor stays open.
            if (SS201_BLE.shared().getConnectState() != Common.BLEConnectState.Connected) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(R.string.syncng);
                alertDialogBuilder.setCancelable(false);

                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                return;
            }

            // The preset takes the typed name and the frequency now tuned, so saving a name also
            // stores the current frequency in that slot.
            editingFM.channelName = txtStationName.getText().toString();
            editingFM.channelFrequency = bleData.BLEDATA_CURRENT_CHANNEL.channelFrequency;

            bleData.BLEDATA_CURRENT_CHANNEL.channelName = editingFM.channelName;
            Common.fmCurrentTem.channelName = editingFM.channelName;
            Common.fmCurrentTem.channelFrequency = editingFM.channelFrequency;

            Common.NSLog("before no: " + bleData.BLEDATA_CURRENT_CHANNEL.channelNo + " name: " + bleData.BLEDATA_CURRENT_CHANNEL.channelName);

            // The device is sent the update before the list redraws with the new name.
            bleData.sendUpdateFMChannel();
            mListAdapter.notifyDataSetChanged();

            // Same re-matching as pushCancel, without the filled-slot check; when the remembered
            // preset does not match, fmCurrentTem adopts the matched one.
            bleData.BLEDATA_CURRENT_CHANNEL.channelName = "";
            bleData.BLEDATA_CURRENT_CHANNEL.channelNo = -1;

            for (Common.FMInfo fmInfo : bleData.BLEDATA_FM_CHANNEL_LIST) {
                if (fmInfo.channelFrequency == null || !fmInfo.channelFrequency.equals(bleData.BLEDATA_CURRENT_CHANNEL.channelFrequency)) {
                    continue;
                }
                bleData.BLEDATA_CURRENT_CHANNEL.channelName = fmInfo.channelName;
                bleData.BLEDATA_CURRENT_CHANNEL.channelNo = fmInfo.channelNo;
                break;
            }

            if (Common.fmCurrentTem.channelNo != -1
                    && bleData.BLEDATA_CURRENT_CHANNEL.channelFrequency.equals(Common.fmCurrentTem.channelFrequency)) {
                bleData.BLEDATA_CURRENT_CHANNEL.channelNo = Common.fmCurrentTem.channelNo;
                bleData.BLEDATA_CURRENT_CHANNEL.channelName = Common.fmCurrentTem.channelName;
            }
            else {
                Common.fmCurrentTem.channelNo = bleData.BLEDATA_CURRENT_CHANNEL.channelNo;
                Common.fmCurrentTem.channelName = bleData.BLEDATA_CURRENT_CHANNEL.channelName;
            }

            this.editingFM = null;
            requestFMListToShow = true;

            txtStationName.setEnabled(false);
            hideKeyboard(this);

            updateScreen(bleData.BLEDATA_CURRENT_CHANNEL, false);

            Common.NSLog("after no: " + bleData.BLEDATA_CURRENT_CHANNEL.channelNo + " name: " + bleData.BLEDATA_CURRENT_CHANNEL.channelName);

            Common.appScreen = Common.ScreenState.ScreenState_FM_EDIT;
            screen = Common.appScreen;

            // The edit screen state is sent again after 200 ms on a Timer thread; the task cancels
            // its own timer so the thread ends after one run.
            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    t.cancel();
                    bleData.sendScreenState(Common.ScreenState.ScreenState_FM_EDIT.getNumVal());
                }
            }, 200);

            return;
        }

        // A hidden btnDone means list mode, so this call enters edit mode; a visible one means it
        // leaves it.
        mRadioEdit = btnDone.getVisibility() == View.GONE;
        btnBack.setVisibility(mRadioEdit ? View.GONE : View.VISIBLE);
        btnEdit.setVisibility(mRadioEdit ? View.INVISIBLE : View.VISIBLE);
        btnDone.setVisibility(mRadioEdit ? View.VISIBLE : View.GONE);


        // Snapshots the current channel so edits and cancels can restore its preset number later.
        Common.fmCurrentTem.channelNo = bleData.BLEDATA_CURRENT_CHANNEL.channelNo;
        Common.fmCurrentTem.channelFrequency = bleData.BLEDATA_CURRENT_CHANNEL.channelFrequency;
        Common.fmCurrentTem.channelName = bleData.BLEDATA_CURRENT_CHANNEL.channelName;

        if (mRadioEdit) {
            Common.appScreen = Common.ScreenState.ScreenState_FM_EDIT;
            bleData.sendScreenState(Common.ScreenState.ScreenState_FM_EDIT.getNumVal());
        }
        else {
            Common.appScreen = Common.ScreenState.ScreenState_FM;
        }
        screen = Common.appScreen;

        // Any open swipe is closed before the rows switch mode.
        swipeHelper.clearEditState();
        listItemModeChange();
        this.editingFM = null;
    }

    /**
     * Sends the volume last set by the slider, whatever the slider mode passed in.
     */
    @Override
    public void perform(Common.SliderMode mode) {
        bleData.BLEDATA_VOL_FM = onChangingVol;

        bleData.sendVolume();
    }

    /**
     * Opens the name editor for a row only when connected, the row is in edit mode, and every
     * filled preset is already in edit mode. Otherwise it just clears delete mode.
     */
    private void switchToEditScreen(int pos, Common.FMInfo fm) {
        if (!Common.isConnectedToSS201()) {
            return;
        }

        boolean needRefresh = false;
        for (Common.FMInfo rd : bleData.BLEDATA_FM_CHANNEL_LIST) {
            if (!isItemDisable(rd.channelNo) && rd.mode != Common.FMRowMode.MODE_EDIT) {
                needRefresh = true;
                break;
            }
        }

        clearDeleteMode();

        if (fm.mode == Common.FMRowMode.MODE_EDIT && !needRefresh) {
            clickHandlerOfChannel(pos);
        }
    }

    /**
     * Puts rows in delete mode back to edit mode and redraws only those rows; idx tracks the list
     * position for notifyItemChanged.
     */
    private void clearDeleteMode() {
        int idx = 0;
        for (Common.FMInfo rd : bleData.BLEDATA_FM_CHANNEL_LIST) {
            if (rd.mode == Common.FMRowMode.MODE_EDIT_DEL) {
                rd.mode = Common.FMRowMode.MODE_EDIT;
                mListAdapter.notifyItemChanged(idx);
            }
            idx++;
        }
    }

    /**
     * Flips the first five presets between list and edit mode, with delete mode going back to
     * list; it expects the list to hold at least five entries.
     */
    private void listItemModeChange() {
        for (int i = 0; i < 5; i++) {
            Common.FMInfo radio = bleData.BLEDATA_FM_CHANNEL_LIST.get(i);
            switch (radio.mode) {
                case MODE_LIST:
                    radio.mode = Common.FMRowMode.MODE_EDIT;
                    break;
                case MODE_EDIT:
                    radio.mode = Common.FMRowMode.MODE_LIST;
                    break;
                case MODE_EDIT_DEL:
                    radio.mode = Common.FMRowMode.MODE_LIST;
                    break;

                default:
                    break;
            }
        }
        mListAdapter.notifyDataSetChanged();
    }

    void updateTable() {
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws volume, list and current channel after the presets were cleared on reconnect.
     */
    private void updateNewData() {
        sliderVol.setProgress(bleData.BLEDATA_VOL_FM);//update volume

        if (mRecyclerView == null) {//screen is not loaded
            return;
        }

        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateScreen(bleData.BLEDATA_CURRENT_CHANNEL, false);
    }

    /**
     * Outside the name editor, the current channel's number and name are re-derived from the new
     * frequency as in pushCancel. While editing, updateScreen is told to change only the
     * frequency, so the typed name is kept.
     */
    private void updateTuning() {
        if (editingFM == null) {
            bleData.BLEDATA_CURRENT_CHANNEL.channelName = "";
            bleData.BLEDATA_CURRENT_CHANNEL.channelNo = -1;

            for (Common.FMInfo fmInfo : bleData.BLEDATA_FM_CHANNEL_LIST) {
                if (fmInfo.channelFrequency == null || !fmInfo.channelFrequency.equals(bleData.BLEDATA_CURRENT_CHANNEL.channelFrequency)) {
                    continue;
                }
                bleData.BLEDATA_CURRENT_CHANNEL.channelName = fmInfo.channelName;
                bleData.BLEDATA_CURRENT_CHANNEL.channelNo = fmInfo.channelNo;
                break;
            }

            if (Common.fmCurrentTem.channelNo != -1
                    && bleData.BLEDATA_CURRENT_CHANNEL.channelFrequency.equals(Common.fmCurrentTem.channelFrequency)
                    && bleData.BLEDATA_FM_CHANNEL_LIST.get(Common.fmCurrentTem.channelNo).channelFrequency != null) {
                bleData.BLEDATA_CURRENT_CHANNEL.channelNo = Common.fmCurrentTem.channelNo;
                bleData.BLEDATA_CURRENT_CHANNEL.channelName = Common.fmCurrentTem.channelName;
            }
        }

        updateScreen(bleData.BLEDATA_CURRENT_CHANNEL, editingFM != null);
    }

    /**
     * The frequency comes from fm when it has one, otherwise it stays as displayed, with "0.0" if
     * the display is blank. In editing mode the routine stops there and leaves the badge and name
     * alone.
     */
    private void updateScreen(Common.FMInfo fm, boolean editing) {
        TextView activeFre = findViewById(R.id.active_frequency);
        String frequency = activeFre.getText().toString();
        if (frequency.length() == 0) {
            frequency = "0.0";
        }
        frequency = fm.channelFrequency != null ? fm.channelFrequency : frequency;
        activeFre.setText(frequency);
        activeFre.setTextColor(Color.WHITE);

        if (editing) {
            return;
        }

        ImageView activeNo = findViewById(R.id.active_no);
        // A negative channel number means no preset matches, so the badge is hidden and the name
        // cleared.
        if (fm.channelNo < 0) {
            activeNo.setVisibility(View.INVISIBLE);
            txtStationName.setText("");
        }
        else {
            activeNo.setImageResource(mApp.getRadioChannelID(fm.channelNo, true));
            txtStationName.setText(fm.channelName != null ? fm.channelName : "");
            activeNo.setVisibility(View.VISIBLE);

            // The caret moves to the end only while the field is editable.
            if (txtStationName.isEnabled()) {
                txtStationName.setSelection(txtStationName.getText().length());
            }
        }
    }

    /**
     * Receives the FM and connection broadcasts registered in onCreate and updates the screen for
     * each action.
     */
    private final BroadcastReceiver fmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }

                switch (action) {
                    case "com.SS201.FM.VOLUME_CHANGED":
                        if (sliderVol == null) {
                            return;
                        }
                        Object tag = sliderVol.getTag();
                        // Device volume updates are ignored within 300 ms of a slider touch. A tag
                        // set at 1000 ms and a broadcast at 1200 ms give 200, so the update is
                        // skipped; a missing tag counts as 300 and is applied.
                        long diff = tag != null ? (System.currentTimeMillis() - (long)tag) : 300;
                        if (Math.abs(diff) >= 300) {
                            sliderVol.setProgress(bleData.BLEDATA_VOL_FM);
                        }
                        break;

                    case "com.SS201.FM.LIST_CHANGED":
                        updateTable();
                        break;

                    case "com.SS201.FM.CURRENT_CHANGED":
                        updateScreen(bleData.BLEDATA_CURRENT_CHANNEL, false);
                        break;

                    case "com.SS201.FM.TURNING_CHANGED":
                        updateTuning();
                        break;

                    // On reconnect every preset and the current channel are wiped. If btnDone is
                    // showing, its click handler runs to leave edit mode, and then everything is
                    // redrawn.
                    case "com.SS201.NEED_CLEAR_WHEN_BLE_CONNECTED":
                        for (Common.FMInfo fm : bleData.BLEDATA_FM_CHANNEL_LIST) {
                            fm.channelFrequency = null;
                            fm.channelName = "";
                        }
                        bleData.BLEDATA_CURRENT_CHANNEL.channelName = "";
                        bleData.BLEDATA_CURRENT_CHANNEL.channelFrequency = null;
                        bleData.BLEDATA_CURRENT_CHANNEL.channelNo = -1;

                        if (btnDone.getVisibility() == View.VISIBLE) {
                            btnDone.performClick();
                        }
                        updateNewData();
                        break;

                    case "com.SS201.BLE_DISCONNECTED":
                        ss201RadioTop activity = ss201RadioTop.this;
                        if (activity.editingFM != null) {//edit screen
                            // The keyboard is hidden whenever the name editor is open, even if the
                            // activity stays open.
                            hideKeyboard(activity);
                            // The activity is closed only while the name editor is open and no
                            // location request callback is pending.
                            if (Common.getResLocation() == null) {
                                Common.setResLocation(null);
                                activity.finish();
                            }
                        }
                        break;
                }
            } catch (Exception expt) {
                expt.printStackTrace();
            }
        }
    };

    /**
     * Reads the shared list directly, so it works without an instance. A position outside the list
     * or an empty slot counts as disabled.
     */
    public static boolean isItemDisable(int pos) {
        if (pos < 0 || pos >= SS201_BLEData.shared().BLEDATA_FM_CHANNEL_LIST.size()) {
            return true;
        }

        Common.FMInfo fmInfo = SS201_BLEData.shared().BLEDATA_FM_CHANNEL_LIST.get(pos);
        return fmInfo.channelFrequency == null;
    }

    /**
     * Only filled presets in list mode can be swiped; rows in edit or delete mode and out-of-range
     * positions cannot.
     */
    @Override
    public boolean canSwipe(int pos) {
        if (pos < 0 || pos >= bleData.BLEDATA_FM_CHANNEL_LIST.size()) {
            return false;
        }

        Common.FMInfo fm = bleData.BLEDATA_FM_CHANNEL_LIST.get(pos);
        if (fm.mode == Common.FMRowMode.MODE_EDIT_DEL || fm.mode == Common.FMRowMode.MODE_EDIT) {
            return false;
        }

        return !isItemDisable(pos);
    }

}
