/*
 * Finishes the invite contact picker activity on click, without sending anything or touching any
 * dialog.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
    final InviteSMSContactPickerActivity activity;

    FinishClickListener(InviteSMSContactPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.finish();
    }
}
