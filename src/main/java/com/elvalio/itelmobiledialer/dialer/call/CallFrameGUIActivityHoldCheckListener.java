/*
 * Check-change listener that passes the new checked state straight to the call screen's setHold,
 * so checking holds the call.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.CompoundButton;

final class CallFrameGUIActivityHoldCheckListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityHoldCheckListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		activity.setHold(isChecked);
	}

}
