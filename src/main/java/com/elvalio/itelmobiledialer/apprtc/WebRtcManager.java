/*
 * Wraps WebRTC's global setup, the PeerConnectionFactory and the local audio and video tracks for
 * one call. The constructor builds a field-trial string and queues global initialization;
 * createPeerConnectionFactory then queues a task that builds the factory with an audio device
 * module and codec factories and, at its end, creates the local tracks. The public setters and the
 * camera, capture and bitrate controls only hand work to ExecutorHolder, whose tasks read and
 * write the shared fields. release queues teardown of every resource in dependency order and
 * finally shuts the shared executor down.
 */
package com.elvalio.itelmobiledialer.apprtc;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import com.elvalio.itelmobiledialer.apprtc.executor.ExecutorHolder;

public final class WebRtcManager {
    /**
     * Null until the factory task assigns it and null again after release; createAudioTrack and
     * createVideoTrack dereference it, so they only work in between.
     */
    public PeerConnectionFactory peerConnectionFactory;
    public final PeerConnectionParameters parameters;
    final Context context;
    private final EglBase rootEglBase;
    private VideoSink videoSink;
    private VideoSource videoSource;
    private SurfaceTextureHelper surfaceTextureHelper;
    private AudioSource audioSource;
    /**
     * The audio and video enable flags are stored even when no track exists yet, so a track
     * created later starts muted or unmuted as last requested.
     */
    private boolean localVideoEnabled = true;
    boolean localAudioEnabled = true;
    /**
     * True after stopCapture and not yet undone by a restart; it keeps stop and restart from
     * repeating, so the two alternate.
     */
    private boolean captureStopped;
    protected VideoCapturer videoCapturer;
    VideoTrack localVideoTrack;
    AudioTrack localAudioTrack;
    RtpSender videoSender;
    private RecordedAudioToFile recordedAudioToFile;


    public WebRtcManager(Context context, EglBase rootEglBase, PeerConnectionParameters peerConnectionParameters,
                         VideoSink videoSink, VideoCapturer videoCapturer) {
        this.rootEglBase = rootEglBase;
        this.context = context;
        this.parameters = peerConnectionParameters;
        this.videoSink = videoSink;
        this.videoCapturer = videoCapturer;
        // Initialize WebRTC.
        String fieldTrials = "";
        // Field trials are concatenated as Name/Group/ pairs, each ending in a slash so appending
        // stays well formed; with only flexFecEnabled set the result is
        // WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/WebRTC-IntelVP8/Enabled/.
        if (peerConnectionParameters.flexFecEnabled) {
            fieldTrials += "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
            Log.i("LibRTCManager", "Enable FlexFEC field trial.");
        }
        fieldTrials += "WebRTC-IntelVP8/Enabled/";
        if (peerConnectionParameters.disableWebRtcAgc) {
            fieldTrials += "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";
            Log.i("LibRTCManager", "Disable WebRTC AGC field trial.");
        }
        // The lambda needs an effectively final copy because fieldTrials is reassigned above.
        final String finalFieldTrials = fieldTrials;
        // Global initialization runs as an executor task, so it has not necessarily finished when
        // the constructor returns.
        ExecutorHolder.execute(() -> initializeWebRtc(finalFieldTrials, context));
    }

