/*
 * Click handler that forwards each tap on its view to the call screen's acceptCall, holding only a
 * reference to that screen.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.view.View;

final class CallFrameGUIActivityAcceptCallClickListener implements View.OnClickListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityAcceptCallClickListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		activity.acceptCall();
	}
}
