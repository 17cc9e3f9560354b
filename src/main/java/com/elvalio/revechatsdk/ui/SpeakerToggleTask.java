/*
 * Toggles the speakerphone from a background thread based on the system AudioManager's current
 * state, then posts a matching icon change for the speaker button to the UI thread. The
 * AudioManager is fetched again on every run and stored on the shared handler, so the toggle works
 * even if peer connection setup has not yet set that field.
 */
package com.elvalio.revechatsdk.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;

import com.elvalio.revechatsdk.AppResources;

final class SpeakerToggleTask extends AsyncTask {
    final VideoCallFragment fragment;

    SpeakerToggleTask(VideoCallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        fragment.webRtcHandler.audioManager = (AudioManager) fragment.context.getSystemService(Context.AUDIO_SERVICE);


        // The icon follows the new state: loudspeaker_off after turning the speaker off, and
        // loudspeaker_on after turning it on.
        if(fragment.webRtcHandler.audioManager.isSpeakerphoneOn()) {
            fragment.webRtcHandler.audioManager.setSpeakerphoneOn(false);
            fragment.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.speakerButton.setImageResource(AppResources.Drawables.revechatsdk_loudspeaker_off);
                }
            });
        } else {
            fragment.webRtcHandler.audioManager.setSpeakerphoneOn(true);
            fragment.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.speakerButton.setImageResource(AppResources.Drawables.revechatsdk_loudspeaker_on);
                }
            });
        }
        return null;
    }
}
