/*
 * Handles the add-call button by opening the contact picker in single-selection mode, with an
 * add-call flag and the activity's current call ID as extras.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.content.Intent;
import android.view.View;

final class CallFrameGUIActivityAppRTCAddCallClickListener implements View.OnClickListener {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCAddCallClickListener(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(this.activity, CallProgressingContactPickerActivity.class);
        intent.putExtra("multiple_selection", false);
        intent.putExtra("call_add", true);
        // The call ID is read when the button is tapped, so it is whichever call the activity
        // holds at that moment.
        intent.putExtra("callID", this.activity.callId);
        this.activity.startActivity(intent);
    }
}
