package ss201;

import com.Common;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Starts one notify check, only while connected. It clears receivedBass, sends bass, and 1s
 * later NotifyCheckBrightnessTask tests whether a reply arrived.
 */
class NotifyCheckTimerTask extends TimerTask {
    final ss201Activity owner;

    NotifyCheckTimerTask(ss201Activity owner) {
        this.owner = owner;
    }

    public void run() {
        if (owner.SS201_sequence.getConnectState() != Common.BLEConnectState.Connected) return;
        try {
            if (owner.timerCheckBLENotifyFunc != null) {
                owner.timerCheckBLENotifyFunc.cancel();
                owner.timerCheckBLENotifyFunc = null;
            }
        } catch (Exception e) {	/* do nothing here */}

        Common.NSLog("*** START CHECK TIMER CMD ***");
        // The last cycle's timer has run its tasks.
        if (owner.timerCheckBLENotifyFuncWaitCmd != null) owner.timerCheckBLENotifyFuncWaitCmd.cancel();
        owner.timerCheckBLENotifyFuncWaitCmd = new Timer();

        owner.timerCheckBLENotifyFuncWaitCmd.schedule(new NotifyCheckBrightnessTask(this), 1000L);

        // Cleared before sendBass, so only a reply to this send counts; the check itself runs 1s
        // later.
        owner.receivedBass = false;
        // send bass first - don't care result
        owner.bleData.sendBass();
        Common.NSLog("*** START CHECK TIMER Send Setting Command ***");
    }
}
