/*
 * Check-change listener that shows the keypad when checked and hides it when unchecked, through
 * the call screen's showKeypad.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.CompoundButton;

final class CallFrameGUIActivityKeypadCheckListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityKeypadCheckListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundButton, boolean check) {
		activity.showKeypad(check);
	}
}
