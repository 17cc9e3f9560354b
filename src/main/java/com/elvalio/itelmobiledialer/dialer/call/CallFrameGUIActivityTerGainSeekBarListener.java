/*
 * Slider listener for the terVoiceGain level: each progress change stores the shifted level on the
 * activity and on the shared SIPProvider instance, then lets the activity react to it.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class CallFrameGUIActivityTerGainSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityTerGainSeekBarListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// SeekBar progress starts at 0, so gain levels are shifted by one: progress 0 gives level
		// 1, progress 4 gives level 5.
		activity.terVoiceGainLevel = progress + 1;
		SIPProvider.getInstance().terVoiceGain = activity.terVoiceGainLevel;

		// The activity is told about the moved bar first, then applyGainChange gets the same level
		// as stored, e.g. 5 for progress 4.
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
