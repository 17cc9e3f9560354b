/*
 * Builds the local media side of a call on a background thread. In order, it creates the WebRTC
 * factory, routes audio, creates the microphone and camera tracks, the local stream and the first
 * preview, and finally asks the shared handler to create the peer connection. All of this runs
 * only when the handler reports no call running, so a second launch during a call does nothing.
 * The results go into fields of the shared WebRTCHandler and of the fragment, where the mute,
 * speaker and remote-media code read them. Any exception is caught and logged, so a failure
 * partway leaves only the earlier fields set.
 */
package com.elvalio.revechatsdk.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.revechatsdk.webrtc.WebRTCHandler;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

final class SetupPeerConnectionTask extends AsyncTask {
    final VideoCallFragment fragment;

    SetupPeerConnectionTask(VideoCallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            Log.d("TAG", "SetupPeerConnection: capturing local video:" + fragment.webRtcHandler.isWebRTCCallRunning());
            if (!fragment.webRtcHandler.isWebRTCCallRunning()) {
                // Global WebRTC setup with the Intel VP8 field trial and the internal tracer
                // enabled; it must run before the factory builder below.
                PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(fragment.getContext())
                                .setFieldTrials("WebRTC-IntelVP8/Enabled/")
                                .setEnableInternalTracer(true)
                                .createInitializationOptions());
                final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

                // The audio module uses the device's hardware echo canceller and noise suppressor,
                // and it sends samples and errors to this package's callback classes.
                AudioDeviceModule adm = JavaAudioDeviceModule.builder(fragment.getContext())
                        .setSamplesReadyCallback(new AudioSamplesCallback(fragment))
                        .setUseHardwareAcousticEchoCanceler(true)
                        .setUseHardwareNoiseSuppressor(true)
                        .setAudioRecordErrorCallback(new AudioRecordErrorLogger(fragment))
                        .setAudioTrackErrorCallback(new AudioTrackErrorLogger(fragment))
                        .createAudioDeviceModule();
                Log.i("PeerConnectionManager", "Factory networkIgnoreMask option: " + options.networkIgnoreMask);
                // The codec factories share the fragment's EGL context, the same one the views
                // render with; the flags turn on the Intel VP8 encoder and leave H.264 high
                // profile off.
                VideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(fragment.eglBase.getEglBaseContext(), true, false);
                VideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(fragment.eglBase.getEglBaseContext());

                // This is the same singleton as fragment.webRtcHandler, so the lines below read
                // the factory back through the fragment's reference.
                WebRTCHandler.INSTANCE. peerConnectionFactory = PeerConnectionFactory.builder()
                        .setOptions(options)
                        .setAudioDeviceModule(adm)
                        .setVideoEncoderFactory(encoderFactory)
                        .setVideoDecoderFactory(decoderFactory)
                        .createPeerConnectionFactory();
                Log.i("PeerConnectionManager", "Peer connection factory created.");
                adm.release();

                // Communication mode with the speakerphone off starts the call on the earpiece;
                // SpeakerToggleTask flips this later.
                fragment.webRtcHandler.audioManager = (AudioManager) fragment.context.getSystemService(Context.AUDIO_SERVICE);
                fragment.webRtcHandler.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                fragment.webRtcHandler.audioManager.setSpeakerphoneOn(false);
                fragment.webRtcHandler.localAudioSource = fragment.webRtcHandler.peerConnectionFactory.createAudioSource(new MediaConstraints());
                // Created enabled; MuteToggleTask toggles this same track.
                fragment.webRtcHandler.localAudioTrack = fragment.webRtcHandler.peerConnectionFactory.createAudioTrack("audio", fragment.webRtcHandler.localAudioSource);
                fragment.webRtcHandler.localAudioTrack.setEnabled(true);
                Log.d("TAG", "capturing local audio");

                // Video gets its own catch, so any video failure skips the rest of the video setup
                // but still lets the ringtone and peer connection steps run. A null capturer from
                // createVideoCapturer is one such failure.
                try {
                    Log.d("TAG", "capturing local video");
                    VideoCapturer videoCapturer = fragment.createVideoCapturer();

                    // Camera frames are delivered on a dedicated thread named CaptureThread that
                    // uses the shared EGL context.
                    SurfaceTextureHelper captureThreadHandler = SurfaceTextureHelper.create("CaptureThread", fragment.eglBase.getEglBaseContext());
                    fragment.webRtcHandler.localVideoSource = fragment.webRtcHandler.peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
                    videoCapturer.initialize(captureThreadHandler, fragment.getContext(), fragment.webRtcHandler.localVideoSource.getCapturerObserver());
                    // Requests 1280 by 720 pixels at 15 frames per second.
                    videoCapturer.startCapture(1280, 720, 15);
                    fragment.webRtcHandler.localVideoTrack = fragment.webRtcHandler.peerConnectionFactory.createVideoTrack("video", fragment.webRtcHandler.localVideoSource);
                    fragment.webRtcHandler.localVideoTrack.setEnabled(true);
                    Log.d("TAG", "capturing local video");

                    fragment.webRtcHandler.localMediaStream = fragment.webRtcHandler.peerConnectionFactory.createLocalMediaStream("localstream");
                    fragment.webRtcHandler.localMediaStream.addTrack(fragment.webRtcHandler.localAudioTrack);
                    fragment.webRtcHandler.localMediaStream.addTrack(fragment.webRtcHandler.localVideoTrack);

                    // Until peer video arrives, the local camera fills the main view.
                    // localPreviewSink and localRenderer both point at that view so
                    // RemoteMediaArrivedRunnable can replace the preview with the remote track and
                    // move the camera to pipView.
                    fragment.localPreviewSink = fragment.remoteView;
                    fragment.localRenderer = fragment.remoteView;
                    fragment.pipRenderer = fragment.pipView;
                    fragment.webRtcHandler.localVideoTrack.addSink(fragment.localPreviewSink);
                    Log.d("TAG", "setting local renderer");
                }
                catch (Exception e) {
                    Log.d("TAG", "local render error: " + e);
                }

                // When the originator value is 0, a ringtone plays on the voice-call stream at
                // volume 80 out of 100.
                if (fragment.webRtcHandler.getCallOriginator() == 0) {
                    fragment.webRtcHandler.dtmfGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
                    fragment.webRtcHandler.dtmfGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
                }
                // Runs last, after the local tracks and stream have been created or the video
                // setup has failed.
                fragment.webRtcHandler.createPeerConnection();
            }
        } catch (Exception e) {
            Log.d("TAG", "End Call Error: " + e);
        }
        return null;
    }
}
