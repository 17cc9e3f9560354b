/*
 * Touch handler that returns true, consuming the event, while touchLocked is false, and returns
 * false, letting it pass on, while touchLocked is true.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.view.MotionEvent;
import android.view.View;

final class CallFrameGUIActivityTouchLockListener implements View.OnTouchListener {
	final CallFrameGUIActivity activity;
	CallFrameGUIActivityTouchLockListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		return !activity.touchLocked;
	}
}
