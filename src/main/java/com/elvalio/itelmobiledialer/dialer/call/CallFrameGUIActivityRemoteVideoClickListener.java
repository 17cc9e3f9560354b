package com.elvalio.itelmobiledialer.dialer.call;

import android.util.Log;
import android.view.View;

final class CallFrameGUIActivityRemoteVideoClickListener implements View.OnClickListener {
	final CallFrameGUIActivity activity;

	/**
	 * 0 is View.VISIBLE, so a click shows the overlay over the call screen.
	 */
	CallFrameGUIActivityRemoteVideoClickListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		activity.overlayView.setVisibility(0);
		Log.e("clicked", "cliekd");
	}
}
