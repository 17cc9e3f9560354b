package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.CompoundButton;

final class CallFrameGUIActivity$2 implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivity$2(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundButton, boolean check) {
		// Forwards the new checked state unchanged; the activity decides what it means.
		activity.setMuted(check);
	}
}
