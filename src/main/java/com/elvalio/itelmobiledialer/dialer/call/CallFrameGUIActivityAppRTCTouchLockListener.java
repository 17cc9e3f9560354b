/*
 * Decides whether touches on the attached view are consumed, based on the activity's touchLocked
 * flag.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.view.MotionEvent;
import android.view.View;

final class CallFrameGUIActivityAppRTCTouchLockListener implements View.OnTouchListener {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCTouchLockListener(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event, so touches are consumed while unlocked and passed on
        // while locked.
        return !this.activity.touchLocked;
    }
}
