package com.elvalio.itelmobiledialer.dialer.call;

import android.view.View;

final class CallFrameGUIActivity$16 implements View.OnClickListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivity$16(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// Delegates the click to the activity, passing no view or click data.
		activity.acceptCall();
	}
}
