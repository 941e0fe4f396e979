/*
 * Lets the user pick an alarm sound from a list and set its volume with a slider, passing each
 * choice to sendSound on the shared SS201_BLEData object, then hands the pair back to the caller.
 * Volume and sound code arrive and leave as a two-element int array extra under
 * "ss201.ALARM_SETTING", volume first. A broadcast receiver registered in onCreate handles
 * preview-state, sound-list and close actions, and onDestroy sends sendSound(0, 0) and unregisters
 * it. The first send on this screen is a different sound at volume 0, with the chosen sound
 * following 100 ms later; isFirstTimeSendSound tracks this.
 */
package ss201;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.Common;
import com.activity.R;
import com.bluetooth.SS201_BLE;
import com.bluetooth.SS201_BLEData;

public class ss201AlarmSound extends BaseActivity implements Common.Execute {

    public static class SoundListItem {
        boolean bSel;
        int iSelNo;
        String sName;
    }

    private ss201App mApp;
    private ss201SoundAdapter   mListAdapter;
    private SS201_BLEData bleData;

    private int     mSetVolume;
    private int     mSelNo;
    private Intent  mIntent;
    boolean isPlayingSound = false;

    /**
     * Registered in onCreate for three actions and unregistered either on the close action or in
     * onDestroy; the close action's finish leads to onDestroy, so the second unregisterReceiver
     * call lands in its catch block because the receiver is no longer registered.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            switch (action) {
                case "com.SS201.ALARM.ALARM_PREVIEW_SOUND":
                    updatePreviewScreen();
                    break;
                case "com.SS201.ALARM.SOUND_CHANGED":
                    // If the selected code is no longer in the refreshed BLE_ALARM_SOUND list, the
                    // activity and the adapter both fall back to code 1, so the checked row
                    // matches what pushBackDisp returns; e.g. selected code 7 removed from the
                    // list gives mSelNo = 1.
                    boolean find = false;
                    for (Common.SoundInfo info : bleData.BLE_ALARM_SOUND) {
                        if (info.soundCode == mSelNo) {
                            find = true;
                            break;
                        }
                    }
                    if (!find) {
                        mSelNo = 1;
                        mListAdapter.checkedSoundNo = 1;
                    }
                    mListAdapter.notifyDataSetChanged();
                    break;
                case "com.SS201.ALARM.ALARM_SOUND_CLOSE":
                    try {
                        unregisterReceiver(alarmReceiver);
                    }
                    catch(Exception e) {

                    }
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ss201_alarm_sound);
        screen = Common.ScreenState.ScreenState_AlarmSound;

        bleData = SS201_BLEData.shared();
        bleData.updateSoundNameLanguage();

        // Reset for each screen instance; while isFirstTimeSendSound is true, the first list tap
        // or volume change sends the lead-in sound before the chosen one.
        isFirstTimeSendSound = true;
        isPlayingSound = true;

        mIntent = getIntent();
        // getIntArrayExtra returns null when the extra is absent, so the caller must always supply
        // it with volume at index 0 and sound code at index 1.
        int[] iVal = mIntent.getIntArrayExtra("ss201.ALARM_SETTING");

        mSetVolume = iVal[0];
        mSelNo = iVal[1];

        ListView listView = findViewById(R.id.listSound);
        mListAdapter = new ss201SoundAdapter(this, 0, bleData.BLE_ALARM_SOUND);
        mListAdapter.checkedSoundNo = mSelNo;
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position >= 0 && position < bleData.BLE_ALARM_SOUND.size()) {
                    Common.SoundInfo info = bleData.BLE_ALARM_SOUND.get(position);
                    // Tapping the already-selected sound does nothing, except before the first
                    // send of this screen, when even the current sound is sent.
                    if (mSelNo == info.soundCode && !isFirstTimeSendSound) {
                        return;
                    }
                    mSelNo = info.soundCode;

                    mListAdapter.checkedSoundNo = mSelNo;
                    mListAdapter.notifyDataSetChanged();

                    if (isFirstTimeSendSound) {
                        // Lead-in: a code different from the choice (2 if the choice is 1,
                        // otherwise 1) at volume 0; e.g. choosing code 1 sends (2, 0) now and (1,
                        // mSetVolume) 100 ms later.
                        bleData.sendSound(mSelNo == 1 ? 2 : 1, 0);
                    }
                    isFirstTimeSendSound = false;

                    // One-shot Timer that fires after 100 ms on its own thread and cancels itself
                    // so that thread ends; it reads mSelNo and mSetVolume when it runs, so a newer
                    // tap inside that 100 ms is what gets sent.
                    final java.util.Timer timer = new java.util.Timer();
                    timer.schedule(
                            new java.util.TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    bleData.sendSound(mSelNo, mSetVolume);
                                }
                            },
                            100
                    );
                }
            }
        });

        SeekBar seekBarVolume = findViewById(R.id.seekBarVolume);
        seekBarVolume.setProgress(mSetVolume);
        seekBarVolume.setTag(0L);
        seekBarVolume.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.SS201.ALARM.SOUND_CHANGED");
        intentFilter.addAction("com.SS201.ALARM.ALARM_SOUND_CLOSE");
        intentFilter.addAction("com.SS201.ALARM.ALARM_PREVIEW_SOUND");
        registerReceiver(alarmReceiver, intentFilter);
    }

    /**
     * Any touch or key event on this screen broadcasts the no-operation action.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        didSomeAction();
    }

    private void didSomeAction() {
        Intent intent = new Intent();
        intent.setAction("com.SS201.ALARM.NO_OPERATION");
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Sound code 0 at volume 0 is sent however the screen ends: the back button, the close
        // broadcast or the system.
        bleData.sendSound(0, 0);

        try {
            unregisterReceiver(alarmReceiver);
        }
        catch(Exception e) {

        }

        Common.NSLog("onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Common.NSLog("onPause");
    }

    /**
     * Reports this screen to the device and refreshes the enabled state; when the BLE link is not
     * Connected, it clears the stored location and broadcasts the disconnected action instead of
     * requesting location.
     */
    @Override
    protected void onResume() {
        super.onResume();

        didSomeAction();

        Common.appScreen = Common.ScreenState.ScreenState_AlarmSound;
        SS201_BLEData.shared().sendScreenState(Common.ScreenState.ScreenState_AlarmSound.getNumVal());

        updatePreviewScreen();

        if (SS201_BLE.shared().getConnectState() != Common.BLEConnectState.Connected) {
            Common.setResLocation(null);

            Intent intent = new Intent();
            intent.setAction("com.SS201.BLE_DISCONNECTED");
            sendBroadcast(intent);
        }
        else {
            requestLocationWhenActive();
        }
    }

