package com.elvalio.itelmobiledialer.dialer.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.SubscriberEntry;
import com.elvalio.itelmobiledialer.dialer.rate.CallRateTask;
import com.elvalio.itelmobiledialer.dialer.rate.RateListener;
import com.elvalio.itelmobiledialer.dialogues.CallFinishedDialogLowBalance;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.media.WebRTCEchoCanceller;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.CallSessionManager;
import com.elvalio.itelmobiledialer.signalling.session.RtpSession;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DtmfTonePlayer;
import com.elvalio.itelmobiledialer.util.ThreadHelper;
import com.elvalio.itelmobiledialer.video.VideoCallState;
import com.elvalio.itelmobiledialer.video.encoding.H264Encoder;
import com.elvalio.itelmobiledialer.video.encoding.VideoFrame;
import com.elvalio.itelmobiledialer.video.stream.packetizer.H264Packetizer;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The call screen of SIP calls (audio and RTP video): answers or rejects a ringing call, shows the
 * status and duration that DialerService broadcasts, and holds, mutes, records, routes the audio,
 * sends DTMF, transfers and adds calls. DialerService starts it with the call's id, number and
 * direction ("from_dialer": incoming or outgoing). The listeners are the CallFrameGUIActivity...Listener
 * classes; a call end closes the screen, after a paid call once the low-balance check has run.
 */
public class CallFrameGUIActivity extends BaseActivity implements RateListener {
    /** Whether this side sends video; shared by the call screens of every call. */
    public static boolean videoEnabled;
    /** Read by the video packetizer: frames go out only while video runs. */
    public static volatile boolean isVideoOn;

    AudioManager audioManager;
    SharedPreferences preferences;
    Handler handler;
    String callId;
    String number;
    int callIndex;
    boolean incomingCall;
    boolean paidCall;
    /** Bluetooth route of the call: 1 A2DP, 2 SCO, 0 none. */
    int connectionMode;
    boolean speakerOn;
    boolean speakerForced;
    boolean voiceRunning;
    volatile boolean touchLocked;
    int orgVoiceGainLevel;
    int terVoiceGainLevel;
    long lastAnimTime;
    Animation fadeAnimation;
    View overlayView;
    View videoPlaceholder;
    SurfaceView remoteVideoView;
    SurfaceView localVideoView;
    CompoundButton speakerSwitch;
    CompoundButton videoToggle;
    private TextView statusText;
    private TextView durationText;
    private View incomingPanel;
    private View callPanel;
    private View keypad;
    private final DtmfTonePlayer tonePlayer = new DtmfTonePlayer();
    private Timer fadeTimer;
    private H264Packetizer packetizer;
    private H264Encoder encoder;
    private SensorManager sensorManager;
    private boolean finishing;
    private final long createdAt = System.currentTimeMillis();
    private long connectedAt;

    private final ProximityListener proximityListener = new ProximityListener();
    private final DialerReceiver dialerReceiver = new DialerReceiver();

