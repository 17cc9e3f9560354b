/*
 * Runs the screen for a call whose signalling rides on SIP while sound and video flow over a
 * WebRTC peer connection. onCreate reads the call's extras, wires every control to a listener and
 * registers SignalReceiver, then asks for camera or microphone permission; the permission
 * callbacks lead to startMedia, which builds the renderers, WebRtcManager and RtcCallManager, then
 * replays every signal that arrived early. Incoming peer signals all pass through onSignal, and
 * outgoing ones leave through the RtcCallListener callbacks as INFO broadcasts. Static fields
 * share state with code outside the activity, and onDestroy resets them and releases the media
 * objects.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.apprtc.HostAddress;
import com.elvalio.itelmobiledialer.apprtc.RtcCallListener;
import com.elvalio.itelmobiledialer.apprtc.PeerConnectionParameters;
import com.elvalio.itelmobiledialer.apprtc.RtcCallManager;
import com.elvalio.itelmobiledialer.apprtc.VideoSinkProxy;
import com.elvalio.itelmobiledialer.apprtc.WebRtcManager;
import com.elvalio.itelmobiledialer.apprtc.json.IceJson;
import com.elvalio.itelmobiledialer.apprtc.json.SdpJson;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.CallSessionManager;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ThreadHelper;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The call screen when the switch turns on WebRTC media (SIPProvider.isAppRTCVideoEnabled): the
 * SIP call carries the signalling, and the media runs over a peer connection. The side that
 * called ("apprtc.CALLERID") makes the offer; descriptions and candidates go to the peer in the
 * call's INFO ("sendp2pinfo") and come back as "apprtc.SDP" or "apprtc.ICE_CANDIDATE" broadcasts,
 * or as messages of the video WebSocket. The listeners are the CallFrameGUIActivityAppRTC...
 * classes.
 */
public class CallFrameGUIActivityAppRTC extends BaseActivity implements RtcCallListener {
    /**
     * Set at the start of onCreate and cleared in onDestroy; volatile so a read from another
     * thread sees the latest write.
     */
    public static volatile boolean isRunning;
    /** WebSocket video messages that came before this screen was up. */
    public static final List<String> pendingWsMessages = new CopyOnWriteArrayList<>();
    /**
     * Holds the last local description sent, as JSON; it starts as and is reset to the empty
     * string, so getLocalSdp does not return null.
     */
    private static volatile String localSdp = "";
    /**
     * Null means no description is waiting; startMedia applies it once and clears it.
     */
    private static volatile String remoteSdp;

    /**
     * The call's id from the launch intent; broadcasts naming another id are ignored, and the id
     * goes out with every command, INFO and hang-up.
     */
    String callId;
    /**
     * The peer's number, used for the contact name, the RtcCallManager, the INFO target and the
     * hold re-INVITE.
     */
    String number;
    SharedPreferences prefs;
    AudioManager audioManager;
    CompoundButton speakerToggle;
    boolean speakerOn;
    boolean speakerRouted;
    volatile boolean touchLocked;
    /**
     * Gain levels load from preferences with a default of 1; the seek bars show each level minus
     * one, so progress 0 stands for level 1.
     */
    int orgVoiceGain;
    int terVoiceGain;
    VideoPresenter presenter;
    /**
     * True when this side makes the offer; starts from the caller extra and is forced true when
     * screen sharing rebuilds the connection.
     */
    private boolean initiator;
    /**
     * Picks the camera permission path and the camera capturer; screen sharing sets it true.
     */
    private boolean videoCall;
    /**
     * Flipped by onHoldClicked and copied into the CallSession each time.
     */
    private boolean held;
    private CallViewHolder holder;
    /**
     * Created in startMedia; its context is handed to both renderers and to the WebRtcManager.
     */
    private EglBase eglBase;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    /**
     * Frames go to the proxies rather than straight to renderers, so VideoPresenter can swap the
     * targets without rebuilding the manager.
     */
    private final VideoSinkProxy localSink = new VideoSinkProxy();
    private final VideoSinkProxy remoteSink = new VideoSinkProxy();
    private WebRtcManager manager;
    private RtcCallManager callManager;
    /**
     * One instance is kept so onDestroy unregisters the same object that onCreate registered.
     */
    private final SignalReceiver signalReceiver = new SignalReceiver();
    /** Signals of the peer that came before the peer connection was made. */
    private final List<String> pendingSignals = new CopyOnWriteArrayList<>();

