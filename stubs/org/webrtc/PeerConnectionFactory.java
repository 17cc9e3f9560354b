package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

import java.util.List;

/**
 * Stand-in for WebRTC's media engine (org.webrtc, served by stream-webrtc-android), whose native
 * library cannot load on the JVM. The classes of this stand-in replace the served ones of the
 * same name (javac's output overwrites the classes unpacked from the AAR) with the members their
 * callers use: PeerConnectionFactory, PeerConnection, MediaStream, MediaStreamTrack, AudioTrack,
 * VideoTrack, MediaSource, AudioSource, VideoSource and the software video codec factories. The
 * rest of org.webrtc is the served code (renderers, capturers, the Java audio module).
 * Signalling runs for real: a PeerConnection writes a session description for its local tracks,
 * gathers one host candidate on 127.0.0.1, and once both descriptions are set it reports ICE
 * connected and hands over a remote stream with a track for each media line of the remote
 * description. No media is captured, sent or rendered. Callers that need more of the API add
 * the members they call here.
 */
public class PeerConnectionFactory {
    /** Nothing to load: the engine is this stand-in. */
    public static void initialize(InitializationOptions options) {
    }

    /** No engine to trace: there is nothing to capture. */
    public static boolean startInternalTracingCapture(String path) {
        return false;
    }

    public static void stopInternalTracingCapture() {
    }

    public static void shutdownInternalTracer() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    /** No audio is processed, so there is no echo-canceller dump to stop. */
    public void stopAecDump() {
    }

    public void dispose() {
    }

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public Builder setFieldTrials(String fieldTrials) {
                return this;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Options {
        public int networkIgnoreMask;
    }

    public static class Builder {
        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }
}
