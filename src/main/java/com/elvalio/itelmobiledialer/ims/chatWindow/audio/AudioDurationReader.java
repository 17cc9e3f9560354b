/*
 * Reads an audio file's duration from its metadata and formats it for display. It returns the
 * placeholder "--:--" when the file cannot be opened, when no duration entry exists, or when any
 * step throws.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.audio;

import android.media.MediaMetadataRetriever;

import com.elvalio.itelmobiledialer.ims.chatWindow.DateFormatter;

import java.io.File;
import java.io.FileInputStream;

public final class AudioDurationReader {
    public static String getDurationText(String path) {
        try {
            final String UNKNOWN_DURATION = "--:--";
            MediaMetadataRetriever m = new MediaMetadataRetriever();
            // The stream may be closed as soon as setDataSource returns.
            try (FileInputStream inputStream = new FileInputStream(new File(path))) {
                // The retriever reads through the file descriptor. On failure it is released here
                // because the method returns early.
                m.setDataSource(inputStream.getFD());
            } catch (Exception e) {
                e.printStackTrace();
                m.release();
                return UNKNOWN_DURATION;
            }
            String durationString = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            m.release();
            // The duration metadata is in milliseconds, so "65000" is parsed to 65000 before
            // formatting. A non-numeric value throws and falls through to the outer catch, which
            // also yields "--:--".
            return durationString != null ? DateFormatter.formatDuration(Integer.parseInt(durationString)) : UNKNOWN_DURATION;
        } catch (Exception ignored) {
            return "--:--";
        }
    }
}
