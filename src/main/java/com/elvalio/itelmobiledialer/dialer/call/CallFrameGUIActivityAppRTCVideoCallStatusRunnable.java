/*
 * Sets a call view holder's status label to the localized "video call from" text when run; it is
 * built with the activity, for the string lookup, and the holder.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import com.countrycom.bubbletone.R;

final class CallFrameGUIActivityAppRTCVideoCallStatusRunnable implements Runnable {
    final CallFrameGUIActivityAppRTC activity;
    final CallFrameGUIActivityAppRTC.CallViewHolder holder;

    CallFrameGUIActivityAppRTCVideoCallStatusRunnable(CallFrameGUIActivityAppRTC activity, CallFrameGUIActivityAppRTC.CallViewHolder holder) {
        this.activity = activity;
        this.holder = holder;
    }

    @Override
    public final void run() {
        // This touches a view, so the runnable must run on the main thread.
        this.holder.statusText.setText(this.activity.getString(R.string.video_call_from));
    }
}