    /**
     * Applies the field trials process-wide and enables the internal tracer that trace capture in
     * createPeerConnectionFactoryInternal writes through and releaseResources shuts down.
     */
    private static void initializeWebRtc(String fieldTrials, Context context) {
        Log.i("LibRTCManager", "Initialize WebRTC. Field trials: " + fieldTrials);
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                .setFieldTrials(fieldTrials)
                .setEnableInternalTracer(true)
                .createInitializationOptions());
    }

    /**
     * Throws if a factory is already assigned; otherwise the build happens later on the executor,
     * so peerConnectionFactory is still null right after this returns.
     */
    public final void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        if (peerConnectionFactory != null) {
            throw new IllegalStateException("PeerConnectionFactory has already been constructed");
        }
        ExecutorHolder.execute(() -> createPeerConnectionFactoryInternal(options));
    }

    public final void release() {
        ExecutorHolder.execute(this::releaseResources);
    }

    /**
     * Tears down in dependency order: the AEC dump and audio source first, then capture before the
     * video source and the SurfaceTextureHelper it used, then the factory that created them, then
     * the recording file, the tracer, and finally the EGL context and the executor.
     */
    private void releaseResources() {
        if (peerConnectionFactory != null && parameters.aecDumpEnabled) {
            peerConnectionFactory.stopAecDump();
        }
        Log.i("LibRTCManager", "Closing audio source.");
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        Log.i("LibRTCManager", "Stopping capture.");
        // An interrupted stopCapture is rethrown unchecked, which ends the rest of this teardown,
        // whereas stopVideoSourceInternal ignores the interruption.
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Marking capture stopped and nulling the capturer makes later stop or restart
            // requests do nothing.
            captureStopped = true;
            videoCapturer.dispose();
            videoCapturer = null;
        }
        Log.i("LibRTCManager", "Closing video source.");
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        videoSink = null;
        Log.i("LibRTCManager", "Closing peer connection factory.");
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
        Log.i("LibRTCManager", "Closing peer connection done.");
        if (recordedAudioToFile != null) {
            Log.i("LibRTCManager", "Closing audio file for recorded input audio.");
            recordedAudioToFile.stop();
            recordedAudioToFile = null;
        }
        // Stops the trace file started when tracingEnabled was set, then shuts the tracer down;
        // both calls run whether or not tracing was started.
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
        // The shared EGL context may already have been released elsewhere, so a failure here is
        // logged rather than propagated.
        try {
            rootEglBase.release();
        } catch (Exception e) {
            Log.e("LibRTCManager", "rootEglBase already released");
        }
        // The shared executor is shut down only after every other resource is gone, and only if it
        // exists and is not already shut down.
        if (ExecutorHolder.executor != null && !ExecutorHolder.executor.isShutdown())
            ExecutorHolder.executor.shutdown();
    }

    public final void setAudioEnabled(final boolean enable) {
        ExecutorHolder.execute(() -> updateAudioEnabled(enable));
    }

    private void updateAudioEnabled(boolean enable) {
        localAudioEnabled = enable;
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(enable);
        }
    }

    public final void setVideoEnabled(final boolean enable) {
        ExecutorHolder.execute(() -> updateVideoEnabled(enable));
    }

    private void updateVideoEnabled(boolean enable) {
        localVideoEnabled = enable;
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(enable);
        }
    }

    public final void stopVideoSource() {
        ExecutorHolder.execute(this::stopVideoSourceInternal);
    }

    /**
     * Stops only a running capturer; an interruption is swallowed and capture still counts as
     * stopped, so restartVideoSourceInternal will start it again.
     */
    private void stopVideoSourceInternal() {
        if (videoCapturer != null && !captureStopped) {
            Log.i("LibRTCManager", "Stop video source.");
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException ignored) {
            }
            captureStopped = true;
        }
    }

    public final void restartVideoSource() {
        ExecutorHolder.execute(this::restartVideoSourceInternal);
    }

    /**
     * Runs only after a stop and requests the same size and rate as the first start, e.g.
     * parameters 1280, 720 and 30 ask for 1280x720 at 30 fps again.
     */
    private void restartVideoSourceInternal() {
        if (videoCapturer != null && captureStopped) {
            Log.i("LibRTCManager", "Restart video source.");
            videoCapturer.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps);
            captureStopped = false;
        }
    }

    public final void setMaxVideoBitrate(Integer maxBitrateKbps) {
        ExecutorHolder.execute(() -> applyMaxVideoBitrate(maxBitrateKbps));
    }

    /**
     * Converts kilobits to bits per second for every encoding, e.g. 500 gives 500000, and null
     * lifts the cap; a missing sender, empty encodings or any exception ends in a log or stack
     * trace, never a thrown error.
     */
    private void applyMaxVideoBitrate(Integer maxBitrateKbps) {
        try {
            if (videoSender == null) {
                return;
            }
            Log.i("LibRTCManager", "Requested max video bitrate: " + maxBitrateKbps);
            if (videoSender == null) {
                Log.w("LibRTCManager", "Sender is not ready.");
                return;
            }
            RtpParameters parameters = videoSender.getParameters();
            if (parameters.encodings.size() == 0) {
                Log.w("LibRTCManager", "RtpParameters are not ready.");
                return;
            }
            // The int multiplication wraps for values above 2147483 kbps.
            for (RtpParameters.Encoding encoding : parameters.encodings) {
                // Null value means no limit.
                encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * 1000;
            }
            // A rejected update is logged, but the success line below still prints.
            if (!videoSender.setParameters(parameters)) {
                Log.e("LibRTCManager", "RtpSender.setParameters failed.");
            }
            Log.i("LibRTCManager", "Configured max video bitrate to: " + maxBitrateKbps);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when audio is disabled; otherwise it needs peerConnectionFactory to exist, and
     * it keeps the source in a field so releaseResources can dispose it.
     */
    final AudioTrack createAudioTrack() {
        if (parameters.audioEnabled) {
            MediaConstraints audioConstraints = new MediaConstraints();
            // Add audio processing constraints.
            if (parameters.disableAudioProcessing) {
                // Each of echo cancellation, gain control, high-pass filter and noise suppression
                // is turned off by a mandatory false constraint; without this flag the constraints
                // stay empty and defaults apply.
                Log.i("LibRTCManager", "Disabling audio processing");
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
            }
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            localAudioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource);
            localAudioTrack.setEnabled(localAudioEnabled);
            return localAudioTrack;
        }
        return null;
    }

    /**
     * Returns null unless video calls are enabled and the videoCapturer field is set; the check
     * reads the field, while the steps below use the capturer argument.
     */
    public final VideoTrack createVideoTrack(VideoCapturer capturer) {
        if (isVideoCallEnabled()) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", this.rootEglBase.getEglBaseContext());
            videoSource = peerConnectionFactory.createVideoSource(capturer.isScreencast());
            // The capturer is initialized with the helper and the source's observer before
            // startCapture, since frames reach the source through that observer.
            capturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
            capturer.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps);
            localVideoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
            // The track starts in the last requested enable state and also feeds the videoSink
            // given to the constructor.
            localVideoTrack.setEnabled(localVideoEnabled);
            localVideoTrack.addSink(videoSink);
            return localVideoTrack;
        }
        return null;
    }

    /**
     * Switches cameras only for a CameraVideoCapturer and passes no completion handler, so the
     * outcome is not reported back.
     */
    private void switchCameraInternal() {
        if (videoCapturer instanceof CameraVideoCapturer) {
            if (videoCapturer == null) {
                return;
            }
            Log.i("LibRTCManager", "Switch camera");
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
            cameraVideoCapturer.switchCamera(null);
        } else {
            Log.i("LibRTCManager", "Will not switch camera, video caputurer is not a camera");
        }
    }

    public final void switchCamera() {
        ExecutorHolder.execute(this::switchCameraInternal);
    }
    /**
     * Video needs both the videoCallEnabled parameter and a capturer; release nulls the capturer,
     * so this turns false after teardown.
     */
    private boolean isVideoCallEnabled() {
        Log.i("LibRTCManager", "isVideoCallEnabled(): peerConnectionParameters.videoCallEnabled: " + parameters.videoCallEnabled + " manager.videoCapturer: " + videoCapturer);
        return parameters.videoCallEnabled && videoCapturer != null;
    }

    /**
     * Runs on the executor: starts tracing and audio recording if requested, builds the factory
     * with an audio device module and codec factories, then creates the local tracks, which need
     * the factory just assigned.
     */
    private void createPeerConnectionFactoryInternal(PeerConnectionFactory.Options options) {
        if (this.parameters.tracingEnabled) {
            // The trace goes to webrtc-trace.txt at the root of external storage.
            PeerConnectionFactory.startInternalTracingCapture(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "webrtc-trace.txt");
        }

        // Recording is set up only when useOpenSLES is off; otherwise the request is only logged,
        // recordedAudioToFile stays null and the samples callback passed below is null.
        if (this.parameters.recordAudioToFile) {
            if (!this.parameters.useOpenSLES) {
                Log.i("LibRTCManager", "Enable recording of microphone input audio to file");
                ExecutorHolder.ensureExecutor();
                this.recordedAudioToFile = new RecordedAudioToFile(ExecutorHolder.executor);
            } else {
                Log.e("LibRTCManager", "Recording of input audio is not supported for OpenSL ES");
            }
        }


        if (options != null) {
            Log.i("LibRTCManager", "Factory networkIgnoreMask option: " + options.networkIgnoreMask);
        }

        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder().setOptions(options);
        AudioDeviceModule adm = null;
        if (this.parameters.audioEnabled) {
            if (!this.parameters.useOpenSLES) {
                Log.w("LibRTCManager", "External OpenSLES ADM not implemented yet.");
            }

            // The hardware echo canceller and noise suppressor stay on unless their disable flags
            // are set; every record and playback error callback only logs, so audio failures do
            // not reach the caller.
            JavaAudioDeviceModule.Builder admBuilder = JavaAudioDeviceModule.builder(context)
                    .setSamplesReadyCallback(recordedAudioToFile)
                    .setUseHardwareAcousticEchoCanceler(!parameters.disableHwAec)
                    .setUseHardwareNoiseSuppressor(!parameters.disableHwNoiseSuppression)
                    .setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
                        @Override
                        public void onWebRtcAudioRecordInitError(String errorMessage) {
                            Log.e("LibRTCManager", "onWebRtcAudioRecordInitError: " + errorMessage);
                            Log.e("LibRTCManager", "Peerconnection error: " + errorMessage);
                        }

                        @Override
                        public void onWebRtcAudioRecordStartError(
                                JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                            Log.e("LibRTCManager", "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
                            Log.e("LibRTCManager", "Peerconnection error: " + errorMessage);
                        }

                        @Override
                        public void onWebRtcAudioRecordError(String errorMessage) {
                            Log.e("LibRTCManager", "onWebRtcAudioRecordError: " + errorMessage);
                            Log.e("LibRTCManager", "Peerconnection error: " + errorMessage);
                        }
                    })
                    .setAudioTrackErrorCallback(new JavaAudioDeviceModule.AudioTrackErrorCallback() {
                        @Override
                        public void onWebRtcAudioTrackInitError(String errorMessage) {
                            Log.e("LibRTCManager", "onWebRtcAudioTrackInitError: " + errorMessage);
                            Log.e("LibRTCManager", "Peerconnection error: " + errorMessage);
                        }

                        @Override
                        public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                            Log.e("LibRTCManager", "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
                            Log.e("LibRTCManager", "Peerconnection error: " + errorMessage);
                        }

                        @Override
                        public void onWebRtcAudioTrackError(String errorMessage) {
                            Log.e("LibRTCManager", "onWebRtcAudioTrackError: " + errorMessage);
                            Log.e("LibRTCManager", "Peerconnection error: " + errorMessage);
                        }
                    });

            adm = admBuilder.createAudioDeviceModule();
            builder.setAudioDeviceModule(adm);
        }

        if (isVideoCallEnabled()) {
            VideoEncoderFactory encoderFactory;
            VideoDecoderFactory decoderFactory;

            // H264 High profile is enabled only for the exact codec name "H264 High".
            boolean enableH264HighProfile = "H264 High".equals(this.parameters.videoCodec);
            // Hardware acceleration uses the default factories on the shared EGL context,
            // otherwise software-only factories are used; without video no codec factories are set
            // at all.
            if (this.parameters.hwCodecAcceleration) {
                encoderFactory = new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(), true, enableH264HighProfile);
                decoderFactory = new DefaultVideoDecoderFactory(this.rootEglBase.getEglBaseContext());
            } else {
                encoderFactory = new SoftwareVideoEncoderFactory();
                decoderFactory = new SoftwareVideoDecoderFactory();
            }
            builder.setVideoEncoderFactory(encoderFactory).setVideoDecoderFactory(decoderFactory);
        }

        this.peerConnectionFactory = builder.createPeerConnectionFactory();
        Log.i("LibRTCManager", "Peer connection factory created.");


        // The module was handed to the builder, so the local reference is released only once the
        // factory exists.
        if (adm != null) {
            adm.release();
        }

        if (this.recordedAudioToFile != null && this.recordedAudioToFile.isActive()) {
            Log.i("LibRTCManager", "Recording input audio to file is activated");
        }

        // Tracks are made in this same task, after the factory is assigned, since both creators
        // dereference it.
        if (isVideoCallEnabled()) {
            createVideoTrack(videoCapturer);
        }
        if (this.parameters.audioEnabled) {
            createAudioTrack();
        }
    }
}
