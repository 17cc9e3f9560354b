/*
 * Binds an audio message row. It takes the play or pause icon from the shared AudioPlayer's
 * current message. When this row is not the one playing, it resets the seek bar and shows the
 * file's duration. A tap either toggles selection or hands the message and this row's views to the
 * player. Each bind replaces the click listener, so a recycled row acts on the message it now
 * shows.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.ims.chatWindow.audio.AudioDurationReader;
import com.elvalio.itelmobiledialer.ims.chatWindow.audio.AudioMessage;
import com.elvalio.itelmobiledialer.ims.chatWindow.audio.AudioPlayer;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.MessageSelection;

/**
 * A voice note or audio file: the play button hands the row's views to the shared AudioPlayer.
 */
public final class AudioBubbleHolder extends StatusViewHolder {
    private final ImageView playButton;
    private final AppCompatSeekBar seekBar;
    private final TextView durationText;

    public AudioBubbleHolder(View itemView) {
        super(itemView);
        playButton = itemView.findViewById(R.id.ivPlayButton);
        seekBar = itemView.findViewById(R.id.sbAudio);
        durationText = itemView.findViewById(R.id.tvDuration);
    }

    @Override
    public void bind(final ChatMessage message) {
        super.bind(message);
        AudioPlayer player = AudioPlayer.getInstance();
        // A recycled row shows the playing state only if it is the playing message's row.
        boolean playing = player.currentMessage != null && player.currentMessage.path.equals(message.filePath);
        playButton.setImageResource(playing ? player.pauseIcon : player.playIcon);
        // While this row plays, its seek bar and duration text are left to the player, so a rebind
        // does not reset them.
        if (!playing) {
            seekBar.setProgress(0);
            durationText.setText(AudioDurationReader.getDurationText(message.filePath));
        }
        playButton.setOnClickListener(v -> {
            if (MessageSelection.hasSelection) {
                MessageSelection.toggle(message);
            } else {
                player.onAudioClick(new AudioMessage(message.filePath, message.filePath, seekBar, durationText, playButton));
            }
        });
    }
}
