/*
 * Click handler for the audio/video switch, which works only when CallSessionManager holds exactly
 * one session; with any other count it shows a toast. For a call that SIPProvider already reports
 * as video, it flips this side's video through switchVideoPreviewStatus. Otherwise it asks the
 * call screen to switchToVideo with the current call index and id. switchVideoPreviewStatus flips
 * the static CallFrameGUIActivity.videoEnabled, reports the new state through sendVideoStatus and
 * updates the toggle and video views to match.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.util.Log;
import android.view.View;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSessionManager;
import com.elvalio.itelmobiledialer.util.ToastUtil;

final class CallFrameGUIActivityVideoSwitchClickListener implements View.OnClickListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityVideoSwitchClickListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View view) {
		// The check counts the session map's keys, so zero sessions also lead to the toast.
		if (CallSessionManager.getExistingInstance().sessions.keySet().size() == 1) {

			if (SIPProvider.isVideoCall(activity.callId)) {
				switchVideoPreviewStatus();
			} else {
				activity.switchToVideo(activity.callIndex, activity.callId);
				activity.videoToggle.isChecked();

			}

		} else {
			ToastUtil.show("Audio video Switching for multiple calls.");
		}

	}

	/** This side's video goes on or off; the call screen also runs it when a re-INVITE turned the call to video or back. */
	final void switchVideoPreviewStatus() {
		// videoEnabled is static, so its value outlives this screen instance. It is passed to
		// sendVideoStatus as 1 for on and 0 for off.
		if (!CallFrameGUIActivity.videoEnabled) {
			CallFrameGUIActivity.videoEnabled = true;
			activity.sendVideoStatus(activity.callIndex, 1,
					activity.callId);
		} else {
			CallFrameGUIActivity.videoEnabled = false;
			activity.sendVideoStatus(activity.callIndex, 0,
					activity.callId);
		}

		final boolean videoOn = CallFrameGUIActivity.videoEnabled;
		Log.w("CallFrameGUIActivity", "switchVideoPreviewStatus(): " + videoOn);
		activity.videoToggle.setChecked(videoOn);
		// Turning video on shows both video views, starts the preview and then puts the remote
		// view in the media overlay layer.
		if (videoOn) {
			activity.remoteVideoView.setVisibility(View.VISIBLE);
			activity.localVideoView.setVisibility(View.VISIBLE);

			activity.startVideoPreview();
			activity.updateVideoLayout();
			activity.remoteVideoView.setZOrderMediaOverlay(true);
		} else {
			// Turning video off clears speakerOn and speakerForced without calling
			// setSpeakerphone, then hides both video views and shows the placeholder.
			activity.speakerForced = false;
			activity.speakerOn = false;
			activity.remoteVideoView.setVisibility(View.GONE);
			activity.localVideoView.setVisibility(View.GONE);
			activity.videoPlaceholder.setVisibility(View.VISIBLE);
			activity.updateVideoLayout();
		}
	}

}
