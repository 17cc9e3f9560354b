/*
 * Slider listener for the voice gain: the raw progress, with no shift, goes into the static
 * SIPProvider.voiceGainValue and is saved under voice_gain_value in the activity's preferences.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class CallFrameGUIActivityVoiceGainSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityVoiceGainSeekBarListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Applies the gain live and saves it as voice_gain_value; commit() writes synchronously on
		// every slider step.
		SIPProvider.voiceGainValue = progress;
		activity.preferences.edit().putInt("voice_gain_value", progress).commit();
	}

	/**
	 * Touch start and stop need no handling, since every value change is already applied in
	 * onProgressChanged.
	 */
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {

	}

}
