/*
 * Tapping the remote video makes the overlay VISIBLE; the overlay's own click listener hides it
 * again, so the two listeners toggle it between them.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.util.Log;
import android.view.View;

final class CallFrameGUIActivityRemoteVideoClickListener implements View.OnClickListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityRemoteVideoClickListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		activity.overlayView.setVisibility(View.VISIBLE);
		Log.e("clicked", "cliekd");
	}
}
