/*
 * Turns the microphone off or on from a background thread, then updates the mute button's icon to
 * match. It reads the local audio track that SetupPeerConnectionTask stores on the shared WebRTC
 * handler.
 */
package com.elvalio.revechatsdk.ui;

import android.os.AsyncTask;

import com.elvalio.revechatsdk.AppResources;

final class MuteToggleTask extends AsyncTask {
    final VideoCallFragment fragment;

    MuteToggleTask(VideoCallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The track stays null until peer connection setup creates it, so a tap before then
        // changes nothing.
        if (fragment.webRtcHandler.localAudioTrack != null) {
            if (fragment.webRtcHandler.localAudioTrack.enabled()) {
                fragment.webRtcHandler.localAudioTrack.setEnabled(false);
                // Views may only be changed on the UI thread, so the icon update is posted there;
                // mute_on is shown while the track is disabled.
                fragment.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.muteButton.setImageResource(AppResources.Drawables.revechatsdk_mute_on);
                    }
                });
            } else {
                fragment.webRtcHandler.localAudioTrack.setEnabled(true);
                fragment.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.muteButton.setImageResource(AppResources.Drawables.revechatsdk_mute_off);
                    }
                });
            }
        }
        return null;
    }
}
