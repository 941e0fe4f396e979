/*
 * Receives the user's answer to a location request for a BaseActivity. It clears Common's pending
 * result, and if the user accepted it broadcasts "com.SS201.LOCATION_REQUESTED" through that
 * activity.
 */
package ss201;

import android.content.Intent;

import com.Common;
import com.requestLocationResult;

class BaseActivityLocationResult extends requestLocationResult {

    final BaseActivity activity;

    BaseActivityLocationResult(BaseActivity activity){
        this.activity = activity;
    }

    @Override
    public void result(boolean isGPSEnabled) {
        Common.setResLocation(null);
        if (isGPSEnabled) {
            Intent newI = new Intent();
            newI.setAction("com.SS201.LOCATION_REQUESTED");
            activity.sendBroadcast(newI);
        }
    }
}
