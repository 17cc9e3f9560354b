/*
 * Tapping the overlay hides it with INVISIBLE, which keeps its layout space; the remote video's
 * click listener makes it visible again.
 */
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
		activity.overlayView.setVisibility(View.INVISIBLE);
		Log.e("clicked", "cliekd");
	}
}
