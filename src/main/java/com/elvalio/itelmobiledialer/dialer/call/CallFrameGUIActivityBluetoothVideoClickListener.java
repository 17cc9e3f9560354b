/*
 * Toggle handler for Bluetooth audio on the video call layout, with the same routing as the
 * audio-call version. When checked, it prefers A2DP if the audio manager reports it on
 * (MODE_NORMAL, connectionMode 1), or else starts SCO (MODE_IN_COMMUNICATION, connectionMode 2).
 * For an incoming call, either route is applied only while SIPProvider.isVoiceRunning is true.
 * When unchecked, it reverses the route that connectionMode records and sets it back to 0. The
 * static DialerService.bluetoothScoStarted flag is shared with other code and guards SCO against a
 * second start.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class CallFrameGUIActivityBluetoothVideoClickListener implements View.OnClickListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityBluetoothVideoClickListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Casting requires the listener to be attached to a ToggleButton; any other view throws
		// ClassCastException.
		if (((ToggleButton) v).isChecked()) {
			activity.onBluetoothSelected();

			if (activity.audioManager.isBluetoothA2dpOn()) {
				// An incoming call that has no running voice yet leaves the audio mode and
				// connectionMode unchanged.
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
				// Both checks must pass: the audio manager must report SCO off and the shared flag
				// must be false.
				if (!(activity.audioManager.isBluetoothScoOn()) && !DialerService.bluetoothScoStarted) {
					activity.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					activity.audioManager.setBluetoothScoOn(true);
					activity.audioManager.startBluetoothSco();
					// The value 2 records that SCO was started here, so unchecking knows to stop
					// it.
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
			// Example: connectionMode 1 restores MODE_IN_COMMUNICATION, 2 stops SCO and clears the
			// flag, and anything else sets MODE_NORMAL; each path ends at 0.
			if (activity.connectionMode == 1) {
				Log.d("BluetoothTest", "CallFrameGUIActivity: Broadcast: BluetoothDevice.ACTION_ACL_DISCONNECTED: LAST STATUS: A2DP: AUDIO set mode: MODE_NORMAL");
				activity.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				activity.connectionMode = 0;

			} else if (activity.connectionMode == 2) {
				// If SCO is already off, only the audio mode and the shared SCO flag are reset.
				if ((activity.audioManager.isBluetoothScoOn())) {
					activity.audioManager.setBluetoothScoOn(false);
					activity.audioManager.stopBluetoothSco();
					DialerService.bluetoothScoStarted = false;
					activity.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					activity.connectionMode = 0;
					Log.e("BluetoothTest", "CallFrameGUIActivity Stopping BlueToothSCO: Broadcast: BluetoothDevice.ACTION_ACL_DISCONNECTED: LAST STATUS: SCO : AUDIO set mode: MODE_NORMAL");
				} else {
					// Clearing the shared flag here lets the next check start SCO again, even
					// though the link had already dropped.
					DialerService.bluetoothScoStarted = false;
					activity.audioManager.setMode(AudioManager.MODE_NORMAL);
					activity.connectionMode = 0;
				}
			} else {
				// This branch is reached when no route was recorded, for example an incoming call
				// tapped before voice ran.
				activity.audioManager.setMode(AudioManager.MODE_NORMAL);
				activity.connectionMode = 0;
				Log.d("BluetoothTest", "CallFrameGUIActivity: Broadcast: BluetoothDevice.ACTION_ACL_DISCONNECTED: LAST STATUS: None : AUDIO set mode: MODE_NORMAL");
			}
		}
	}

}
