package org.webrtc;

/**
 * Part of the media-engine stand-in (see PeerConnectionFactory).
 */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
