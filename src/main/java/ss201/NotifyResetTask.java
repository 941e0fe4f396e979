/*
 * Ends one notify-check cycle by calling back into the activity, which starts a new repeating
 * one-second check timer.
 */
package ss201;

import java.util.TimerTask;

class NotifyResetTask extends TimerTask {
    final NotifyCheckBrightnessTask brightnessTask;

    NotifyResetTask(NotifyCheckBrightnessTask brightnessTask) {
        this.brightnessTask = brightnessTask;
    }

    @Override
    public void run() {
        brightnessTask.checkTask.owner.checkForNotifyFuncWorking();
    }
}
