/*
 * Click handler that opens the in-call contact picker with single selection and the transfer flag
 * set, passing the screen's current callId along as an extra.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.content.Intent;
import android.view.View;

final class CallFrameGUIActivityTransferClickListener implements View.OnClickListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityTransferClickListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		Intent intent = new Intent(activity, CallProgressingContactPickerActivity.class);
		intent.putExtra("multiple_selection", false);
		intent.putExtra("call_transfer", true);
		intent.putExtra("callID", activity.callId);
		activity.startActivity(intent);
	}
}
