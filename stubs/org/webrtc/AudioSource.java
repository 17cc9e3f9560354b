package org.webrtc;

/**
 * Part of the media-engine stand-in (see PeerConnectionFactory).
 */
public class AudioSource extends MediaSource {
}
