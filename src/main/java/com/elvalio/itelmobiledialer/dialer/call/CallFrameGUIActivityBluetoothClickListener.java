/*
 * Toggle handler that moves call audio to or from Bluetooth, based on the checked state of the
 * tapped ToggleButton. When it is checked, the handler uses A2DP if the audio manager reports it
 * on, setting MODE_NORMAL and connectionMode 1. Otherwise it starts an SCO link, setting
 * MODE_IN_COMMUNICATION and connectionMode 2. For an incoming call, either route is set only once
 * SIPProvider.isVoiceRunning is true. When it is unchecked, the handler undoes whatever route
 * connectionMode records and resets it to 0. DialerService.bluetoothScoStarted is a static flag
 * that keeps SCO from being started twice.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class CallFrameGUIActivityBluetoothClickListener implements View.OnClickListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityBluetoothClickListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// The view must be a ToggleButton, or this cast throws ClassCastException.
		if (((ToggleButton) v).isChecked()) {
			activity.onBluetoothSelected();

			if (activity.audioManager.isBluetoothA2dpOn()) {
				// An outgoing call switches at once; an incoming one switches only while voice is
				// running, and otherwise connectionMode keeps its old value.
				if (!activity.incomingCall) {
					Log.d("BluetoothTest", "CallFrameGUIActivity OutGoingCall : Broadcast: BluetoothDevice.ACTION_FOUND: A2DP STATUS: ON: AUDIO set mode: STREAM_VOICE_CALL");
					activity.audioManager.setMode(AudioManager.MODE_NORMAL);
					activity.connectionMode = 1;
				} else {
					if (SIPProvider.isVoiceRunning) {
						Log.d("BluetoothTest", "CallFrameGUIActivity Incoming Call voiceRunning : Broadcast: BluetoothDevice.ACTION_FOUND: A2DP STATUS: ON: AUDIO set mode: STREAM_VOICE_CALL");
						activity.audioManager.setMode(AudioManager.MODE_NORMAL);
						activity.connectionMode = 1;
					}
				}

			} else if (!activity.incomingCall) {
				// SCO starts only if neither the audio manager nor the shared flag shows it
				// already started, so a repeated tap does nothing.
				if (!(activity.audioManager.isBluetoothScoOn()) && !DialerService.bluetoothScoStarted) {
					activity.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					activity.audioManager.setBluetoothScoOn(true);
					activity.audioManager.startBluetoothSco();
					// Mode 2 tells the unchecked branch to stop SCO later.
					activity.connectionMode = 2;
					DialerService.bluetoothScoStarted = true;
					Log.e("BluetoothTest", "CallFrameGUIActivity OutGoing Call : Broadcast: BluetoothDevice.ACTION_FOUND: A2DP STATUS: OFF: AUDIO set mode: MODE_IN_COMMUNICATION");
				}

			} else {
				if (SIPProvider.isVoiceRunning) {
					if (!(activity.audioManager.isBluetoothScoOn()) && !DialerService.bluetoothScoStarted) {
						activity.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						activity.audioManager.setBluetoothScoOn(true);
						activity.audioManager.startBluetoothSco();
						activity.connectionMode = 2;
						DialerService.bluetoothScoStarted = true;
						Log.e("BluetoothTest", "CallFrameGUIActivity Incoming Call voiceRunning : Broadcast: BluetoothDevice.ACTION_FOUND: A2DP STATUS: OFF : AUDIO set mode: MODE_IN_COMMUNICATION");
					}
				}
			}

		} else {
			activity.onBluetoothDeselected();
			Log.d("BluetoothTest", "ACTION_ACL_DISCONNECTED: connectionMode: " + activity.connectionMode);
			// Example: with A2DP recorded (1), unchecking sets MODE_IN_COMMUNICATION and returns
			// to 0; with SCO (2), it also stops the link and clears the shared flag.
			if (activity.connectionMode == 1) {
				Log.d("BluetoothTest", "CallFrameGUIActivity: Broadcast: BluetoothDevice.ACTION_ACL_DISCONNECTED: LAST STATUS: A2DP: AUDIO set mode: MODE_NORMAL");
				activity.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				activity.connectionMode = 0;

			} else if (activity.connectionMode == 2) {
				// When SCO has already dropped, only the audio mode and the shared SCO flag are reset.
				if ((activity.audioManager.isBluetoothScoOn())) {
					activity.audioManager.setBluetoothScoOn(false);
					activity.audioManager.stopBluetoothSco();
					DialerService.bluetoothScoStarted = false;
					activity.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					activity.connectionMode = 0;
					Log.e("BluetoothTest", "CallFrameGUIActivity Stopping BlueToothSCO: Broadcast: BluetoothDevice.ACTION_ACL_DISCONNECTED: LAST STATUS: SCO : AUDIO set mode: MODE_NORMAL");
				} else {
					// The flag is cleared even though SCO is already down, so that a later check
					// can pass the guard and start it again.
					DialerService.bluetoothScoStarted = false;
					activity.audioManager.setMode(AudioManager.MODE_NORMAL);
					activity.connectionMode = 0;
				}
			} else {
				// Mode 0 covers an incoming call whose route was never set; the handler just falls
				// back to MODE_NORMAL.
				activity.audioManager.setMode(AudioManager.MODE_NORMAL);
				activity.connectionMode = 0;
				Log.d("BluetoothTest", "CallFrameGUIActivity: Broadcast: BluetoothDevice.ACTION_ACL_DISCONNECTED: LAST STATUS: None : AUDIO set mode: MODE_NORMAL");
			}
		}
	}

}
