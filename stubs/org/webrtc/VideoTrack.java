package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the media-engine stand-in (see PeerConnectionFactory): keeps its sinks; no frame ever
 * reaches them.
 */
public class VideoTrack extends MediaStreamTrack {
    final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id) {
        super(id, "video");
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }
}
