/*
 * Plays the video file named by the intent's FILE_PATH in a VideoView, with a MediaController for
 * pause and seek.
 */
package com.elvalio.itelmobiledialer.ims.preview;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * Plays a chat video, with the usual controls.
 */
public class VideoPlayerExoActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        VideoView videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("FILE_PATH"));
        // Reaching the end of the video closes the screen, so each opening plays it once.
        videoView.setOnCompletionListener(player -> finish());
        videoView.start();
    }
}
