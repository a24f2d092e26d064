/*
 * Click listener that forwards a click to onSingleClick only if more than 600 ms have passed since
 * the previous click, so double or repeated taps are dropped.
 */
package pe.telteza.visanet.util;

import android.os.SystemClock;
import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL_MS=600;

    private long lastClickTime;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long currentClickTime=SystemClock.uptimeMillis();
        long elapsedTime = currentClickTime - lastClickTime;
        // Updated before the check, so suppressed clicks also restart the window: taps every 500
        // ms are all dropped after the first one that passes.
        lastClickTime = currentClickTime;

        // Doble Click o varios Click
        if (elapsedTime <= MIN_CLICK_INTERVAL_MS)
            return;

        onSingleClick(v);
    }
}
