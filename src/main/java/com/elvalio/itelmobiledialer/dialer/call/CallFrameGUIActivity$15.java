package com.elvalio.itelmobiledialer.dialer.call;

import android.view.View;

final class CallFrameGUIActivity$15 implements View.OnClickListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivity$15(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// All the work is done by the activity; this listener holds no state.
		activity.endCall();
	}
}