    /** Near the ear the screen ignores touches. */
    private final class ProximityListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            touchLocked = event.values[0] < event.sensor.getMaximumRange();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /** What DialerService tells the call screens: connected, status, duration, the end, video, a switch to video or back. */
    private final class DialerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String[] status = intent.getStringArrayExtra("display_status_callid");
            String[] duration = intent.getStringArrayExtra("display_duration_callid");
            if (intent.hasExtra("callConnectedFrom") && callId.equals(intent.getStringExtra("callid"))) {
                onCallConnected();
            } else if (status != null && status[0].equals(callId)) {
                statusText.setText(status[1]);
                if (status[1].equals(getString(R.string.call_end))) onCallFinished();
            } else if (status != null && !finishing && status[1].equals(getString(R.string.calling))) {
                // a call added from this screen (DialerService.holdAndDial) goes on here
                takeUpCall(status[0]);
            } else if (duration != null && duration[0].equals(callId)) {
                durationText.setText(duration[1]);
            } else if (intent.hasExtra("call_finish")) {
                if (CallSessionManager.getSessionCount() == 0) onCallFinished();
            } else if (intent.hasExtra("video_status_number") && callId.equals(intent.getStringExtra("callid"))) {
                boolean on = intent.getIntExtra("video_status", 0) == 1;
                remoteVideoView.setVisibility(on ? View.VISIBLE : View.GONE);
                videoPlaceholder.setVisibility(on ? View.GONE : View.VISIBLE);
            } else if (intent.hasExtra("is_video_call") && intent.getBooleanExtra("is_video_call", false) != videoEnabled) {
                // a re-INVITE turned the call to video or back (DialerService.sendCallSwitchBroadcast): as a tap on Video in a video call
                new CallFrameGUIActivityVideoSwitchClickListener(CallFrameGUIActivity.this).switchVideoPreviewStatus();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_frame);
        handler = new Handler(getMainLooper());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        preferences = getSharedPreferences("DialerPref", MODE_PRIVATE);
        Intent intent = getIntent();
        callId = intent.getStringExtra("callid");
        number = intent.getStringExtra("number");
        incomingCall = "incoming".equals(intent.getStringExtra("from_dialer"));
        paidCall = intent.getBooleanExtra("is_paid_call", false);
        callIndex = Math.max(CallSessionManager.getSessionCount() - 1, 0);
        voiceRunning = SIPProvider.isVoiceRunning;
        orgVoiceGainLevel = preferences.getInt("org_voice_gain", 1);
        terVoiceGainLevel = preferences.getInt("ter_voice_gain", 1);

        ((TextView) findViewById(R.id.tvCallName)).setText(ContactDataHelper.getContactName(number));
        ((TextView) findViewById(R.id.tvCallNumber)).setText(number);
        statusText = findViewById(R.id.tvCallStatus);
        statusText.setText(incomingCall ? R.string.incoming_call : R.string.calling);
        durationText = findViewById(R.id.tvCallDuration);
        incomingPanel = findViewById(R.id.incomingPanel);
        callPanel = findViewById(R.id.callPanel);
        keypad = findViewById(R.id.keypad);
        overlayView = findViewById(R.id.videoOverlay);
        videoPlaceholder = findViewById(R.id.ivVideoPlaceholder);
        remoteVideoView = findViewById(R.id.svRemoteVideo);
        localVideoView = findViewById(R.id.svLocalVideo);
        speakerSwitch = findViewById(R.id.swSpeaker);
        videoToggle = findViewById(R.id.tbVideo);
        fadeAnimation = new AlphaAnimation(1f, 0f);
        fadeAnimation.setDuration(1000);
        fadeAnimation.setFillAfter(true);

