package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.CompoundButton;

final class CallFrameGUIActivity$38 implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivity$38(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Passes the new checked state straight to the activity; no state is kept here.
		activity.setNoiseSuppression(isChecked);
	}
}