    /** The views of the call that the status runnables write to. */
    final class CallViewHolder {
        final TextView statusText;
        final TextView nameText;

        CallViewHolder(View root) {
            statusText = root.findViewById(R.id.tvCallStatus);
            nameText = root.findViewById(R.id.tvCallName);
        }
    }

    /** A tap on the big video swaps which side it shows. */
    final class VideoPresenter {
        /**
         * Starts false, matching startMedia's targets. First tap: local frames go to
         * remoteRenderer and remote frames to localRenderer; a second tap restores them.
         */
        private boolean localBig;

        void handleClick() {
            localBig = !localBig;
            localSink.setTarget(localBig ? remoteRenderer : localRenderer);
            remoteSink.setTarget(localBig ? localRenderer : remoteRenderer);
        }
    }

    /** DialerService's broadcasts: the call's state and the peer's signalling. */
    private final class SignalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Element 0 is a call id and element 1 the text to show; it is read up front but used
            // only when no earlier branch matched.
            String[] status = intent.getStringArrayExtra("display_status_callid");
            // The checks run in order and the first match wins, so an intent carrying a
            // description is never read as a status.
            if (intent.hasExtra("apprtc.SDP")) onSignal(intent.getStringExtra("apprtc.SDP"));
            else if (intent.hasExtra("apprtc.ICE_CANDIDATE")) onSignal(intent.getStringExtra("apprtc.ICE_CANDIDATE"));
            else if (intent.hasExtra("apprtc.WS_MESSAGE")) onSignal(intent.getStringExtra("apprtc.WS_MESSAGE"));
            else if (intent.hasExtra("callConnectedFrom") && callId.equals(intent.getStringExtra("callid"))) onConnected();
            else if (status != null && status[0].equals(callId)) {
                // Status text equal to the call_end string also closes the screen.
                holder.statusText.setText(status[1]);
                if (status[1].equals(getString(R.string.call_end))) finish();
            } else if (intent.hasExtra("call_finish") && CallSessionManager.getSessionCount() == 0) finish();
        }
    }

    /**
     * Returns the empty string before any description is sent or after the screen is destroyed.
     */
    public static String getLocalSdp() {
        return localSdp;
    }

    /** The peer's description from the call's SIP body; the screen applies it when it starts. */
    public static void setRemoteSdp(String sdp) {
        // Static, so it can be filled before this activity exists; startMedia reads it.
        remoteSdp = sdp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_frame_apprtc);
        // Marked running before any view work.
        isRunning = true;
        Intent intent = getIntent();
        callId = intent.getStringExtra("callid");
        number = intent.getStringExtra("number");
        // A missing extra means this side is the callee and waits for the offer.
        initiator = intent.getBooleanExtra("apprtc.CALLERID", false);
        videoCall = intent.getBooleanExtra("is_video_call", false);
        prefs = getSharedPreferences("DialerPref", MODE_PRIVATE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        orgVoiceGain = prefs.getInt("org_voice_gain", 1);
        terVoiceGain = prefs.getInt("ter_voice_gain", 1);
        presenter = new VideoPresenter();
        holder = new CallViewHolder(findViewById(R.id.callFrameRoot));
        holder.nameText.setText(ContactDataHelper.getContactName(number));
        // The caller gets the calling status; a callee gets the video status for a video call and
        // the incoming status otherwise, posted to the UI thread.
        runOnUiThread(initiator ? new CallFrameGUIActivityAppRTCCallingStatusRunnable(this, holder)
                : videoCall ? new CallFrameGUIActivityAppRTCVideoCallStatusRunnable(this, holder) : new CallFrameGUIActivityAppRTCIncomingCallStatusRunnable(this, holder));
        localRenderer = findViewById(R.id.localRenderer);
        remoteRenderer = findViewById(R.id.remoteRenderer);
        speakerToggle = findViewById(R.id.tbSpeaker);

        // The accept/reject panel shows only for the callee; onConnected hides it later.
        findViewById(R.id.incomingPanel).setVisibility(initiator ? View.GONE : View.VISIBLE);
        // Accepting sends the call id to the dialer under "acceptcall" rather than touching the
        // peer connection.
        findViewById(R.id.btnAcceptCall).setOnClickListener(v -> sendToDialer("acceptcall", callId));
        // Reject and End share one listener class, so both hang up the same way.
        findViewById(R.id.btnRejectCall).setOnClickListener(new CallFrameGUIActivityAppRTCEndCallClickListener(this));
        findViewById(R.id.btnEndCall).setOnClickListener(new CallFrameGUIActivityAppRTCEndCallClickListener(this));
        findViewById(R.id.btnHold).setOnClickListener(new CallFrameGUIActivityAppRTCHoldClickListener(this));
        findViewById(R.id.btnTransfer).setOnClickListener(new CallFrameGUIActivityAppRTCTransferClickListener(this));
        findViewById(R.id.btnAddCall).setOnClickListener(new CallFrameGUIActivityAppRTCAddCallClickListener(this));
        // Request code 2 is the one onActivityResult matches; the system consent screen returns
        // the projection data.
        findViewById(R.id.btnShareScreen).setOnClickListener(v -> startActivityForResult(
                ((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), 2));
        ((CompoundButton) findViewById(R.id.tbMute)).setOnCheckedChangeListener(new CallFrameGUIActivityAppRTCMuteCheckListener(this));
        ((CompoundButton) findViewById(R.id.tbSpeakerVideo)).setOnCheckedChangeListener(new CallFrameGUIActivityAppRTCSpeakerVideoCheckListener(this));
        ((CompoundButton) findViewById(R.id.tbVideo)).setOnCheckedChangeListener(new CallFrameGUIActivityAppRTCVideoCheckListener(this));
        speakerToggle.setOnCheckedChangeListener(new CallFrameGUIActivityAppRTCSpeakerCheckListener(this));
        ((CompoundButton) findViewById(R.id.tbNoiseSuppression)).setOnCheckedChangeListener(new CallFrameGUIActivityAppRTCNoiseSuppressionCheckListener(this));
        ((CompoundButton) findViewById(R.id.tbRecord)).setOnCheckedChangeListener((button, on) -> {
            // Turning recording on asks for storage, then the microphone through
            // onRecordingPermissionGranted; turning it off sends the stop command at once.
            if (on) PermissionHelper.storage.with(this).request(this, new CallFrameGUIActivityAppRTCRecordingStoragePermissionCallback(this));
            else sendToDialer("CALL_RECORDING_IMMEDIATE_STOP_ACTION", "");
        });
        SeekBar terGain = findViewById(R.id.sbTerGain), orgGain = findViewById(R.id.sbOrgGain), voiceGain = findViewById(R.id.sbVoiceGain);
        // Progress is level minus one: a stored level of 3 shows as progress 2, and
        // onGainSeekBarChanged adds the one back for the label.
        terGain.setProgress(terVoiceGain - 1);
        orgGain.setProgress(orgVoiceGain - 1);
        // This bar uses its stored value directly, default 0, with no shift.
        voiceGain.setProgress(prefs.getInt("voice_gain_value", 0));
        terGain.setOnSeekBarChangeListener(new CallFrameGUIActivityAppRTCTerGainSeekBarListener(this));
        orgGain.setOnSeekBarChangeListener(new CallFrameGUIActivityAppRTCOrgGainSeekBarListener(this));
        voiceGain.setOnSeekBarChangeListener(new CallFrameGUIActivityAppRTCVoiceGainSeekBarListener(this));
        remoteRenderer.setOnClickListener(new CallFrameGUIActivityAppRTCRemoteVideoClickListener(this));
        findViewById(R.id.callFrameRoot).setOnTouchListener(new CallFrameGUIActivityAppRTCTouchLockListener(this));

        // Both dialer broadcasts and WebSocket video messages go to the same receiver.
        IntentFilter filter = new IntentFilter("com.elvalio.dialer.broadcastfromdialer");
        filter.addAction("INTENT_FROM_WS_VIDEO");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(signalReceiver, filter);
        // Video calls ask for the camera first; whatever the answer, onCameraPermissionResult then
        // asks for the microphone. Audio calls go straight to the microphone.
        if (videoCall) PermissionHelper.camera.with(this).request(this, new CallFrameGUIActivityAppRTCCameraPermissionCallback(this));
        else PermissionHelper.microphone.with(this).request(this, new CallFrameGUIActivityAppRTCMicrophonePermissionCallback(this));
    }

    /** With or without the camera, the call goes on once the microphone may be used. */
    static void onCameraPermissionResult(CallFrameGUIActivityAppRTC activity) {
        PermissionHelper.microphone.with(activity).request(activity, new CallFrameGUIActivityAppRTCMicrophonePermissionCallback(activity));
    }

    static void onPermissionDenied(CallFrameGUIActivityAppRTC activity) {
        // Only a toast; the screen stays open and media is not started.
        ToastUtil.show(activity.getString(R.string.permission_denied));
    }

    /** The media engine starts; the caller offers at once, the callee waits for the offer. */
    static void onAudioPermissionGranted(CallFrameGUIActivityAppRTC activity) {
        activity.startMedia();
    }

    private void startMedia() {
        // The EGL context must exist before the renderers init, and the proxies point at renderers
        // before the manager can push frames.
        eglBase = EglBase.create();
        localRenderer.init(eglBase.getEglBaseContext(), null);
        remoteRenderer.init(eglBase.getEglBaseContext(), null);
        localSink.setTarget(localRenderer);
        remoteSink.setTarget(remoteRenderer);
        // A capturer only when it is a video call and the camera is granted; null makes
        // startManager set up sound only.
        VideoCapturer capturer = videoCall && PermissionHelper.camera.with(this).isGranted() ? createCameraCapturer() : null;
        startManager(capturer);
        // Early signals replay in order: identity extra, stored remote description, WebSocket
        // messages, then buffered signals. callManager now exists, so onSignal handles them
        // instead of buffering again.
        String identity = getIntent().getStringExtra("identity");
        if (identity != null && !identity.isEmpty()) onSignal(identity);
        if (remoteSdp != null) onSignal(remoteSdp);
        // Cleared so a later start cannot apply a stale description.
        remoteSdp = null;
        // The list is copy-on-write, so this loop walks a snapshot; clear() follows so nothing
        // replays twice.
        for (String message : pendingWsMessages) onSignal(message);
        pendingWsMessages.clear();
        for (String signal : pendingSignals) onSignal(signal);
        pendingSignals.clear();
    }

    private void startManager(VideoCapturer capturer) {
        // Video in the parameters is on only when a capturer is given; the other values are fixed
        // for every call.
        manager = new WebRtcManager(getApplicationContext(), eglBase, new PeerConnectionParameters(true,
                capturer != null, 640, 480, 15, 1000, "VP8", true, "OPUS"), localSink, capturer);
        // The factory must exist before RtcCallManager uses the manager.
        manager.createPeerConnectionFactory(new PeerConnectionFactory.Options());
        SIPProvider sip = SIPProvider.getInstance();
        // TURN server details are read from the SIPProvider singleton each time a connection is
        // built.
        HostAddress.Builder turn = HostAddress.builder();
        turn.host = sip.turnServerIP;
        turn.port = sip.turnServerPort;
        turn.username = sip.turnServerUserName;
        turn.password = sip.turnServerPassword;
        callManager = new RtcCallManager(this, number, callId, "", remoteSink, manager, turn.build());
        // Set before startConnection so the callbacks of the first offer reach this activity.
        callManager.listener = this;
        // Only the offering side starts; the other waits for an offer through onSignal.
        if (initiator) callManager.startConnection();
    }

    private VideoCapturer createCameraCapturer() {
        // Takes the first front-facing camera, else the first camera of any kind, else null, which
        // leaves the call without video.
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(name)) return enumerator.createCapturer(name, null);
        }
        String[] names = enumerator.getDeviceNames();
        return names.length > 0 ? enumerator.createCapturer(names[0], null) : null;
    }

    /**
     * The screen instead of the camera: the peer connection is made again with it, and this side
     * offers it, whichever side called (the peer takes a new offer as a restart).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs the user's consent (RESULT_OK) and started media; otherwise the result is ignored.
        if (requestCode == 2 && resultCode == RESULT_OK && manager != null) {
            // The old connection and manager are released before new ones are built; the EGL
            // context and renderers are reused.
            callManager.close();
            manager.release();
            videoCall = true;
            // Forcing initiator makes startManager call startConnection, so this side sends a
            // fresh offer.
            initiator = true;
            startManager(new ScreenCapturerAndroid(data, new CallFrameGUIActivityAppRTCScreenCaptureStopCallback(this)));
        }
    }

    static void reportCaptureError(CallFrameGUIActivityAppRTC activity, String message) {
        // Logged and shown as a toast; the call is not ended here.
        Log.e("CallFrameGUIActivityAppRTC", message);
        ToastUtil.show(message);
    }

    /** A description or candidates of the peer, as JSON; a raw SIP body is not ours to read. */
    private void onSignal(String text) {
        // Null signals are dropped, so absent extras cost nothing.
        if (text == null) return;
        // Before startMedia has run, signals queue in arrival order and replay there.
        if (callManager == null) {
            pendingSignals.add(text);
            return;
        }
        try {
            // A leading "sdp=" is stripped: "sdp={...}" becomes "{...}". Text without it is used
            // as is.
            String json = text.startsWith("sdp=") ? text.substring(4) : text;
            // A JSON array is passed to removeRemoteIceCandidates; single candidates come as an
            // object with a "candidate" key.
            if (json.startsWith("[")) {
                callManager.removeRemoteIceCandidates(IceJson.arrayFromJson(json));
                return;
            }
            // Text that is neither array nor object is ignored without a log.
            if (!json.startsWith("{")) return;
            JSONObject message = new JSONObject(json);
            // The "sdp" key is checked first, so an object holding both keys is treated as a
            // description.
            if (message.has("sdp")) {
                SessionDescription sdp = SdpJson.fromJson(json);
                // Applied on a background thread; initiator tells the call manager which side this
                // is.
                ThreadHelper.execute(() -> callManager.setRemoteDescription(sdp, initiator));
            } else if (message.has("candidate")) {
                callManager.addRemoteIceCandidate(IceJson.fromJson(json));
            }
        } catch (Exception e) {
            // Any parse or apply error is only logged; the signal is not queued again.
            Log.w("CallFrameGUIActivityAppRTC", "signal not understood: " + text);
        }
    }

    private void onConnected() {
        // Hides the accept/reject panel and clears the status once the call is reported connected.
        findViewById(R.id.incomingPanel).setVisibility(View.GONE);
        holder.statusText.setText("");
    }

    /** Signalling to the peer goes in the call's INFO. */
    private void sendToPeer(String info) {
        // Same action the dialer commands use, with the peer's number, the call id and the JSON
        // payload as extras.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("sendp2pinfo", number).putExtra("callid", callId).putExtra("p2p_info", info);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void sendSessionDescription(String key, String key2, SessionDescription sessionDescription) {
        // Stored before sending, so getLocalSdp returns the newest description.
        localSdp = SdpJson.toJson(sessionDescription).toString();
        sendToPeer(localSdp);
    }

    @Override
    public void sendIceCandidate(String key, String key2, IceCandidate candidate) {
        sendToPeer(IceJson.toJson(candidate).toString());
    }

    @Override
    public void sendIceCandidates(String key, String key2, IceCandidate[] candidates) {
        // A batch goes out as one JSON array, the same form onSignal hands to
        // removeRemoteIceCandidates on the receiving side.
        sendToPeer(IceJson.toJson(candidates).toString());
    }

    /** The media path is up. */
    @Override
    public void onIceConnected(String key, String key2) {
        // Views are changed on the UI thread.
        runOnUiThread(() -> holder.statusText.setText(""));
    }

    @Override
    public void onIceDisconnected(String key, String key2) {
        runOnUiThread(() -> holder.statusText.setText(R.string.poor_connection));
    }

    @Override
    public void onPeerConnectionClosed(String key, String key2) {
        // Only logged; the screen stays open.
        Log.i("CallFrameGUIActivityAppRTC", "peer connection closed: " + key);
    }

    @Override
    public void onPeerConnectionError(String key, String key2, String error) {
        // Errors are only logged, and the call is not ended here.
        Log.e("CallFrameGUIActivityAppRTC", "peer connection error: " + error);
    }

    /** No media path came back in time: the call ends. */
    @Override
    public void onCallDropped(String key, String key2) {
        // Takes the same path as the End button.
        runOnUiThread(() -> onEndCallClicked(this));
    }

    static void onEndCallClicked(CallFrameGUIActivityAppRTC activity) {
        // The id is captured now, so the background task uses the value at the time of the tap.
        String id = activity.callId;
        // Hang-up runs on a background thread and the screen closes without waiting for it.
        ThreadHelper.execute(() -> SIPProvider.getInstance().endCall(id));
        activity.finish();
    }

    /** Hold goes to the peer as a re-INVITE, and this side stops sending. */
    static void onHoldClicked(CallFrameGUIActivityAppRTC activity) {
        // With no session manager or no session for this id, nothing changes.
        CallSession session = CallSessionManager.getExistingInstance() == null ? null
                : CallSessionManager.getExistingInstance().getSession(activity.callId);
        if (session == null) return;
        activity.held = !activity.held;
        // session.hold is updated before the re-INVITE is queued.
        session.hold = activity.held;
        // Hold and mute both use setAudioEnabled, so a mute toggle during hold can turn sending
        // back on.
        if (activity.manager != null) activity.manager.setAudioEnabled(!activity.held);
        // Status shows the hold text while held and is cleared on resume.
        activity.holder.statusText.setText(activity.held ? activity.getString(R.string.call_on_hold) : "");
        // Sent on a background thread, with the number wrapped in a ByteArray.
        ThreadHelper.execute(() -> SIPProvider.getInstance().sendReinvite(activity.callId, new ByteArray(activity.number)));
    }

    static void setMicrophoneMuted(CallFrameGUIActivityAppRTC activity, boolean muted) {
        // Before media starts, muting has no effect and is not remembered.
        if (activity.manager != null) activity.manager.setAudioEnabled(!muted);
    }

    static void setSpeakerphoneOn(CallFrameGUIActivityAppRTC activity, boolean on) {
        activity.audioManager.setSpeakerphoneOn(on);
    }

    static void setNoiseSuppression(CallFrameGUIActivityAppRTC activity, boolean on) {
        // Sends "noise_suppression=on" or "=off" to AudioManager.setParameters; how a device
        // reacts to it is up to the device.
        activity.audioManager.setParameters("noise_suppression=" + (on ? "on" : "off"));
    }

    final void applySpeakerRoute(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    /** The video screen's speaker toggle follows the route. */
    final void updateAudioRoute(boolean earpiece) {
        ((CompoundButton) findViewById(R.id.tbSpeakerVideo)).setChecked(!earpiece);
    }

    final void setVideoEnabled(boolean on) {
        if (manager != null) manager.setVideoEnabled(on);
        // The local preview hides even if the manager does not exist yet.
        localRenderer.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /** The bar's label shows the level it is set to. */
    static void onGainSeekBarChanged(CallFrameGUIActivityAppRTC activity, SeekBar bar) {
        ((TextView) activity.findViewById(bar.getId() == R.id.sbTerGain ? R.id.tvTerGain : R.id.tvOrgGain))
                .setText(String.valueOf(bar.getProgress() + 1));
    }

    /** The level is kept for the next calls. */
    static void applyGainChange(CallFrameGUIActivityAppRTC activity, SeekBar bar, int level) {
        // The key depends on the bar id; any bar but sbTerGain writes "org_voice_gain". Example:
        // sbOrgGain at level 3 stores org_voice_gain=3.
        activity.prefs.edit().putInt(bar.getId() == R.id.sbTerGain ? "ter_voice_gain" : "org_voice_gain", level).apply();
    }

    /** Recording writes to storage, then needs the microphone. */
    static void onRecordingPermissionGranted(CallFrameGUIActivityAppRTC activity) {
        PermissionHelper.microphone.with(activity).request(activity, new CallFrameGUIActivityAppRTCRecordingMicrophonePermissionCallback(activity));
    }

    /**
     * Checking the toggle from code fires its listener only if it was off.
     */
    static void prepareRecording(CallFrameGUIActivityAppRTC activity) {
        ((CompoundButton) activity.findViewById(R.id.tbRecord)).setChecked(true);
    }

    final void startRecording() {
        // The start command carries an empty value; only the key matters.
        sendToDialer("CALL_RECORDING_IMMEDIATE_START_ACTION", "");
    }

    /** A command for DialerService, logged as it goes. */
    final void logEvent(String key, String value) {
        // Logged first, then sent as the same extra pair.
        Log.i("CallFrameGUIActivityAppRTC", key + " " + value);
        sendToDialer(key, value);
    }

    private void sendToDialer(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The key becomes the extra's name and the value its content.
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Static state is reset so the next call's screen starts with no stale descriptions.
        isRunning = false;
        localSdp = "";
        remoteSdp = null;
        // The receiver goes first, so no signal arrives while the media objects are released.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signalReceiver);
        // Null checks cover screens where permission was denied and startMedia never ran.
        if (callManager != null) callManager.close();
        if (manager != null) manager.release();
        if (localRenderer != null) localRenderer.release();
        if (remoteRenderer != null) remoteRenderer.release();
        // The superclass runs last, after every media object is released.
        super.onDestroy();
    }
}