        findViewById(R.id.btnAcceptCall).setOnClickListener(new CallFrameGUIActivityAcceptCallClickListener(this));
        findViewById(R.id.btnRejectCall).setOnClickListener(v -> endCall());
        findViewById(R.id.btnRejectWithSticker).setOnClickListener(
                v -> startActivityForResult(new Intent(this, CallRejectWithStickerActivity.class), 1));
        findViewById(R.id.btnEndCall).setOnClickListener(new CallFrameGUIActivityEndCallClickListener(this));
        ((CompoundButton) findViewById(R.id.tbMute)).setOnCheckedChangeListener(new CallFrameGUIActivityMuteCheckListener(this));
        ((CompoundButton) findViewById(R.id.tbHold)).setOnCheckedChangeListener(new CallFrameGUIActivityHoldCheckListener(this));
        ((CompoundButton) findViewById(R.id.tbRecord)).setOnCheckedChangeListener(new CallFrameGUIActivityRecordCheckListener(this));
        ((CompoundButton) findViewById(R.id.tbKeypad)).setOnCheckedChangeListener(new CallFrameGUIActivityKeypadCheckListener(this));
        ((CompoundButton) findViewById(R.id.tbNoiseSuppression)).setOnCheckedChangeListener(new CallFrameGUIActivityNoiseSuppressionCheckListener(this));
        speakerSwitch.setOnCheckedChangeListener(new CallFrameGUIActivitySpeakerCheckListener(this));
        findViewById(R.id.tbBluetooth).setOnClickListener(new CallFrameGUIActivityBluetoothClickListener(this));
        findViewById(R.id.tbBluetoothVideo).setOnClickListener(new CallFrameGUIActivityBluetoothVideoClickListener(this));
        findViewById(R.id.btnTransfer).setOnClickListener(new CallFrameGUIActivityTransferClickListener(this));
        findViewById(R.id.btnAddCall).setOnClickListener(new CallFrameGUIActivityAddCallClickListener(this));
        findViewById(R.id.btnVideoSwitch).setOnClickListener(new CallFrameGUIActivityVideoSwitchClickListener(this));
        remoteVideoView.setOnClickListener(new CallFrameGUIActivityRemoteVideoClickListener(this));
        overlayView.setOnClickListener(new CallFrameGUIActivityOverlayClickListener(this));
        findViewById(R.id.callFrameRoot).setOnTouchListener(new CallFrameGUIActivityTouchLockListener(this));
        SeekBar terGain = findViewById(R.id.sbTerGain), orgGain = findViewById(R.id.sbOrgGain), voiceGain = findViewById(R.id.sbVoiceGain);
        terGain.setProgress(terVoiceGainLevel - 1);
        orgGain.setProgress(orgVoiceGainLevel - 1);
        voiceGain.setProgress(preferences.getInt("voice_gain_value", 0));
        terGain.setOnSeekBarChangeListener(new CallFrameGUIActivityTerGainSeekBarListener(this));
        orgGain.setOnSeekBarChangeListener(new CallFrameGUIActivityOrgGainSeekBarListener(this));
        voiceGain.setOnSeekBarChangeListener(new CallFrameGUIActivityVoiceGainSeekBarListener(this));
        int[] keys = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5,
                R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9, R.id.button_star, R.id.button_hash};
        for (int i = 0; i < keys.length; i++) {
            int key = i;
            findViewById(keys[i]).setOnClickListener(v -> sendDtmf(key));
        }

        incomingPanel.setVisibility(incomingCall ? View.VISIBLE : View.GONE);
        callPanel.setVisibility(incomingCall ? View.GONE : View.VISIBLE);
        updateVideoLayout();
        LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
        LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver, new IntentFilter("call_switch_action"));
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity != null) sensorManager.registerListener(proximityListener, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        // The call may have been answered or ended before this screen could hear of it.
        String status = DialerService.callStatuses.get(callId);
        if (status != null) dialerReceiver.onReceive(this, new Intent().putExtra("display_status_callid", new String[]{callId, status}));
        CallSession session = session();
        if (!finishing && session != null && session.currentState == CallState._200_OK) onCallConnected();
        onRunningCallAction(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onRunningCallAction(intent);
    }

    /** The call notification's buttons open this screen with "accept" or "dismiss". */
    private void onRunningCallAction(Intent intent) {
        String action = intent.getStringExtra("app.intent.running_call");
        if ("accept".equals(action) && incomingCall) acceptCall();
        else if ("dismiss".equals(action)) endCall();
    }

    final void acceptCall() {
        sendToDialer(new Intent().putExtra("acceptcall", callId));
    }

    final void endCall() {
        ThreadHelper.execute(() -> SIPProvider.getInstance().endCall(callId));
    }

    private void onCallConnected() {
        voiceRunning = true;
        connectedAt = System.currentTimeMillis();
        incomingPanel.setVisibility(View.GONE);
        callPanel.setVisibility(View.VISIBLE);
        statusText.setText("");
        if (SIPProvider.isVideoCall(callId)) {
            videoEnabled = true;
            videoToggle.setChecked(true);
            startVideoPreview();
            updateVideoLayout();
        }
    }

    /** The call ended: a paid call first checks whether the balance still pays a minute. */
    private void onCallFinished() {
        if (finishing) return;
        saveCallLog();
        // the other of two calls, held while this one ran, comes back to the screen
        for (String other : CallSessionManager.getExistingInstance().sessions.keySet()) {
            if (!other.equals(callId)) {
                takeUpCall(other);
                return;
            }
        }
        finishing = true;
        stopVideo();
        if (paidCall) {
            // the switch charged the call: its balance is asked for again, to be weighed against the rate
            ThreadHelper.execute(() -> SIPProvider.getInstance().requestBalance());
            new CallRateTask(this).execute(new String[]{number});
        } else finish();
    }

    /** The screen shows another call of the user's, and its buttons act on it. */
    private void takeUpCall(String id) {
        CallSession session = CallSessionManager.getExistingInstance().getSession(id);
        // an added call that the switch refused at once is gone already
        if (session == null) return;
        callId = id;
        number = session.answerBuffer.toString();
        ((TextView) findViewById(R.id.tvCallName)).setText(ContactDataHelper.getContactName(number));
        ((TextView) findViewById(R.id.tvCallNumber)).setText(number);
        statusText.setText(session.hold ? R.string.call_on_hold : R.string.calling);
        durationText.setText("");
        connectedAt = session.startTime;
        ((CompoundButton) findViewById(R.id.tbHold)).setChecked(session.hold);
    }

    /**
     * The call goes into the call log: type 0 outgoing, 1 incoming, 2 missed (an incoming call that
     * was never answered), with its start and its length in ms.
     */
    private void saveCallLog() {
        SubscriberEntry entry = new SubscriberEntry();
        entry.number = number;
        entry.nativeCallId = callId;
        entry.type = (short) (!incomingCall ? 0 : connectedAt > 0 ? 1 : 2);
        entry.date = createdAt;
        entry.duration = connectedAt > 0 ? System.currentTimeMillis() - connectedAt : 0;
        entry.isVideoCall = videoToggle.isChecked();
        DataHelper.getInstance(this).insertCallLog(entry);
    }

    /** The rate of the number just called; a balance below it gets the low-balance notice. */
    @Override
    public void onRateReady(String rate) {
        try {
            double perMinute = Double.parseDouble(rate);
            if (Double.parseDouble(SIPProvider.balance) < perMinute) {
                startActivity(new Intent(this, CallFinishedDialogLowBalance.class).putExtra("number", number)
                        .putExtra("title", getString(R.string.low_balance_title))
                        .putExtra("message", getString(R.string.low_balance_message, SIPProvider.balance, rate)));
            }
        } catch (NumberFormatException ignored) {
            // No rate or no balance known: nothing to warn of.
        }
        finish();
    }

    /** A sticker chosen to reject the call goes to the caller as a message, then the call ends. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            String sticker = getResources().getResourceEntryName(data.getIntExtra("KEY_REJECTION_STICKER_ID", 0));
            sendToDialer(new Intent().putExtra("outgoingmessage",
                    new String[]{number, "call_reject_sticker:{{" + sticker + "}}", "", "0"}));
            endCall();
        }
    }

    final void setMuted(boolean muted) {
        CallSession session = session();
        if (session != null) session.muted = muted;
        sendToDialer(new Intent().putExtra("from_call", muted ? "start_mute" : "stop_mute"));
    }

    /** Hold goes to the peer as a re-INVITE; this side stops sending while held. */
    final void setHold(boolean hold) {
        CallSession session = session();
        if (session == null) return;
        // the button set again for a call that is held already (takeUpCall) asks the peer nothing
        boolean changed = session.hold != hold;
        session.hold = hold;
        statusText.setText(hold ? getString(R.string.call_on_hold) : "");
        if (changed) ThreadHelper.execute(() -> SIPProvider.getInstance().sendReinvite(callId, new ByteArray(number)));
    }

    final void setRecording(boolean on) {
        sendToDialer(new Intent().putExtra(on ? "CALL_RECORDING_IMMEDIATE_START_ACTION" : "CALL_RECORDING_IMMEDIATE_STOP_ACTION", ""));
    }

    final void showKeypad(boolean show) {
        keypad.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** A new echo path needs a new canceller, as after a change of route. */
    final void setNoiseSuppression(boolean on) {
        WebRTCEchoCanceller.enabled = on;
        WebRTCEchoCanceller.audioRouteChanged = true;
    }

    final void setSpeakerphone(boolean on) {
        sendToDialer(new Intent().putExtra("from_call", on ? "start_speaker" : "stop_speaker"));
    }

    /** Bluetooth and the speaker exclude each other. */
    final void onBluetoothSelected() {
        if (speakerOn) speakerSwitch.setChecked(false);
        speakerSwitch.setEnabled(false);
    }

    final void onBluetoothDeselected() {
        speakerSwitch.setEnabled(true);
    }

    /** Digits 0-9, 10 for * and 11 for #: the tone plays here and goes to the peer as DTMF. */
    private void sendDtmf(int key) {
        tonePlayer.play(key);
        String digit = key == 10 ? "*" : key == 11 ? "#" : String.valueOf(key);
        sendToDialer(new Intent().putExtra("send_dtmf", digit).putExtra("callid", callId));
    }

    /** The peer learns that this side's video went on (1) or off (0): an INFO of call id, with no body. */
    final void sendVideoStatus(int index, int status, String id) {
        sendToDialer(new Intent().putExtra("callswitchupdate", id).putExtra("videostatus", status));
    }

    /** An audio call becomes a video call. */
    final void switchToVideo(int index, String id) {
        sendToDialer(new Intent().putExtra("audiovideoswitch", number).putExtra("callID", id));
    }

    /** The bar's label shows the level it is set to. */
    final void onGainSeekBarChanged(SeekBar bar) {
        ((TextView) findViewById(bar.getId() == R.id.sbTerGain ? R.id.tvTerGain : R.id.tvOrgGain))
                .setText(String.valueOf(bar.getProgress() + 1));
    }

    /** The level is kept for the next calls. */
    final void applyGainChange(SeekBar bar, int level) {
        preferences.edit().putInt(bar.getId() == R.id.sbTerGain ? "ter_voice_gain" : "org_voice_gain", level).apply();
    }

    /**
     * Video starts sending: the camera's H.264 goes through the packetizer from the session's video
     * port to the peer's. The placeholder fades every 5 s while it runs.
     */
    final void startVideoPreview() {
        isVideoOn = true;
        if (VideoCallState.startTime == 0) VideoCallState.startTime = System.currentTimeMillis();
        lastAnimTime = System.currentTimeMillis();
        if (fadeTimer == null) {
            fadeTimer = new Timer();
            fadeTimer.schedule(new CallFrameGUIActivityPlaceholderFadeTask(this), 5000, 5000);
        }
        CallSession session = session();
        if (packetizer != null || session == null) return;
        try {
            if (RtpSession.sharedSocket == null || RtpSession.sharedSocket.isClosed())
                RtpSession.sharedSocket = new DatagramSocket(session.rtp.videoPort);
            for (String line : session.bodyBuffer.toString().split("\r?\n")) {
                if (line.startsWith("m=video ") && session.rtp.remoteAddress != null)
                    RtpSession.sharedAddress = new InetSocketAddress(session.rtp.remoteAddress.getAddress(), Integer.parseInt(line.split(" ")[1]));
            }
            LinkedBlockingQueue<VideoFrame> frames = new LinkedBlockingQueue<>();
            packetizer = new H264Packetizer(frames);
            packetizer.start();
            // DialerService stops the signalling client's video handler when video goes off.
            SIPProvider.getInstance().videoHandler = packetizer;
            encoder = new H264Encoder(frames, packetizer);
            encoder.start(localVideoView.getHolder());
        } catch (Exception e) {
            Log.w("CallFrameGUIActivity", "video cannot be sent: " + e);
        }
    }

    private void stopVideo() {
        isVideoOn = false;
        videoEnabled = false;
        VideoCallState.startTime = 0;
        if (encoder != null) encoder.stop();
        if (packetizer != null) packetizer.stop();
        encoder = null;
        packetizer = null;
        if (RtpSession.sharedSocket != null) RtpSession.sharedSocket.close();
        if (fadeTimer != null) {
            fadeTimer.cancel();
            fadeTimer = null;
        }
    }

    /** The video views show only while this side's video is on. */
    final void updateVideoLayout() {
        int visibility = videoEnabled ? View.VISIBLE : View.GONE;
        findViewById(R.id.videoContainer).setVisibility(visibility);
        localVideoView.setVisibility(visibility);
        overlayView.setVisibility(View.INVISIBLE);
        if (!videoEnabled) {
            stopVideo();
            videoPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    private CallSession session() {
        CallSessionManager manager = CallSessionManager.getExistingInstance();
        return manager == null ? null : manager.getSession(callId);
    }

    private void sendToDialer(Intent intent) {
        intent.setAction("com.elvalio.itelmobiledialer.dialerguiintent");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
        // the call's last status was kept for this screen alone
        DialerService.callStatuses.remove(callId);
        sensorManager.unregisterListener(proximityListener);
        stopVideo();
        super.onDestroy();
    }
}
