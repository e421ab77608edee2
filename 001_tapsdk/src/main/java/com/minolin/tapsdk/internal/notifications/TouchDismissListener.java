package com.minolin.tapsdk.internal.notifications;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes all touch events on the view it is attached to.
 */
public final class TouchDismissListener implements View.OnTouchListener {
    /**
     * Returning true even for ACTION_DOWN keeps later events of the gesture here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Consume the event so it is not handled any further.
        return true;
    }
}
