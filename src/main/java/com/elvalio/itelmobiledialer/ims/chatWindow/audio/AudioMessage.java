/*
 * Holds one chat audio item: the path that identifies it, the file name used to resolve its URI
 * for playback, and the views the player updates while it plays.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.audio;

import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

public final class AudioMessage {
    public String path;
    String fileName;
    /**
     * The player's timer thread reads these view fields, so they are volatile to make a rebinding
     * visible to that thread.
     */
    public volatile AppCompatSeekBar seekBar;
    public volatile TextView durationText;
    public volatile ImageView playButton;

    public AudioMessage(String path, String fileName, AppCompatSeekBar seekBar, TextView durationText, ImageView playButton) {
        this.path = path;
        this.fileName = fileName;
        this.seekBar = seekBar;
        this.durationText = durationText;
        this.playButton = playButton;

        Log.i("AudioPlaying", "AudioMessage: " + path);
    }
}
