package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.CompoundButton;

final class CallFrameGUIActivity$6 implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivity$6(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Hands the checked state to the activity; nothing is stored in this listener.
		activity.setRecording(isChecked);
	}

}
