/*
 * Slider listener for the orgVoiceGain level: each progress change stores the level, shifted up by
 * one, on the activity and on the shared SIPProvider instance, then lets the activity react to the
 * change.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class CallFrameGUIActivityOrgGainSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityOrgGainSeekBarListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Same +1 shift as the other gain slider, applied to orgVoiceGain: progress 0 gives level
		// 1, progress 9 gives level 10.
		activity.orgVoiceGainLevel = progress + 1;
		SIPProvider.getInstance().orgVoiceGain = activity.orgVoiceGainLevel;

		// onGainSeekBarChanged runs before applyGainChange, and applyGainChange gets the same
		// shifted level stored above.
		activity.onGainSeekBarChanged(seekBar);
		activity.applyGainChange(seekBar,
				progress + 1);

	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
