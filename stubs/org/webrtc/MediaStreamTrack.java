package org.webrtc;

/**
 * Part of the media-engine stand-in (see PeerConnectionFactory): a track that only keeps its id,
 * kind and enabled flag.
 */
public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }
}
