package com.elvalio.itelmobiledialer.dialer.call;

import android.util.Log;
import android.view.View;

final class CallFrameGUIActivityOverlayClickListener implements View.OnClickListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityOverlayClickListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// 4 is View.INVISIBLE: the overlay keeps its place in the layout but is hidden.
		activity.overlayView.setVisibility(4);
		Log.e("clicked", "cliekd");
	}
}
