/*
 * Click listener base that forwards to onSingleClick only when more than 600 ms of uptime have
 * passed since the previous click.
 */
package com;

import android.os.SystemClock;
import android.view.View;

public abstract class onSingleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL=600;
    private long mLastClickTime;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long currentClickTime= SystemClock.uptimeMillis();
        long elapsedTime=currentClickTime-mLastClickTime;
        // Stamped before the check, so even dropped clicks restart the 600 ms window.
        mLastClickTime=currentClickTime;

        // if click is too fast, do not execute;
        if(elapsedTime<=MIN_CLICK_INTERVAL)
            return;

        onSingleClick(v);
    }
}
