/*
 * A process-wide singleton that plays one chat audio message at a time through a single
 * MediaPlayer and keeps that message's play button, seek bar and elapsed-time text in step with
 * playback. onAudioClick is the entry point: a click on the held message pauses or resumes it, and
 * a click on another message stops the held one and starts the new one. play resets and prepares
 * the player from the message's file URI, then a once-per-second timer pushes the position into
 * the views. stop, which also runs on completion, resets the views and forgets the message. The
 * seek bar counts whole seconds while the player counts milliseconds.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.audio;

import android.media.MediaPlayer;
import android.util.Log;
import android.widget.SeekBar;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.chatWindow.DateFormatter;
import com.elvalio.itelmobiledialer.theme.Theme;
import com.elvalio.itelmobiledialer.theme.ThemeManager;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.FileHelper;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public final class AudioPlayer {
    private static AudioPlayer instance = null;
    public AudioMessage currentMessage;
    public MediaPlayer mediaPlayer = new MediaPlayer();
    private Timer progressTimer;

    /**
     * These drawable ids are chosen once in the constructor from the theme active at that moment,
     * and later theme changes do not alter them.
     */
    public int playIcon = 0;
    public int pauseIcon = 0;

    /**
     * Only user drags act. While the player is not playing, the bar snaps back to 0. While
     * playing, the bar value in seconds becomes milliseconds, so 12 seeks to 12000.
     */
    public SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (!mediaPlayer.isPlaying()) {
                    seekBar.setProgress(0);
                } else {
                    mediaPlayer.seekTo(seekBar.getProgress() * 1000);
                }
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private AudioPlayer() {
        mediaPlayer = new MediaPlayer();
        // Completion runs stop, so a track that plays to its end shows the play icon and zero
        // progress again, and the next click starts it from the beginning.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mediaPlayer) {
                stop();
            }
        });
        // The Bounty theme gets its own icons, and every other theme uses the black pair.
        Theme theme = ThemeManager.getTheme();
        switch (theme) {
            case Bounty:
                playIcon = R.drawable.ic_play_bounty;
                pauseIcon = R.drawable.ic_pause_bounty;
                break;
            default:
                playIcon = R.drawable.ic_play_black;
                pauseIcon = R.drawable.ic_pause_black;
                break;
        }
    }

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public final void onAudioClick(AudioMessage message) {
        Log.i("AudioPlaying", "handleAudioClick: " + message.path);

        // Messages are matched by path, so a new AudioMessage object for the same file counts as
        // the same audio. The held message is then swapped for the new one so updates reach its
        // views.
        boolean isSameAudio = currentMessage != null && currentMessage.path.equals(message.path);
        Log.i("AudioPlaying", "isSameAudio: " + isSameAudio);
        if (isSameAudio) {
            currentMessage = message;
            if (mediaPlayer.isPlaying()) {
                this.pause();
                Log.i("AudioPlaying", "pauseAudioMessage: " + message.path);
            } else if (currentMessage == null) {
                this.play();
                Log.i("AudioPlaying", "playAudioMessage: " + message.path);
            } else {
                this.resume();
                Log.i("AudioPlaying", "resumeAudioMessage: " + message.path);
            }
        } else {
            // For a different message, the old one is stopped first so its views are reset before
            // the new one takes over the shared player.
            if (currentMessage != null) {
                this.stop();
                Log.w("AudioPlaying", "freeLastAudioMessage: ");
            }
            currentMessage = message;
            this.play();
            Log.w("AudioPlaying", "playAudioMessage: " + currentMessage.path);
        }
    }

    /**
     * Continues from the paused position. The timer is started again because pause cancelled the
     * previous one.
     */
    private void resume() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            currentMessage.playButton.setImageResource(pauseIcon);
            this.startProgressTimer();
        }
    }

    /**
     * Cancelling the timer stops position updates while paused. A cancelled Timer cannot be
     * rescheduled, which is why resume creates a new one.
     */
    public final void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentMessage.playButton.setImageResource(playIcon);
            progressTimer.cancel();
        }
    }

    /**
     * reset must come before setDataSource because the shared player may still hold the previous
     * file or sit in an error state.
     */
    private void play() {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(AppContextHolder.getInstance().context, FileHelper.getFileUri(currentMessage.fileName));
            mediaPlayer.prepare();
            mediaPlayer.start();

            // bind listeners of AudioMessage
            currentMessage.playButton.setImageResource(pauseIcon);
            currentMessage.seekBar.setProgress(0);
            currentMessage.seekBar.setOnSeekBarChangeListener(seekListener);
            // The bar's maximum is the duration in whole seconds, so 95400 ms gives 95, which
            // matches the per-second progress the timer writes.
            currentMessage.seekBar.setMax(mediaPlayer.getDuration() / 1000);
            currentMessage.durationText.setText(AppContextHolder.context.getString(R.string.playTimeZero));
            this.startProgressTimer();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("AudioPlaying", "playAudioMessage failed: " + currentMessage.path);
            mediaPlayer.reset();
            currentMessage = null;
        }
    }

    /**
     * The player is stopped and reset only while it is playing. The held message's views, if any,
     * are each null-checked and reset, and the message is forgotten so the next click starts
     * fresh.
     */
    public final void stop() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }

        this.cancelProgressTimer();

        if (currentMessage != null) {
            if (currentMessage.playButton != null)
                currentMessage.playButton.setImageResource(playIcon);
            if (currentMessage.seekBar != null)
                currentMessage.seekBar.setProgress(0);
            if (currentMessage.durationText != null)
                currentMessage.durationText.setText(AppContextHolder.context.getString(R.string.playTimeZero));
            currentMessage = null;
        }
    }

    /**
     * The task fires at once and then every 1000 ms on the timer's own thread. Each tick reads the
     * position and the held message. A position of 61500 ms sets progress 61, and the elapsed text
     * is posted to the text view's UI thread.
     */
    private void startProgressTimer() {
        try {
            progressTimer = new Timer();
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public final void run() {

                            final int currentPosition = mediaPlayer.getCurrentPosition();

                            // The field is copied to a local because stop or onAudioClick may
                            // replace or clear it between reads.
                            final AudioMessage message = currentMessage;
                            if (message != null) {
                                message.seekBar.setProgress(currentPosition / 1000);
                                if (message.durationText != null)
                                    message.durationText.post(() -> showDuration(currentPosition));

                            Log.i("AudioPlaying", "playing message: " + message.path + " seekbar : " + message.seekBar);
                            }

                }

                // The held message is checked again when the posted runnable runs, because stop
                // may have cleared it in between.
                private void showDuration(int elapsedMillis) {
                    if (currentMessage != null)
                        currentMessage.durationText.setText(DateFormatter.formatDuration(elapsedMillis));
                }
            }, 0, 1000);
        } catch (Exception e) {
        }
    }

    /**
     * The null check covers stop being called before any playback has created a timer.
     */
    private void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }
}