    /**
     * While the device reports a sound preview or an alarm in progress, the list is disabled and
     * both it and the volume area are dimmed to half alpha; the seek bar listener reads the list's
     * enabled state to decide whether to accept drags.
     */
    private void updatePreviewScreen() {
        if (SS201_BLEData.shared().IS_ALARM_SOUND_PREVIEW || SS201_BLEData.shared().IS_ALARM_TRIGGERING) {
            findViewById(R.id.listSound).setEnabled(false);
            findViewById(R.id.listSound).setAlpha(0.5f);
            findViewById(R.id.volumeView).setAlpha(0.5f);
        } else {
            findViewById(R.id.listSound).setEnabled(true);
            findViewById(R.id.listSound).setAlpha(1.0f);
            findViewById(R.id.volumeView).setAlpha(1.0f);
        }
    }

    /**
     * Writes back the current volume and sound code in the order they arrived, reusing the
     * launching intent as the result; the other ways out of the screen do not set RESULT_OK.
     */
    public void pushBackDisp(View v){
        int[] iVal = {mSetVolume, mSelNo};
        mIntent.putExtra("ss201.ALARM_SETTING", iVal);
        setResult(RESULT_OK,mIntent);
        finish();
    }

    private final SeekBar.OnSeekBarChangeListener
            mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // Takes the final slider position; when the list is disabled, onProgressChanged has
            // already snapped the slider back, so this is the old volume.
            mSetVolume = (byte)seekBar.getProgress();
            Common.performSendSliderRealtime(ss201AlarmSound.this, Common.SliderMode.ALARM_VOL);
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are handled, so the programmatic setProgress in the else branch
            // arrives with fromUser false and doesn't loop back here.
            if (fromUser) {
                if (findViewById(R.id.listSound).isEnabled()) {
                    mSetVolume = (byte) progress;
                    isPlayingSound = false;
                    Common.performSendSliderRealtime(ss201AlarmSound.this, Common.SliderMode.ALARM_VOL);
                } else {
                    seekBar.setProgress(mSetVolume);
                }
            }
        }
    };

    /**
     * Shared by the list click handler and perform: true until the first sound send on this
     * screen, after which sends go straight to the chosen sound.
     */
    boolean isFirstTimeSendSound = true;

    @Override
    public void perform(Common.SliderMode sliderMode) {
        if (isFirstTimeSendSound) {
            isFirstTimeSendSound = false;
            bleData.sendSound(mSelNo == 1 ? 2 : 1, 0);
            new java.util.Timer().schedule(
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            bleData.sendSound(mSelNo, mSetVolume);
                        }
                    },
                    100
            );
        }
        else {
            bleData.sendSound(mSelNo, mSetVolume);
        }
    }
}
