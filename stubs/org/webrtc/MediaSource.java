package org.webrtc;

/**
 * Part of the media-engine stand-in (see PeerConnectionFactory): a source that captures nothing,
 * so it holds nothing to release.
 */
public class MediaSource {
    public void dispose() {
    }
}
