package ss201;

import com.Common;
import com.bluetooth.BLEManager;

import java.util.TimerTask;

/**
 * Runs 1s after NotifyCheckTimerTask sent the bass command. With no reply, the BLE service is
 * rechecked and a reset is flagged. A later cycle that gets a reply resends the current screen
 * state.
 */
class NotifyCheckBrightnessTask extends TimerTask {
    final NotifyCheckTimerTask checkTask;

    NotifyCheckBrightnessTask(NotifyCheckTimerTask checkTask) {
        this.checkTask = checkTask;
    }

    public void run() {
        try {
            if (checkTask.owner.SS201_sequence.getConnectState() == Common.BLEConnectState.Connected) {
                /* the bass command (0x03) is sent first; its reply sets receivedBass */
                if (checkTask.owner.receivedBass) {
                    if (checkTask.owner.needToResetNotify) {
                        /* resend the screen state after the notify was reset */
                        checkTask.owner.needToResetNotify = false;
                        checkTask.owner.bleData.sendScreenState(Common.appScreen.getNumVal());
                    }
                } else {
                    Common.NSLog("*** START CHECK TIMER CMD - NO RECEIVE ANY BRIGHTNESS -> SetNotify ***");
                    BLEManager.sharedBLE().reCheckService();
                    checkTask.owner.needToResetNotify = true;
                }
            }
        } catch (Exception ex) {/* do nothing here */}

        // Scheduled outside the try, so the check cycle continues even after an exception or while
        // disconnected. It runs on this task's own timer.
        checkTask.owner.timerCheckBLENotifyFuncWaitCmd.schedule(new NotifyResetTask(this), 1000L);
    }
}
