/*
 * Click handler that forwards each tap on its view to the call screen's endCall.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.view.View;

final class CallFrameGUIActivityEndCallClickListener implements View.OnClickListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityEndCallClickListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		activity.endCall();
	}
}
