/*
 * Runs a multi-party group call screen. Over a WebSocket signalling channel it learns whether the
 * call for roomId is already running, then creates or joins it. It then opens one RtcCallManager
 * per other member, and all of them share one WebRtcManager for local capture. onMessage receives
 * server replies and relayed SDP and ICE messages, starts the call timer and the 20-second status
 * poll, and routes each message to the matching peer. Video tiles are built in code, and each
 * container's tag records whose stream it shows, so mic, video and connection updates can find the
 * right tile.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.apprtc.AppRTCAudioManager;
import com.elvalio.itelmobiledialer.apprtc.HostAddress;
import com.elvalio.itelmobiledialer.apprtc.RtcCallListener;
import com.elvalio.itelmobiledialer.apprtc.PeerConnectionParameters;
import com.elvalio.itelmobiledialer.apprtc.RtcCallManager;
import com.elvalio.itelmobiledialer.apprtc.VideoSinkProxy;
import com.elvalio.itelmobiledialer.apprtc.WebRtcManager;
import com.elvalio.itelmobiledialer.apprtc.json.IceJson;
import com.elvalio.itelmobiledialer.apprtc.json.SdpJson;
import com.elvalio.itelmobiledialer.apprtc.view.AVSurfaceViewRenderer;
import com.elvalio.itelmobiledialer.customview.CircularImageView;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.data.CommonData;
import com.elvalio.itelmobiledialer.data.PhotoCache;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.Group;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.GroupLookup;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.permissions.PermissionCallback;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallStateManager;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.ThreadHelper;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.util.UiUtil;
import com.elvalio.itelmobiledialer.websocket.WebSocketSignallingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

/**
 * Receives three kinds of callbacks: view clicks, per-peer WebRTC events through RtcCallListener
 * (local SDP and ICE to relay, connection changes, dropped calls), and server messages through the
 * signalling manager's MessageListener.
 */
public class AVConferenceCallActivity extends BaseActivity implements View.OnClickListener, RtcCallListener, WebSocketSignallingManager.MessageListener {
    /**
     * TURN server settings read from SIPProvider when the activity object is constructed; the same
     * config is passed to every RtcCallManager this screen creates.
     */
    HostAddress rtcConfig;
    /**
     * Set by endCall and onDestroy; once true, onMessage and the video, mic and connection update
     * paths drop everything still arriving.
     */
    boolean callEnded;
    TextView timeView;
    TimerTask durationTask;
    Timer callTimer;
    /**
     * Wall-clock millis the displayed duration counts from; zero means the timer has not started
     * yet, which is how onMessage avoids starting it twice.
     */
    long callStartTime;
    RelativeLayout rootLayout;
    /**
     * Bar holding the call buttons; the gesture and animation runnables at the end of the class
     * slide it out of view and back.
     */
    RelativeLayout callButtonsContainer;

    /**
     * localViews starts as the small top-left tile and remoteViews as the large tile behind
     * everything; swapFeeds exchanges what they display without moving either container.
     */
    CallViews localViews, remoteViews;
    /**
     * Row inside remoteScrollView holding one tile per caller beyond the first; each child's tag
     * is read back by the update and removal methods.
     */
    LinearLayout thumbnailContainer;
    HorizontalScrollView remoteScrollView;
    private boolean frontCamera = true;
    /**
     * Together these flags let the fetch reply trigger at most one create or join request per
     * activity, even when onNewIntent fetches running calls again.
     */
    private boolean createRequested = false;
    private boolean joinRequested = false;
    /**
     * Shared EGL context; every renderer is initialised with it before any sink targets it, and
     * WebRtcManager receives it as well.
     */
    EglBase eglBase;
    boolean ready;
    boolean initialised = false;

    private boolean errorLogged;
    ToggleButton muteButton, speakerButton, videoButton;
    ImageView switchCameraButton;
    AudioManager audioManager;

    /**
     * True while the local camera feed is shown in the large tile and the first remote feed in the
     * small local tile.
     */
    private boolean feedsSwapped;
    GestureDetectorCompat gestureDetector;

    /**
     * Proxy whose target is the renderer of the feed shown on the large tile; onRemoteViewClicked
     * and removeRemoteView replace the proxy object itself, not only its target.
     */
    private VideoSinkProxy remoteSinks = new VideoSinkProxy();
    /**
     * Proxy handed to WebRtcManager for local frames; swapFeeds only changes which renderer it
     * draws into.
     */
    final VideoSinkProxy localSinks = new VideoSinkProxy();
    /**
     * Capturer chosen in onCreate; onSwitchCameraClicked acts only when it is a
     * CameraVideoCapturer.
     */
    VideoCapturer videoCapturer = null;
    /**
     * Created and started by initAudioManager, stopped and cleared in onDestroy.
     */
    private AppRTCAudioManager audioRouter = null;
    private Handler handler = null;
    /**
     * Saved in onCreate before this activity installs its own handler, and put back in onDestroy's
     * finally block.
     */
    private Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler;
    /**
     * Group for roomId; its member list feeds createGroupCall and its name fills the title in
     * onResume.
     */
    private Group group;
    /**
     * roomId must be a numeric string, because each outgoing message that carries gid parses it
     * with Long.parseLong.
     */
    String roomId = "", loginNumber = "";
    /**
     * Static so isRunning can answer without an instance; true from onCreate until onDestroy.
     */
    private static boolean activityRunning;
    /**
     * 1 when this device sends video, 0 when not; sent with join, create and 209 updates and in
     * the body of every relayed SDP and ICE message.
     */
    int videoStatus = 1;
    /**
     * From the isoutgoingcall extra, default true: outgoing shows the end-call button and fetches
     * running calls, incoming shows accept and decline and arms a 60-second timeout.
     */
    boolean outgoingCall = true;
    /**
     * Static and public, so the last speaker choice stays readable from other code after this
     * activity is gone.
     */
    public static boolean speakerOn;
    boolean micMuted = false;
    boolean videoOn = false;
    /**
     * Pixel size recorded in onCreate; tile sizes are halves or thirds of it, and the button bar
     * slides by the full height.
     */
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Owns the peer connection factory and the local audio and video sources that every peer uses.
     */
    WebRtcManager rtcClient = null;
    WebSocketSignallingManager signallingManager = null;
    /**
     * Number whose stream is on the large tile; starts as the own number and changes as callers
     * take or leave that tile.
     */
    String remoteNumber;
    /**
     * Peers keyed by caller number; makeCall, processOffer, processAnswer, the candidate branches
     * and removeParticipant all read or change it inside synchronized (peers).
     */
    final HashMap<String, RtcCallManager> peers = new HashMap<>();
    /**
     * Tile views keyed by caller number, filled as getNewRemoteVideoSinks places each caller.
     */
    final HashMap<String, CallViews> remoteViewsByNumber = new HashMap<>();
    /**
     * Checked again after both runtime prompts succeed; if any one is not granted the activity
     * finishes before WebRTC is set up.
     */
    static final String[] mandatoryPermissions = {
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET
    };
    /**
     * Static screen-capture grant stored by onActivityResult for request code 1 and read when a
     * ScreenCapturerAndroid is built.
     */
    static Intent pendingIntent = null;
    static int resultCode = Activity.RESULT_CANCELED;
    boolean screenShare = false;

    /**
     * Runs when the system instantiates the activity, before onCreate, so SIPProvider must already
     * hold the TURN settings; their toString values are copied into the builder.
     */
    public AVConferenceCallActivity() {
        HostAddress.Builder rtcConfigBuilder = HostAddress.builder();
        rtcConfigBuilder.host = SIPProvider.getInstance().turnServerIP.toString();
        rtcConfigBuilder.port = SIPProvider.getInstance().turnServerPort;
        rtcConfigBuilder.username = SIPProvider.getInstance().turnServerUserName.toString();
        rtcConfigBuilder.password = SIPProvider.getInstance().turnServerPassword.toString();
        rtcConfigBuilder.scheme = AppPrefs.getOwnNumber();
        rtcConfig = rtcConfigBuilder.build();
    }

    /**
     * Lets other code check whether a conference screen currently exists between onCreate and
     * onDestroy.
     */
    public static boolean isRunning() {
        return activityRunning;
    }

    /**
     * Installed as the process-wide default handler: it queues the leave message for the current
     * room, finishes the activity, then passes the throwable to the handler that was in place
     * before, so the usual crash handling still runs.
     */
    private void handleUncaughtException(Thread thread, Throwable e) {
        Log.e("RTCVideoCall", "UncaughtException", e);
        try {
            leaveGroupCall(roomId,loginNumber);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        finish();
        if (previousUncaughtExceptionHandler != null) {
            previousUncaughtExceptionHandler.uncaughtException(thread, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the thread running onCreate, the main thread, so the call timeout, the status
        // poll, the timer updates and the button timers all run there.
        handler = new Handler();
        activityRunning = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Immersive sticky mode keeps the system bars hidden after a swipe on KitKat and later;
        // older releases get only hide-navigation and fullscreen.
        getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_av_conference);
        timeView = findViewById(R.id.timetview);
        // Broadcasts from other screens can end or pause this call through dialerReceiver; it is
        // unregistered at the start of onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver, new IntentFilter("com.elvalio.dialer." + "broadcastfromdialer.video.conference"));
        Intent intent = getIntent();
        createRequested = false;
        joinRequested = false;
        roomId = intent.getStringExtra("roomid");
        outgoingCall = intent.getBooleanExtra("isoutgoingcall", true);
        loginNumber = intent.getStringExtra("login_number");
        videoStatus = intent.getIntExtra("video_status", 1);

        // One shared signalling manager; this activity registers as a listener here and removes
        // itself in onDestroy before the leave message is sent.
        signallingManager = WebSocketSignallingManager.getInstance(handler,this,loginNumber,AppPrefs.getPassword());
        signallingManager.addListener(this);
        if(outgoingCall) {
            findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
            findViewById(R.id.accept_decline_button_space).setVisibility(View.GONE);
        } else {
            findViewById(R.id.endcall_button_space).setVisibility(View.GONE);
            findViewById(R.id.accept_decline_button_space).setVisibility(View.VISIBLE);
            // An incoming call that is neither accepted nor declined ends itself after 60000 ms
            // through callTimeoutRunnable; both accept methods and onDestroy remove that callback.
            handler.postDelayed(callTimeoutRunnable,60000);
        }
        // This replaces the default handler for every thread in the process, not only this
        // activity's; onDestroy restores the earlier handler in its finally block.
        previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread,e) -> AVConferenceCallActivity.this.handleUncaughtException(thread,e));
        this.group = GroupLookup.findGroup(roomId);

        // The prompts are chained: the camera prompt appears only after the microphone is granted,
        // and all view, capturer and WebRTC setup happens in the camera callback. A denial at
        // either step finishes the activity.
        PermissionHelper.microphone.with(this).request(this, new PermissionCallback() {
            @Override
            public void onGranted() {
                PermissionHelper.camera.with(AVConferenceCallActivity.this).request(AVConferenceCallActivity.this,new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        IntentFilter connectivityFilter = new IntentFilter();
                        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        registerReceiver(connectivityReceiver, connectivityFilter);
                        rootLayout = findViewById(R.id.parentLayout);
                        callButtonsContainer = findViewById(R.id.callConnectButtonsContainer);
                        gestureDetector = new GestureDetectorCompat(AVConferenceCallActivity.this, new GestureListener());
                        eglBase = EglBase.create();
                        ready = false;
                        // The large remote tile fills the parent and is inserted at index 0, so
                        // the local tile, the thumbnail strip and the buttons draw above it.
                        remoteViews = new CallViews(createRemoteLayout(AVConferenceCallActivity.this));
                        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                                RelativeLayout.TRUE);
                        rl.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                                RelativeLayout.TRUE);
                        remoteViews.container.setLayoutParams(rl);
                        rootLayout.addView(remoteViews.container, 0);
                        DisplayMetrics displaymetrics = getResources()
                                .getDisplayMetrics();
                        getWindowManager().getDefaultDisplay()
                                .getMetrics(displaymetrics);
                        // The screen size in pixels is kept on the activity for later resizing;
                        // for example, 1080 by 1920 gives a 360 by 640 local tile here.
                        int screenHeight = displaymetrics.heightPixels;
                        int screenWidth = displaymetrics.widthPixels;
                        AVConferenceCallActivity.this.screenHeight = screenHeight;
                        AVConferenceCallActivity.this.screenWidth = screenWidth;
                        RelativeLayout.LayoutParams params1;
                        int width = screenWidth / 3;
                        int height = screenHeight / 3;
                        localViews = new CallViews(createRemoteLayout(AVConferenceCallActivity.this));
                        params1 = new RelativeLayout.LayoutParams(width,height);
                        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        localViews.container.setLayoutParams(params1);
                        localViews.videoRenderer.setLayoutParams(params1);
                        localViews.container.setTag(AppPrefs.getOwnNumber());
                        // A generated id is needed because the scroll view and, later, the large
                        // tile are placed RIGHT_OF and BELOW this container.
                        localViews.container.setId(ViewCompat.generateViewId());
                        localViews.connectingText.setVisibility(View.GONE);
                        rootLayout.addView(localViews.container, 1);

                        // The thumbnail strip sits to the right of the local tile at the same
                        // one-third height and scrolls sideways when thumbnails overflow.
                        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,height);
                        params2.addRule(RelativeLayout.RIGHT_OF,localViews.container.getId());
                        params2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        remoteScrollView = new HorizontalScrollView(AVConferenceCallActivity.this);
                        remoteScrollView.setLayoutParams(params2);
                        rootLayout.addView(remoteScrollView,2);
                        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);
                        thumbnailContainer = new LinearLayout(AVConferenceCallActivity.this);
                        thumbnailContainer.setLayoutParams(params3);
                        remoteScrollView.addView(thumbnailContainer);

                        VideoCapturer videoCapturer = null;
                        // The screen branch needs a RESULT_OK grant already stored by
                        // onActivityResult; otherwise the camera enumerators are used.
                        if (screenShare) {
                            if (resultCode != Activity.RESULT_OK) {
                                showErrorOnUiThread("User didn't give permission to capture the screen.");
                            } else {
                                videoCapturer = new ScreenCapturerAndroid(pendingIntent, new MediaProjection.Callback() {
                                    @Override
                                    public void onStop() {
                                        showErrorOnUiThread("User revoked permission to capture the screen.");
                                    }
                                });
                            }
                        }else {
                            // Camera2 is used when the device supports it; otherwise the Camera1
                            // enumerator is created with texture capture enabled.
                            if (Camera2Enumerator.isSupported(AVConferenceCallActivity.this)) {
                                Logging.d("RTCVideoCall", "Creating capturer using camera2 API.");
                                videoCapturer = createCameraCapturer(new Camera2Enumerator(AVConferenceCallActivity.this));
                            } else {
                                Logging.d("RTCVideoCall", "Creating capturer using camera1 API.");
                                videoCapturer = createCameraCapturer(new Camera1Enumerator(true));
                            }

                            // With no usable camera the error is only logged, once, and setup
                            // continues without a capturer.
                            if (videoCapturer == null) {
                                showErrorOnUiThread("Failed to open camera");
                                videoCapturer = null;
                            }
                        }
                        AVConferenceCallActivity.this.videoCapturer = videoCapturer;

                        // Renderers must be initialised with the shared EGL context before any
                        // sink is pointed at them.
                        localViews.videoRenderer.init(eglBase.getEglBaseContext(), null);
                        localViews.videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        // Tapping the small local tile toggles which feed is shown large.
                        localViews.container.setOnClickListener(view -> toggleFeedSwap(view));
                        remoteViews.videoRenderer.init(eglBase.getEglBaseContext(), null);
                        remoteViews.videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        remoteViews.container.setTag(AppPrefs.getOwnNumber());
                        remoteViews.connectingText.setVisibility(View.GONE);
                        remoteNumber = AppPrefs.getOwnNumber();
                        // Puts the local surface above the large remote surface; both are
                        // SurfaceViews and would otherwise cover each other.
                        localViews.videoRenderer.setZOrderMediaOverlay(true);
                        localViews.videoRenderer.setEnableHardwareScaler(true);
                        remoteViews.videoRenderer.setEnableHardwareScaler(true);
                        for (String permission : mandatoryPermissions) {
                            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                Log.i("RTCVideoCall","Permission " + permission + " is not granted");
                                finish();
                                Log.w("RTCVideoCall", " finish from MANDATORY_PERMISSIONS");
                                return;
                            }
                        }

                        screenShare = false;
                        boolean enableAudio = true;
                        boolean enableVideo = true;
                        // Encoding settings handed to every peer connection: 320 by 240 capture at
                        // 12 frames per second, a start bitrate of 480, VP8 video without hardware
                        // acceleration, and OPUS audio.
                        int videoWidth = 320;
                        int videoHeight = 240;
                        int screenFps = 12;
                        int videoStartBitrate = 480;
                        String videoCodec = "VP8";
                        boolean videoCodecHwAcceleration = false;
                        String audioCodec = "OPUS";

                        PeerConnectionParameters mPeerConnectionParameters = new PeerConnectionParameters(enableAudio, enableVideo, videoWidth, videoHeight, screenFps, videoStartBitrate, videoCodec, videoCodecHwAcceleration,audioCodec);

                        rtcClient = new WebRtcManager(getApplicationContext(),eglBase,mPeerConnectionParameters, localSinks,
                                AVConferenceCallActivity.this.videoCapturer);
                        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                        // The factory must exist before makeCall, processOffer or processAnswer
                        // create an RtcCallManager with rtcClient.
                        rtcClient.createPeerConnectionFactory(options);
                        if (screenShare) {
                            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getApplication().getSystemService(
                                    Context.MEDIA_PROJECTION_SERVICE);
                            if (mediaProjectionManager != null) {
                                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 1);
                            }
                        } else {
                            // Audio routing starts here for camera calls; for screen capture it
                            // starts in onActivityResult once the user answers the prompt.
                            initAudioManager();
                        }

                        // audioManager must be assigned here, before setSpeakerOn runs below,
                        // because setSpeakerOn calls it.
                        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setSpeakerphoneOn(false);
                        // Outgoing calls first ask the server for running calls; the reply handled
                        // in onMessage then decides between joining and creating.
                        if (outgoingCall) {
                            try {
                                AVConferenceCallActivity.this.fetchRunningGroupCall(loginNumber);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        muteButton = findViewById(R.id.mute_button);
                        muteButton.setOnClickListener(AVConferenceCallActivity.this::onMuteClicked);

                        speakerButton = findViewById(R.id.speaker_button);
                        speakerButton.setOnClickListener(AVConferenceCallActivity.this::onSpeakerClicked);

                        videoButton = findViewById(R.id.video_button);
                        videoButton.setOnClickListener(AVConferenceCallActivity.this::onVideoClicked);

                        switchCameraButton = findViewById(R.id.switch_button);
                        switchCameraButton.setOnClickListener(AVConferenceCallActivity.this::onSwitchCameraClicked);

                        // notify false sets the initial unmuted state without sending a 209 update
                        // before the call exists.
                        setMicMuted(false, false);
                        videoOn = videoStatus == 1;
                        // A video call starts on the loudspeaker, an audio-only one on the earpiece.
                        setSpeakerOn(videoOn);
                        if (videoOn) {
                            videoButton.setSelected(true);
                            videoButton.setChecked(true);
                        } else {
                            videoButton.setSelected(false);
                            videoButton.setChecked(false);
                        }
                        // When video is off, the own photo goes into the local avatar, the local
                        // tile is hidden and the large tile shows the group picture.
                        if (videoOn) {
                            rtcClient.restartVideoSource();
                            remoteViews.videoRenderer.setVisibility(View.VISIBLE);
                        } else {
                            rtcClient.stopVideoSource();
                            remoteViews.videoRenderer.setVisibility(View.GONE);
                            ImageUtil.loadImage(PhotoCache.resolvePhotoPath(null), localViews.avatarView, R.drawable.profile_page_person_icon);
                            localViews.container.setVisibility(View.GONE);
                            localViews.videoRenderer.setVisibility(View.GONE);
                            loadProfileImage(roomId, remoteViews.avatarView);
                        }
                        // An outgoing caller sees their own camera in the large tile until a
                        // remote feed arrives; an incoming call keeps only the large tile, showing
                        // the group picture while ringing.
                        if (outgoingCall) {
                            swapFeeds(true);
                        } else {
                            localViews.container.setVisibility(View.GONE);
                            remoteViews.container.setVisibility(View.VISIBLE);
                            remoteViews.videoRenderer.setVisibility(View.GONE);
                            remoteViews.avatarView.setVisibility(View.VISIBLE);
                            loadProfileImage(roomId, remoteViews.avatarView);
                        }
                        // Raised so the call buttons draw above the video tiles.
                        ViewCompat.setElevation(findViewById(R.id.endcall_button_space), 8.0F);
                        ViewCompat.setElevation(findViewById(R.id.accept_decline_button_space), 8.0F);

                        rootLayout.invalidate();
                        // Accept or decline actions carried by the launching intent are applied
                        // only now, after the views and rtcClient exist.
                        handleIncomingCallIntent(getIntent().getExtras());
                    }

                    @Override
                    public void onDenied() {
                        AVConferenceCallActivity.this.finish();
                    }
                });

            }

            @Override
            public void onDenied() {
                finish();
            }
        });
    }

    /**
     * Same path as a decline: endCall finishes the activity and onDestroy performs the cleanup.
     */
    private void onCallTimeout() {
        endCall(null);
    }

    android.content.BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String intentAction = intent.getAction();
                if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Kept as a field so acceptVideoCall, acceptCall and onDestroy can remove this exact instance
     * from the handler.
     */
    Runnable callTimeoutRunnable = () -> AVConferenceCallActivity.this.onCallTimeout();

    /**
     * Looks up the photo id for the number in CommonData.photoIds; ImageUtil falls back to the
     * group icon.
     */
    private void loadProfileImage(String contactNumber, ImageView avatarView) {
        String photoId = CommonData.photoIds.get(contactNumber);
        ImageUtil.loadPhoto(this,photoId,avatarView, R.drawable.group_profile_icon);
    }

    private void toggleFeedSwap(View view) {
        swapFeeds(!feedsSwapped);
    }

    private void onMuteClicked(View view) {
        // A tap always notifies the server, unlike the initial setup call.
        setMicMuted(!micMuted, true);
    }

    private void onSpeakerClicked(View view) {
        setSpeakerOn(!speakerOn);
    }

    /**
     * Before switching, a swapped layout is reset so the local tile again holds the local feed,
     * which is detected by its tag not being the own number. A 209 update is then queued with
     * video 1 or 0 and with mic and hold set to -1. Receivers apply only values of zero or above,
     * so -1 leaves those states unchanged.
     */
    private void onVideoClicked(View view) {
        boolean videoOn = !this.videoOn;
        if (!localViews.container.getTag().equals(AppPrefs.getOwnNumber())) {
            swapFeeds(false);
        }
        setVideoOn(videoOn);
        videoStatus = videoOn? 1 : 0;

        String dID = roomId;
        String uID = WebSocketSignallingManager.getUserId();
        String imei = WebSocketSignallingManager.getImei();
        int videoStatus = this.videoStatus;
        JSONObject msg = null;
        Map<String, Object> data = new HashMap<>();
        data.put("type",209);
        data.put("uid",uID);
        data.put("gid",Long.parseLong(dID));
        data.put("imei",imei);
        data.put("video",videoStatus);
        data.put("mic",-1);
        data.put("hold",-1);
        msg = new JSONObject(data);
        JSONObject finalMsg = msg;
        ThreadHelper.execute(() -> sendVideoUpdate(finalMsg));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // gestureDetector is created only after both permissions are granted, hence the null
        // check.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        // Touches are always passed on after the detector sees them, so buttons and tiles still
        // receive their clicks.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The group is looked up again on each resume, so the title reflects its current name.
        group = GroupLookup.findGroup(roomId);
        TextView nametview = findViewById(R.id.nametview);
        nametview.setText(group.name);
        findViewById(R.id.add_group_members).setOnClickListener(this::onAddMembersClicked);
    }

    private void onAddMembersClicked(View view) {
        group = GroupLookup.findGroup(roomId);
        // Opens the contact picker only while below the server's limit; with a limit of 8 and 8
        // listed numbers, including the own and creator numbers, a toast appears instead.
        if (group.numberOfGroupMembersIncludingMyNumberAndCreatorsNumber.length < SIPProvider.getInstance().maxConferenceCallParticipants) {
            Intent intent = new Intent(AVConferenceCallActivity.this,GroupContactPickerActivity.class);
            intent.putExtra("groupID",roomId);
            startActivity(intent);
        } else {
            ToastUtil.show(String.format("You already have %d members in this group. You shall not be able to add more",SIPProvider.getInstance().maxConferenceCallParticipants));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new launch can change direction: outgoing runs the fetch again, where the create and
        // join flags stop a second request, and incoming acts only when the accept or decline
        // extra is present.
        outgoingCall = intent.getBooleanExtra("isoutgoingcall", true);
        if(outgoingCall) {
            try {
                fetchRunningGroupCall(loginNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Bundle extras = intent.getExtras();
            if(extras != null && extras.containsKey("app.intent.incoming_call")) {
                handleIncomingCallIntent(extras);
            }
        }
    }

    private void handleIncomingCallIntent(Bundle extras) {
        // Acts only when the key exists: "accept" joins with video, and any other value, including
        // a null one, ends the call.
        if (extras.containsKey("app.intent.incoming_call")) {
            final String action = extras.getString("app.intent.incoming_call");
            if (action != null && action.equals("accept")) {
                acceptVideoCall(null);
            } else {
                endCall(null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the screen-capture request started in onCreate uses request code 1.
        if (requestCode != 1) {
            return;
        }

        // Stored in static fields that are read when the screen capturer is built.
        AVConferenceCallActivity.resultCode = resultCode;
        pendingIntent = data;
        AVConferenceCallActivity.this.initAudioManager();
    }

    /**
     * Makes two passes over the device names: every front-facing device first, then every other
     * one. A device whose capturer comes back null is skipped, and null is returned only when no
     * device yields a capturer.
     */
    private static VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        Logging.d("RTCVideoCall", "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d("RTCVideoCall", "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        Logging.d("RTCVideoCall", "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d("RTCVideoCall", "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    @Override
    public void onDestroy() {
        // Marking the call ended first makes onMessage and the update methods ignore anything
        // still in flight.
        callEnded = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
        activityRunning = false;
        stopCallTimer();
        handler.removeCallbacks(callTimeoutRunnable);
        try {
            // The poll and the listener go before the leave message, so no further status requests
            // are sent and no server message reaches this instance afterwards.
            stopSignallingPoll();
            signallingManager.removeListener(this);
            Log.w("RTCVideoCall", "onDestroy()");
            // callActive is false once the server reported the call finished with a 206 sub 2
            // message; in that case no leave is sent.
            if(callActive) {
                leaveGroupCall(roomId,loginNumber);
            }
            CallStateManager.getInstance().setCallActive(false);
            // Every peer is closed before the shared rtcClient is released, since the peers were
            // built on its factory and sources.
            for(RtcCallManager rtcCallManager : peers.values()){
                if (rtcCallManager != null) {
                    rtcCallManager.close();
                }
            }
            // Detaching the local sink first stops frames from reaching a renderer that is about
            // to be released.
            localSinks.setTarget(null);
            if (rtcClient != null) {
                rtcClient.release();
                rtcClient = null;
            }
            if (localViews != null) {
                localViews.videoRenderer.release();
                localViews = null;
            }
            if (remoteViews != null) {
                remoteViews.videoRenderer.release();
                remoteViews = null;
            }
            if (audioRouter != null) {
                audioRouter.stop();
                audioRouter = null;
            }
            // Thumbnail renderers, id 20202 inside each tile, are held by neither localViews nor
            // remoteViews and need releasing separately.
            for (int i = 0; i < thumbnailContainer.getChildCount(); i++) {
                View childView = thumbnailContainer.getChildAt(i).findViewById(20202);
                if (childView instanceof AVSurfaceViewRenderer) {
                    ((AVSurfaceViewRenderer) childView).release();
                }
            }
            unregisterReceiver(connectivityReceiver);
        }
        catch (Exception e) {
            // An exception at any step ends the rest of the cleanup, for example when permissions
            // were denied and the views were never built; the finally block still restores the
            // earlier handler.
            e.printStackTrace();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previousUncaughtExceptionHandler);
        }
        super.onDestroy();
    }

    /**
     * startTime is the call age already elapsed, in seconds; 90 sets callStartTime to now minus
     * 90000 ms, so the first tick shows 90 seconds.
     */
    private void startCallTimer(int startTime) {
        callStartTime = System.currentTimeMillis() - startTime * 1000;

        // Cancelling any earlier timer after computing the start keeps only one updater running.
        stopCallTimer();
        durationTask = new TimerTask() {
            public void run() {
                // Ticks arrive on the Timer's own thread, so the TextView update is posted to the
                // main-thread handler.
                handler.post(() -> updateTimeView());
            }
            private void updateTimeView() {
                timeView.setVisibility(View.VISIBLE);
                long currentPeriod = System.currentTimeMillis() - callStartTime;
                // If the clock moved back below the start, counting restarts from zero instead of
                // showing a negative duration.
                if (currentPeriod < 0L) {
                    callStartTime = System.currentTimeMillis();
                    currentPeriod = 0L;
                }
                timeView.setText(NetworkUtil.formatDuration(currentPeriod));
            }
        };
        callTimer = new Timer();
        // The first run comes immediately, then one per second at a fixed rate.
        callTimer.scheduleAtFixedRate(durationTask, 0, 1000L);
    }
    private void stopCallTimer() {
        if (durationTask != null) {
            durationTask.cancel();
            durationTask = null;
        }
        if (callTimer != null) {
            callTimer.cancel();
            callTimer = null;
        }
    }

    /**
     * Must run after muteButton and rtcClient exist. notify controls whether a 209 update goes out
     * and the own tile's mute icon changes.
     */
    private void setMicMuted(boolean muted, boolean notify) {
        micMuted = muted;
        muteButton.setSelected(muted);
        muteButton.setChecked(micMuted);
        // Enables or disables the shared local audio track, which affects every peer at once.
        rtcClient.setAudioEnabled(!muted);

        if (notify) {
            String dID = roomId;
            String uID = WebSocketSignallingManager.getUserId();
            String imei = WebSocketSignallingManager.getImei();
            JSONObject msg = null;
            Map<String, Object> data = new HashMap<>();
            data.put("type",209);
            data.put("uid",uID);
            data.put("gid",Long.parseLong(dID));
            data.put("imei",imei);
            data.put("video",-1);
            data.put("mic",micMuted? 0 : 1);
            data.put("hold",-1);

            msg = new JSONObject(data);
            JSONObject finalMsg = msg;
            ThreadHelper.execute(() -> sendMicUpdate(finalMsg));
            // The own tile's icon is updated through the same path as remote updates, with the own
            // number finding the tile by its tag.
            onRemoteMicStateReceived(roomId, AppPrefs.getOwnNumber(), !muted? 1 : 0);
        }
    }

    /**
     * Runs on a ThreadHelper worker; the send is skipped when no signalling manager is set.
     */
    private void sendMicUpdate(JSONObject msg) {
        WebSocketSignallingManager signallingManager = this.signallingManager;
        if (signallingManager != null) {
            signallingManager.send(msg);
        }
    }

    /**
     * Updates the static field, the button state and the system speakerphone together, so the
     * three stay in step.
     */
    private void setSpeakerOn(boolean speakerOn) {
        AVConferenceCallActivity.speakerOn = speakerOn;
        speakerButton.setSelected(speakerOn);
        speakerButton.setChecked(AVConferenceCallActivity.speakerOn);
        audioManager.setSpeakerphoneOn(speakerOn);
    }

    private void sendVideoUpdate(JSONObject msg) {
        WebSocketSignallingManager signallingManager = this.signallingManager;
        if (signallingManager != null) {
            signallingManager.send(msg);
        }
    }

    /**
     * Only the local renderer is shown or hidden here; when video is off, the own photo is loaded
     * into the local avatar beneath it.
     */
    private void setVideoOn(boolean videoOn) {
        this.videoOn = videoOn;
        videoButton.setSelected(videoOn);
        videoButton.setChecked(this.videoOn);
        if (videoOn) {
            rtcClient.restartVideoSource();
            localViews.videoRenderer.setVisibility(View.VISIBLE);
        } else {
            rtcClient.stopVideoSource();
            localViews.videoRenderer.setVisibility(View.GONE);
            ImageUtil.loadImage(PhotoCache.resolvePhotoPath(null), localViews.avatarView, R.drawable.profile_page_person_icon);
        }
        invalidateRootLayout();
    }

    /**
     * Called from onCreate for camera calls or from onActivityResult after the screen-capture
     * prompt; the device listener only logs changes.
     */
    final void initAudioManager() {
        long startMillis = System.currentTimeMillis();
        audioRouter = AppRTCAudioManager.create(getApplicationContext());
        audioRouter.start(new AppRTCAudioManager.AudioDeviceListener(){
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                Log.i("RTCVideoCall","onAudioManagerDevicesChanged: " + availableAudioDevices + ", selected: " + selectedAudioDevice);
            }
        });
    }

    /**
     * Errors go through the UI thread, and only the first one per activity is logged.
     */
    private void showErrorOnUiThread(final String message) {
        runOnUiThread(() -> AVConferenceCallActivity.this.logErrorOnce(message));
    }

    private void logErrorOnce(String errorMessage) {
        if (errorLogged) {
            return;
        }
        errorLogged = true;
        Log.e("RTCVideoCall", errorMessage);
    }

    /**
     * When the requested state differs from the current one, the two tiles exchange their mute
     * icon, connecting text, renderer and avatar states so each follows its feed. The sinks are
     * then pointed at the renderers: with true, the local camera draws on the large tile,
     * mirrored, and that tile's tag becomes the own number; with false, the usual layout returns.
     */
    private void swapFeeds(boolean swapFeeds) {
        Logging.d("RTCVideoCall", "setSwappedFeeds: " + swapFeeds);
        if(localViews == null || remoteViews == null) {
            return;
        }
        if (feedsSwapped != swapFeeds) {
            Drawable muteIconDrawable = localViews.muteIcon.getDrawable();
            Drawable remoteMuteIconDrawable = remoteViews.muteIcon.getDrawable();
            remoteViews.muteIcon.setImageDrawable(muteIconDrawable);
            localViews.muteIcon.setImageDrawable(remoteMuteIconDrawable);
            int visibility = localViews.muteIcon.getVisibility();
            localViews.muteIcon.setVisibility(remoteViews.muteIcon.getVisibility());
            remoteViews.muteIcon.setVisibility(visibility);
            visibility = localViews.connectingText.getVisibility();
            localViews.connectingText.setVisibility(remoteViews.connectingText.getVisibility());
            remoteViews.connectingText.setVisibility(visibility);
            // Clearing both images keeps a stale frame from the other feed off screen until new
            // frames arrive.
            localViews.videoRenderer.clearImage();
            remoteViews.videoRenderer.clearImage();
            visibility = localViews.videoRenderer.getVisibility();
            localViews.videoRenderer.setVisibility(remoteViews.videoRenderer.getVisibility());
            remoteViews.videoRenderer.setVisibility(visibility);
            visibility = localViews.avatarView.getVisibility();
            localViews.avatarView.setVisibility(remoteViews.avatarView.getVisibility());
            remoteViews.avatarView.setVisibility(visibility);
        }

        // The routing below runs even when the state did not change, which re-applies targets,
        // mirroring, tags and avatars.
        feedsSwapped = swapFeeds;
        CallViews videoView = swapFeeds ? remoteViews : localViews;
        localSinks.setTarget(videoView.videoRenderer);
        videoView = swapFeeds ? localViews : remoteViews;
        remoteSinks.setTarget(videoView.videoRenderer);
        // Mirroring follows whichever renderer currently shows the local camera.
        remoteViews.videoRenderer.setMirror(swapFeeds);
        localViews.videoRenderer.setMirror(!swapFeeds);
        remoteViews.container.setTag(swapFeeds? AppPrefs.getOwnNumber() : remoteNumber);
        localViews.container.setTag(swapFeeds? remoteNumber : AppPrefs.getOwnNumber());
        final String ownImagePath = PhotoCache.resolvePhotoPath(null);
        final String remoteImagePath = PhotoCache.resolvePhotoPath(remoteNumber);
        if(!swapFeeds) {
            ImageUtil.loadImage(remoteImagePath,remoteViews.avatarView,R.drawable.profile_page_person_icon);
            ImageUtil.loadImage(ownImagePath,localViews.avatarView,R.drawable.profile_page_person_icon);
        } else {
            ImageUtil.loadImage(ownImagePath,remoteViews.avatarView,R.drawable.profile_page_person_icon);
            ImageUtil.loadImage(remoteImagePath,localViews.avatarView,R.drawable.profile_page_person_icon);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
    }

    /**
     * Handles the broadcast registered in onCreate. "exit" and "call_finish_conf" end the call.
     * "pause_call" turns the shared audio and video tracks off when true and back on when false.
     */
    private BroadcastReceiver dialerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            if (extras.containsKey("KEY_GROUP_ID")) {

            }
            else {
                if (extras.containsKey("exit")) {
                    endCall(null);
                }else if (extras.containsKey("call_finish_conf")) {
                    endCall(null);
                }else if (extras.containsKey("pause_call")) {
                    boolean pause = extras.getBoolean("pause_call");
                    if (rtcClient != null) {
                        rtcClient.setAudioEnabled(!pause);
                        rtcClient.setVideoEnabled(!pause);
                    }
                }
            }
        }
    };

    /**
     * Asks the server for this user's running calls (type 202); nothing is sent when the WebSocket
     * IM channel is unavailable. The reply arrives in onMessage as rType 202.
     */
    private void fetchRunningGroupCall(final String uID) {
        if (!SIPProvider.getInstance().isWSIMAvailable()) {
            return;
        }
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("type",202);
            data.put("uid",uID);
            data.put("imei",WebSocketSignallingManager.getImei());
            JSONObject msg = new JSONObject(data);
            // The send runs on a ThreadHelper worker, so the calling thread does not wait on the
            // socket.
            ThreadHelper.execute(() -> sendFetchRunningCall(msg));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendFetchRunningCall(JSONObject msg) {
        WebSocketSignallingManager signallingManager = this.signallingManager;
        if (signallingManager != null) {
            signallingManager.send(msg);
        }
    }

    /**
     * Sends the join request (type 203) with this device's video state; its reply, rType 203,
     * lists the members to connect to. The end-call controls are shown first, even when the
     * channel is unavailable and nothing is sent.
     */
    private void joinGroupCall(final String dID, String uID,final int videoStatus) throws JSONException {
        runOnUiThread(() -> AVConferenceCallActivity.this.showEndCallControls());
        if (!SIPProvider.getInstance().isWSIMAvailable()) {
            return;
        }
        // false marks this device as a joiner, so the timer starts from the join reply's dur
        // rather than from the first SDP.
        groupCall = false;
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("type",203);
            data.put("uid",uID);
            data.put("imei",WebSocketSignallingManager.getImei());
            data.put("gid",Long.parseLong(dID));
            data.put("video",videoStatus);
            JSONObject msg = new JSONObject(data);
            ThreadHelper.execute(() -> sendJoinCall(msg));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showEndCallControls() {
        findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
        findViewById(R.id.accept_decline_button_space).setVisibility(View.GONE);
    }

    /**
     * Runs on a ThreadHelper worker; the send is skipped when no signalling manager is set.
     */
    private void sendJoinCall(JSONObject msg) {
        WebSocketSignallingManager signallingManager = this.signallingManager;
        if (signallingManager != null) {
            signallingManager.send(msg);
        }
    }

    /**
     * Set by createGroupCall and cleared by joinGroupCall; onMessage uses it to pick where the
     * call timer starts.
     */
    boolean groupCall;
    /**
     * Sends the create request (type 200) listing the group members, then posts a fixed marker
     * text to the group chat, encrypted when the group has keys stored.
     */
    private void createGroupCall(String dID, final String uID, final int videoStatus) throws JSONException {
        if (!SIPProvider.getInstance().isWSIMAvailable()) {
            return;
        }
        groupCall = true;
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("type",200);
            data.put("uid",uID);
            data.put("imei",WebSocketSignallingManager.getImei());
            data.put("gid",Long.parseLong(dID));
            data.put("video",videoStatus);

            // The own number is appended when the stored list lacks it, and each entry becomes
            // {"mem": number}; members A and B for user C give three entries: A, B, C.
            ArrayList<String> callSessionMembers = new ArrayList<>(Arrays.asList(this.group.numberOfGroupMembersIncludingMyNumberAndCreatorsNumber));
            if (!callSessionMembers.contains(uID)) {
                callSessionMembers.add(uID);
            }
            ArrayList<JSONObject> list = new ArrayList<>();
            for (String memID : callSessionMembers) {
                JSONObject member = new JSONObject();
                member.put("mem",memID);
                list.add(member);
            }
            data.put("body",list);

            JSONObject msg = new JSONObject(data);
            ThreadHelper.execute(() -> sendCreateCall(msg));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The chat message is sent even when building the JSON above failed; only the channel
        // check returns before it.
        boolean secured = DataHelper.getInstance(this).hasGroupKeys(dID);
        ChatController.OutgoingMessage msg = ChatController.getInstance().createOutgoingMessage();
        msg.callerId = dID;

        msg.encrypted = secured;
        msg.isGroup = true;

        ChatController.getInstance().setOutgoingMessage(msg);
        ChatController.getInstance().sendText("{{:VID_CONF:}}");
    }

    /**
     * Runs on a ThreadHelper worker; the send is skipped when no signalling manager is set.
     */
    private void sendCreateCall(JSONObject msg) {
        WebSocketSignallingManager signallingManager = this.signallingManager;
        if (signallingManager != null) {
            signallingManager.send(msg);
        }
    }

    /**
     * Leave request (type 204); sent from onDestroy while callActive holds and from the
     * uncaught-exception handler.
     */
    private void leaveGroupCall(String dID, String uID) throws JSONException {
        if (!SIPProvider.getInstance().isWSIMAvailable()) {
            return;
        }
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("type",204);
            data.put("uid",uID);
            data.put("imei",WebSocketSignallingManager.getImei());
            data.put("gid",Long.parseLong(dID));
            JSONObject msg = new JSONObject(data);
            ThreadHelper.execute(() -> sendLeaveCall(msg));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on a ThreadHelper worker; the send is skipped when no signalling manager is set.
     */
    private void sendLeaveCall(JSONObject msg) {
        WebSocketSignallingManager signallingManager = this.signallingManager;
        if (signallingManager != null) {
            signallingManager.send(msg);
        }
    }

    /**
     * Cleared only when the server reports that the call finished; after that onMessage ignores
     * everything and onDestroy sends no leave.
     */
    boolean callActive = true;
    // Sends a conference status message for this group and re-posts itself every 20 seconds.
    Runnable signallingPollRunnable = new Runnable() {

        @Override
        public void run() {
            JSONObject msg = null;
            Map<String, Object> data = new HashMap<>();
            data.put("type",211);
            data.put("uid",WebSocketSignallingManager.getUserId());
            data.put("gid", Long.parseLong(roomId));
            data.put("imei",WebSocketSignallingManager.getImei());
            msg = new JSONObject(data);
            JSONObject pollMessage = msg;
            ThreadHelper.execute(() -> sendSignal(pollMessage));
            // Re-posting itself keeps the poll going until stopSignallingPoll removes it; each run
            // builds a fresh message with the current user id.
            handler.postDelayed(signallingPollRunnable,20000);
        }

        private void sendSignal(JSONObject msg) {
            WebSocketSignallingManager signallingManager = AVConferenceCallActivity.this.signallingManager;
            if (signallingManager != null) {
                signallingManager.send(msg);
            }
        }
    };
    /**
     * Chooses where a caller's video goes. The first caller takes the large tile and the shared
     * remoteSinks. Each later caller gets a new thumbnail and its own proxy, and the local tile,
     * the strip and every existing thumbnail are resized. peers.size() counts callers placed
     * before this one, because the callers insert into peers afterwards. Any exception returns
     * null, which makes the caller skip creating the peer.
     */
    private VideoSinkProxy getNewRemoteVideoSinks(final String callerNumber) {
        VideoSinkProxy sink = null;
        try {
            if (peers.size() > 0) {
                sink = new VideoSinkProxy();
                int width = 0;
                int height = 0;
                // With one peer already placed, tiles become half the screen; with two or more, a
                // third. On 1080 by 1920 the second caller gives 540 by 960 tiles, the third 360
                // by 640.
                if(peers.size() == 1) {
                    width = screenWidth / 2;
                    height = screenHeight / 2;
                } else {
                    width = screenWidth / 3;
                    height = screenHeight / 3;
                }

                RelativeLayout.LayoutParams remoteParams = new RelativeLayout.LayoutParams(width,height);
                remoteParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                remoteParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The local tile takes the new tile size, so the strip beside it lines up with it.
                localViews.container.setLayoutParams(remoteParams);
                localViews.layoutViews();

                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,height);
                params2.addRule(RelativeLayout.RIGHT_OF,localViews.container.getId());
                params2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                remoteScrollView.setLayoutParams(params2);

                RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // The large tile now sits below the top row instead of filling the whole screen.
                containerParams.addRule(RelativeLayout.BELOW, localViews.container.getId());
                remoteViews.container.setLayoutParams(containerParams);
                remoteViews.layoutViews();

                for(int i =0;i < thumbnailContainer.getChildCount();i++){
                    View childView = thumbnailContainer.getChildAt(i);
                    childView.setLayoutParams(new LinearLayout.LayoutParams(width,height));
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);

                    // The renderer inside each existing thumbnail is stretched to fill its resized
                    // tile.
                    childView.findViewById(20202).setLayoutParams(params);
                }

                CallViews views = new CallViews(createRemoteLayout(AVConferenceCallActivity.this));
                views.videoRenderer.init(eglBase.getEglBaseContext(), null);
                views.videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                views.videoRenderer.setZOrderMediaOverlay(true);
                views.videoRenderer.setEnableHardwareScaler(true);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,height);
                views.container.setLayoutParams(layoutParams);
                thumbnailContainer.addView(views.container);
                thumbnailContainer.invalidate();
                sink.setTarget(views.videoRenderer);
                // The tag records which caller this thumbnail shows; onRemoteViewClicked and
                // removeRemoteView read it back.
                views.container.setTag(callerNumber);
                views.container.setOnClickListener(view -> onRemoteViewClicked(view));
                remoteViewsByNumber.put(callerNumber, views);
                Log.i("RTCVideoCall", "getNewRemoteVideoSinks for number: " + callerNumber);
            }else {
                // First caller: no new views; the large tile is relabelled and the shared
                // remoteSinks returned.
                remoteViews.container.setTag(callerNumber);
                remoteNumber = callerNumber;
                remoteViewsByNumber.put(callerNumber, remoteViews);
                return remoteSinks;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return sink;
    }

    /**
     * Exchanges a thumbnail with the large tile. The local feed first goes back to the small local
     * tile. The caller on the large tile then moves to the clicked thumbnail: its proxy is
     * retargeted there and its number written into the tag. The clicked caller's proxy,
     * rtcm.localRenderer, is pointed at the large renderer. Mute icon, connecting text, renderer
     * and avatar states are exchanged between the two tiles.
     */
    private void onRemoteViewClicked(View view) {
        swapFeeds(false);
        String callerNumber = (String) view.getTag();
        if(callerNumber == null) {
            return;
        }
        VideoSinkProxy sink = null;
        RtcCallManager rtcm = peers.get(callerNumber);
        sink = rtcm.localRenderer;
        VideoSinkProxy oldSink = remoteSinks;
        view.setTag(remoteNumber);
        ImageUtil.loadImage(PhotoCache.resolvePhotoPath(remoteNumber),(ImageView)view.findViewById(10101),R.drawable.profile_page_person_icon);
        // Detaching before retargeting stops frames going to the old renderer before the new one
        // is attached.
        if(oldSink != null) {
            oldSink.setTarget(null);
            oldSink.setTarget((VideoSink)view.findViewById(20202));
        }
        Drawable muteIconDrawable = ((ImageView)view.findViewById(30303)).getDrawable();
        Drawable remoteMuteIconDrawable = remoteViews.muteIcon.getDrawable();
        remoteViews.muteIcon.setImageDrawable(muteIconDrawable);
        ((ImageView)view.findViewById(30303)).setImageDrawable(remoteMuteIconDrawable);
        int visibility = view.findViewById(30303).getVisibility();

        view.findViewById(30303).setVisibility(remoteViews.muteIcon.getVisibility());
        remoteViews.muteIcon.setVisibility(visibility);
        visibility = view.findViewById(40404).getVisibility();
        view.findViewById(40404).setVisibility(remoteViews.connectingText.getVisibility());
        remoteViews.connectingText.setVisibility(visibility);
        visibility = view.findViewById(20202).getVisibility();
        view.findViewById(20202).setVisibility(remoteViews.videoRenderer.getVisibility());
        remoteViews.videoRenderer.setVisibility(visibility);
        remoteViews.videoRenderer.clearImage();
        ((SurfaceViewRenderer)view.findViewById(20202)).clearImage();
        visibility = view.findViewById(10101).getVisibility();
        view.findViewById(10101).setVisibility(remoteViews.avatarView.getVisibility());
        remoteViews.avatarView.setVisibility(visibility);
        remoteViews.container.setTag(callerNumber);
        // From here remoteSinks and remoteNumber describe the clicked caller, which
        // removeRemoteView relies on when that caller leaves.
        remoteSinks = sink;
        remoteNumber = callerNumber;

        ImageUtil.loadImage(PhotoCache.resolvePhotoPath(remoteNumber),remoteViews.avatarView,R.drawable.profile_page_person_icon);

        if(remoteSinks != null) {
            remoteSinks.setTarget(null);
            remoteSinks.setTarget(remoteViews.videoRenderer);
        }
    }

    /**
     * Starts a connection to a member listed in the join reply, once per number. Unlike
     * processOffer and processAnswer, which only apply a remote description, it also calls
     * startConnection.
     */
    private void makeCall(String callerNumber) {
        Log.i("RTCVideoCall","Make call to number: " + callerNumber);
        synchronized (peers) {
            if(!peers.containsKey(callerNumber)){
                VideoSinkProxy sink = getNewRemoteVideoSinks(callerNumber);
                if(sink != null) {
                    RtcCallManager rtcClient = new RtcCallManager(this,roomId,callerNumber,"",sink, this.rtcClient,rtcConfig);
                    rtcClient.listener = this;
                    rtcClient.startConnection();
                    peers.put(callerNumber,rtcClient);
                }
            }
        }
    }

    /**
     * Applies an SDP offer relayed from callerNumber, creating a peer and tile on demand, without
     * startConnection, if none exists yet. It is posted to the UI thread from onMessage because it
     * may build views.
     */
    private void processOffer(String callerNumber, JSONObject wbRtcMsg) {
        // Putting the local feed back in the small tile first keeps the large tile free for the
        // remote feed.
        swapFeeds(false);
        Log.i("RTCVideoCall",  "processOffer from number: " + callerNumber);
        try {
            synchronized (peers){
                RtcCallManager rtcClient = peers.get(callerNumber);
                if(rtcClient == null) {
                    VideoSinkProxy sink = getNewRemoteVideoSinks(callerNumber);
                    if(sink != null) {
                        rtcClient = new RtcCallManager(this,roomId,callerNumber,"",sink,this.rtcClient,rtcConfig);
                        rtcClient.listener = this;
                        peers.put(callerNumber,rtcClient);
                    }
                }
                if (rtcClient != null) {
                    SessionDescription sdp = SdpJson.fromJson(wbRtcMsg.toString());
                    rtcClient.setRemoteDescription(sdp,false);
                }
            }
        } catch(Exception e) {
            // A parse or apply failure is reported as a toast and a log entry; nothing is thrown
            // to onMessage.
            ToastUtil.show("Invalid offer from server : "+wbRtcMsg.toString());
            Log.e("RTCVideoCall","invalid offer from server: ",e);
        }
    }

    /**
     * Same flow as processOffer, for an answer to an offer this device sent; setRemoteDescription
     * gets true instead of false.
     */
    private void processAnswer(String callerNumber, JSONObject wbRtcMsg) {
        swapFeeds(false);
        Log.i("RTCVideoCall","processAnswer from number: " + callerNumber);
        try {
            synchronized (peers){
                RtcCallManager rtcClient = peers.get(callerNumber);
                if(rtcClient == null) {
                    VideoSinkProxy sink = getNewRemoteVideoSinks(callerNumber);
                    if(sink != null) {
                        rtcClient = new RtcCallManager(this,roomId,callerNumber,"",sink,this.rtcClient,rtcConfig);
                        rtcClient.listener = this;
                        peers.put(callerNumber,rtcClient);
                    }
                }
                if (rtcClient != null) {
                    SessionDescription sdp = SdpJson.fromJson(wbRtcMsg.toString());
                    rtcClient.setRemoteDescription(sdp,true);
                }
            }
        } catch(Exception e) {
            ToastUtil.show("invalid answer from server : "+wbRtcMsg.toString());
            Log.e("RTCVideoCall","invalid answer from server: ",e);
        }
    }

    /**
     * Ignores updates for another room or after the call ended; otherwise it posts the tile change
     * to the UI thread.
     */
    private void onRemoteVideoStateReceived(String roomId, final String userId, final int videoState) {
        if(!this.roomId.equals(roomId) || callEnded) {
            return;
        }
        runOnUiThread(() -> AVConferenceCallActivity.this.setRemoteVideoVisible(userId, videoState));
    }

    /**
     * Looks for the caller's tile among the thumbnails first and returns once one matches, then
     * checks the large and small tiles by their tags. videoState 1 shows the renderer; any other
     * value hides it and loads the caller's photo into the avatar.
     */
    private void setRemoteVideoVisible(String callerNumber, int videoState) {
        try {
            RtcCallManager rtc = peers.get(callerNumber);
            for(int i =0;i < thumbnailContainer.getChildCount();i++) {
                View view = thumbnailContainer.getChildAt(i);
                if (rtc != null && rtc.roomId.equals((String) view.getTag())) {
                    if (videoState == 1) {
                        view.findViewById(20202).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(20202).setVisibility(View.GONE);
                        ImageUtil.loadImage(PhotoCache.resolvePhotoPath(callerNumber), (ImageView)view.findViewById(10101), R.drawable.profile_page_person_icon);
                    }
                    return;
                }
            }
            // The small local tile is checked as well, because its tag holds a remote number while
            // the feeds are swapped.
            if (remoteViews.container.getTag().equals(callerNumber)) {
                if (videoState == 1) {
                    this.remoteViews.videoRenderer.setVisibility(View.VISIBLE);
                } else {
                    this.remoteViews.videoRenderer.setVisibility(View.GONE);
                    ImageUtil.loadImage(PhotoCache.resolvePhotoPath(callerNumber), this.remoteViews.avatarView, R.drawable.profile_page_person_icon);
                }
            } else if (localViews.container.getTag().equals(callerNumber)) {
                if (videoState == 1) {
                    this.localViews.videoRenderer.setVisibility(View.VISIBLE);
                } else {
                    this.localViews.videoRenderer.setVisibility(View.GONE);
                    ImageUtil.loadImage(PhotoCache.resolvePhotoPath(callerNumber), this.localViews.avatarView, R.drawable.profile_page_person_icon);
                }
            }
            invalidateRootLayout();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Same room and ended checks as the video path, with the icon change posted to the UI thread.
     */
    private void onRemoteMicStateReceived(String roomId, final String userId, final int micState) {
        if(!this.roomId.equals(roomId) || callEnded) {
            return;
        }
        this.runOnUiThread(() -> AVConferenceCallActivity.this.setRemoteMicIcon(userId, micState));
    }

    /**
     * Same lookup order as setRemoteVideoVisible; micState 1 hides the icon, and any other value
     * shows the muted icon.
     */
    private void setRemoteMicIcon(String callerNumber, int micState) {
        try {
            RtcCallManager rtc = peers.get(callerNumber);
            for (int i = 0; i < thumbnailContainer.getChildCount(); i++) {
                View view = thumbnailContainer.getChildAt(i);
                if (rtc != null && rtc.roomId.equals((String) view.getTag())) {
                    if (micState == 1) {
                        ((ImageView)view.findViewById(30303)).setImageResource(R.drawable.video_conf_unmute);
                        ((ImageView)view.findViewById(30303)).setVisibility(View.GONE);
                    } else {
                        ((ImageView)view.findViewById(30303)).setImageResource(R.drawable.video_conf_mute);
                        ((ImageView)view.findViewById(30303)).setVisibility(View.VISIBLE);
                    }
                    return;
                }
            }
            if (remoteViews.container.getTag().equals(callerNumber)) {
                if (micState == 1) {
                    this.remoteViews.muteIcon.setImageResource(R.drawable.video_conf_unmute);
                    this.remoteViews.muteIcon.setVisibility(View.GONE);
                } else {
                    this.remoteViews.muteIcon.setImageResource(R.drawable.video_conf_mute);
                    this.remoteViews.muteIcon.setVisibility(View.VISIBLE);
                }
            } else if (localViews.container.getTag().equals(callerNumber)) {
                if (micState == 1) {
                    this.localViews.muteIcon.setImageResource(R.drawable.video_conf_unmute);
                    this.localViews.muteIcon.setVisibility(View.GONE);
                } else {
                    this.localViews.muteIcon.setImageResource(R.drawable.video_conf_mute);
                    this.localViews.muteIcon.setVisibility(View.VISIBLE);
                }
            }
            invalidateRootLayout();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same room and ended checks; the tile change is posted to the UI thread.
     */
    private void onRemoteConnectionChanged(String roomId, final String userId, final boolean connected) {
        if(!this.roomId.equals(roomId) || callEnded) {
            return;
        }
        this.runOnUiThread(() -> AVConferenceCallActivity.this.setRemoteConnected(userId, connected));
    }

    /**
     * connected hides the connecting text; a disconnect shows it and clears the last frame, so no
     * frozen image stays on the tile.
     */
    private void setRemoteConnected(String callerNumber, boolean connected) {
        try {
            RtcCallManager rtc = peers.get(callerNumber);
            for (int i = 0; i < thumbnailContainer.getChildCount(); i++) {
                View view = thumbnailContainer.getChildAt(i);
                if (rtc != null && rtc.roomId.equals((String) view.getTag())) {
                    if (connected) {
                        view.findViewById(40404).setVisibility(View.GONE);
                    } else {
                        view.findViewById(40404).setVisibility(View.VISIBLE);
                        ((SurfaceViewRenderer)view.findViewById(20202)).clearImage();
                    }
                    return;
                }
            }
            if (remoteViews.container.getTag().equals(callerNumber)) {
                if (connected) {
                    this.remoteViews.connectingText.setVisibility(View.GONE);
                } else {
                    this.remoteViews.connectingText.setVisibility(View.VISIBLE);
                    this.remoteViews.videoRenderer.clearImage();
                }
            } else if (localViews.container.getTag().equals(callerNumber)) {
                if (connected) {
                    this.localViews.connectingText.setVisibility(View.GONE);
                } else {
                    this.localViews.connectingText.setVisibility(View.VISIBLE);
                    this.localViews.videoRenderer.clearImage();
                }
            }
            invalidateRootLayout();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes and removes the peer for a known callerNumber. With other peers left, the tiles are
     * rearranged on the UI thread; losing the last peer finishes the activity.
     */
    private void removeParticipant(String callerNumber) {
        synchronized (peers) {
            if (peers.containsKey(callerNumber)) {
                if (peers.size() > 1) {
                    RtcCallManager rtc = peers.remove(callerNumber);
                    if(rtc != null) {
                        rtc.close();
                    }
                    // The view work is posted because this method may run off the UI thread, from
                    // onMessage or a peer callback.
                    runOnUiThread(() -> removeRemoteView(rtc));
                } else {
                    RtcCallManager rtc = peers.remove(callerNumber);
                    if(rtc != null) {
                        rtc.close();
                    }
                    finish();
                    Log.w("RTCVideoCall", " finish from handleGroupLeft");
                }
            }
        }
    }

    /**
     * Called after the peer was removed from peers, so peers.size() is the count remaining. The
     * leaving caller's thumbnail is removed when found. Otherwise that caller was on the large
     * tile, and the first thumbnail's caller is promoted there: its proxy moves to the large
     * renderer and its tile states are copied before that thumbnail is removed. The tiles are then
     * resized.
     */
    private void removeRemoteView(RtcCallManager rtc) {
        try {
            int index = 0;
            boolean isFound = false;
            while (index < thumbnailContainer.getChildCount()) {
                View view = thumbnailContainer.getChildAt(index);
                if (rtc != null && rtc.roomId.equals((String) view.getTag())) {
                    thumbnailContainer.removeView(view);
                    isFound = true;
                    break;
                }
                index++;
            }
            if(!isFound) {
                if(thumbnailContainer.getChildCount() > 0) {
                    View view = thumbnailContainer.getChildAt(0);
                    swapFeeds(false);
                    if(remoteSinks != null) {
                        remoteSinks.setTarget(null);
                    }
                    remoteNumber = (String)view.getTag();
                    // The promoted caller's proxy becomes remoteSinks, so a later thumbnail click
                    // or removal starts from it.
                    VideoSinkProxy sink = peers.get(remoteNumber).localRenderer;
                    remoteSinks = sink;
                    if(remoteSinks != null) {
                        remoteSinks.setTarget(remoteViews.videoRenderer);
                    }
                    remoteViews.container.setTag(remoteNumber);
                    Drawable muteIconDrawable = ((ImageView)view.findViewById(30303)).getDrawable();
                    remoteViews.muteIcon.setImageDrawable(muteIconDrawable);
                    remoteViews.muteIcon.setVisibility(view.findViewById(30303).getVisibility());
                    remoteViews.connectingText.setVisibility(view.findViewById(40404).getVisibility());
                    remoteViews.avatarView.setVisibility(view.findViewById(10101).getVisibility());
                    remoteViews.videoRenderer.setVisibility(view.findViewById(20202).getVisibility());
                    remoteViews.videoRenderer.clearImage();

                    thumbnailContainer.removeView(view);
                }
            }
            // On 1080 by 1920 with two peers left, the local tile and the first thumbnail become
            // 540 by 960 and the large tile sits below them.
            if (this.peers.size() == 2) {
                int width = screenWidth / 2;
                int height = screenHeight / 2;
                RelativeLayout.LayoutParams remoteParams = new RelativeLayout.LayoutParams(width,height);
                remoteParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                remoteParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                localViews.container.setLayoutParams(remoteParams);
                localViews.layoutViews();

                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,height);
                params2.addRule(RelativeLayout.RIGHT_OF,localViews.container.getId());
                params2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                remoteScrollView.setLayoutParams(params2);

                RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                containerParams.addRule(RelativeLayout.BELOW, localViews.container.getId());
                remoteViews.container.setLayoutParams(containerParams);
                remoteViews.layoutViews();

                if (thumbnailContainer.getChildCount() > 0) {
                    View view = thumbnailContainer.getChildAt(0);
                    view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    view.findViewById(20202).setLayoutParams(params1);
                }
            } else if (this.peers.size() == 1) {
                // With one peer left, the local tile gets a third of the screen and the large tile
                // is anchored to the parent's top and bottom, filling the height behind the top
                // row.
                int width = screenWidth / 3;
                int height = screenHeight / 3;
                RelativeLayout.LayoutParams remoteParams = new RelativeLayout.LayoutParams(width,height);
                remoteParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                remoteParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                localViews.container.setLayoutParams(remoteParams);
                localViews.layoutViews();

                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,height);
                params2.addRule(RelativeLayout.RIGHT_OF,localViews.container.getId());
                params2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                remoteScrollView.setLayoutParams(params2);

                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                remoteViews.container.setLayoutParams(params1);
                remoteViews.layoutViews();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles server pushes, keyed by "type", and replies to this device's requests, keyed by
     * "rType". Everything is ignored once callActive is false or the call ended. Failures are
     * logged with the raw message rather than thrown.
     */
    @Override
    public final void onMessage(final JSONObject data) {
        if(!callActive || callEnded) {
            return;
        }
        try {
            if (data.has("type")) {
                int messageType = data.getInt("type");
                // Acts only when gid matches roomId. Sub 1 removes the member named by uid. Sub 2
                // ends the call and clears callActive, so onDestroy sends no leave.
                if (messageType == 206) {
                    try {
                        int callState = data.getInt("sub");
                        String userId;
                        if(callState == 1) {
                            userId = data.getString("uid");
                        } else {
                            userId = AppPrefs.getOwnNumber();
                        }
                        String groupId = data.getString("gid");
                        if(!this.roomId.equals(groupId)) {
                            return;
                        }
                        switch (callState) {
                            case 1: {
                                removeParticipant(userId);
                                break;
                            }
                            case 2: {
                                callActive = false;
                                endCall(null);
                                break;
                            }
                        }

                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }else if (messageType == 208) {
                    try {
                        // Carries one member's video state; messages without gid are ignored.
                        if (data.has("gid")) {
                            String roomId = data.getString("gid");
                            String callerNumber = data.getString("uid");
                            int videoState = data.getInt("video");
                            onRemoteVideoStateReceived(roomId, callerNumber, videoState);
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else if (messageType == 209) {
                    // The same update this device sends on mic and video taps. Values of -1 are
                    // skipped, so one message can change only the mic or only the video.
                    try {
                        String callerNumber = data.getString("uid");
                        String roomId = data.getString("gid");
                        if (data.has("mic")) {
                            int micState = data.getInt("mic");
                            if(micState >= 0) {
                                onRemoteMicStateReceived(roomId, callerNumber, micState);
                                RtcCallManager rtcm = peers.get(callerNumber);
                                if(rtcm != null) {
                                    // The peer's initialized flag follows the reported mic state:
                                    // 1 sets it and 0 clears it.
                                    rtcm.initialized = (micState == 1)? true : false;
                                }
                            }
                        }
                        if (data.has("video")) {
                            int videoState = data.getInt("video");
                            if(videoState >= 0) {
                                onRemoteVideoStateReceived(roomId, callerNumber, videoState);
                            }
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }else if (messageType == 205) {
                    // Finishes the activity only when gid matches this room.
                    Log.w("RTCVideoCall", " finish from MESSAGE_TYPE_GROUP_CONFERENCE_TERMINATED");
                    if(data.has("gid")) {
                        String groupId = data.getString("gid");
                        if(roomId.equals(groupId)){
                            finish();
                        }
                    }
                } else if (messageType == 250) {
                    // Relays WebRTC messages between members; gid arrives as a number here and is
                    // turned into a string to compare with roomId.
                    if(!data.has("gid")) {
                        return;
                    }
                    String dataGroupID = ""+data.getLong("gid");
                    if (!dataGroupID.equals(roomId)) {
                        return;
                    }
                    JSONObject body = data.getJSONObject("body");
                    String type = body.getString("wbRtcMsgType");
                    if (TextUtils.isEmpty(type)) {
                        Log.e("RTCVideoCall", "Invalid message from server: " + data.toString());
                        return;
                    }
                    switch (type) {
                        default: {
                            Log.e("RTCVideoCall", "Invalid message from server: " + data.toString());
                            break;
                        }
                        case "sdp": {
                            runOnUiThread(() -> AVConferenceCallActivity.this.showCallControls());
                            // The creator starts counting from zero at the first SDP exchanged;
                            // joiners already started the timer from the join reply's dur.
                            if (this.groupCall && this.callStartTime == 0) {
                                this.startCallTimer(0);
                            }

                            String callerNumber = data.getString("uid");
                            JSONObject wbRtcMsg = body.getJSONObject("wbRtcMsg");
                            String sdpType = wbRtcMsg.getString("type");
                            if (sdpType.equals("offer")) {
                                // Offers and answers are applied on the UI thread, since they may
                                // create tiles. The body's video state is applied too, and its mic
                                // state only when a peer for the caller already exists.
                                runOnUiThread(() -> AVConferenceCallActivity.this.processOffer(callerNumber, wbRtcMsg));
                            }
                            if (sdpType.equals("answer")) {
                                runOnUiThread(() -> AVConferenceCallActivity.this.processAnswer(callerNumber, wbRtcMsg));
                            }
                            if(body.has("video")) {
                                int videoState = body.getInt("video");
                                onRemoteVideoStateReceived(roomId, callerNumber, videoState);
                            }
                            if (body.has("mic")) {
                                RtcCallManager rtcm = peers.get(callerNumber);
                                if(rtcm != null) {
                                    int micState = body.getInt("mic");
                                    rtcm.initialized = (micState == 1)? true : false;
                                    onRemoteMicStateReceived(roomId, callerNumber, micState);
                                }
                            }
                            break;
                        }
                        case "candidate": {
                            final String callerNumber = data.getString("uid");
                            // Candidates for an unknown caller are dropped.
                            synchronized (peers){
                                RtcCallManager rtc = peers.get(callerNumber);
                                if (rtc != null) {
                                    String candidateData = body.get("wbRtcMsg").toString();
                                    IceCandidate candidate = IceJson.fromJson(candidateData);
                                    rtc.addRemoteIceCandidate(candidate);
                                }
                            }
                            break;
                        }
                        case "removedCandidates": {
                            final String callerNumber = data.getString("uid");
                            synchronized (peers){
                                RtcCallManager rtc = peers.get(callerNumber);
                                if (rtc != null) {
                                    IceCandidate[] candidates = IceJson.arrayFromJson(body.get("wbRtcMsg").toString());
                                    rtc.removeRemoteIceCandidates(candidates);
                                }
                            }
                            break;
                        }
                    }
                }
            }
            else if(data.has("rType")) {
                int rType = data.getInt("rType");
                // Reply to createGroupCall: status 200 starts the poll, and any other status
                // finishes the activity.
                if(rType == 200) {
                    int status = data.getInt("sts");
                    if(status == 200) {
                        startSignallingPoll();
                        ToastUtil.show("You have successfully created a group call");
                        Log.i("RTCVideoCall", "You have successfully created a group call");
                    } else {
                        ToastUtil.show("Group call creation failed");
                        Log.w("RTCVideoCall", "Group call creation failed");
                        Log.w("RTCVideoCall", " finish from MESSAGE_TYPE_CREATE_GROUP_CALL");
                        finish();
                    }
                } else if(rType == 203) {
                    // Reply to joinGroupCall: a failure finishes the activity. Success starts the
                    // poll, starts a joiner's timer from dur, and calls makeCall once for each
                    // listed member other than the own number.
                    int status = data.getInt("sts");
                    if (status != 200) {
                        ToastUtil.show("Joining to the group call failed");
                        Log.w("RTCVideoCall", "Joining to the group call failed");
                        Log.w("RTCVideoCall", " finish from MESSAGE_TYPE_JOIN_GROUP_CALL");
                        finish();
                    } else {
                        startSignallingPoll();
                        try {
                            if (!groupCall) {
                                if (callStartTime == 0) {
                                    int startTime = 0;
                                    if (data.has("dur")) {
                                        startTime = data.getInt("dur");
                                        // A negative dur is treated as zero.
                                        if(startTime < 0) {
                                            startTime = 0;
                                        }
                                    }
                                    startCallTimer(startTime);
                                }
                            }

                            JSONArray member = data.getJSONArray("body");
                            for (int i = 0; i < member.length(); i++) {
                                JSONObject obj = (JSONObject) member.get(i);
                                final String callerNumber = obj.getString("mem");
                                if (callerNumber.equals(loginNumber)) {
                                    continue;
                                }
                                // makeCall is posted to the UI thread, and the one-second sleep
                                // spaces out the connection starts on the thread running
                                // onMessage; four other members take about four seconds.
                                runOnUiThread(() -> makeCall(callerNumber));
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if (rType == 202) {
                    // Reply to fetchRunningGroupCall: a failure finishes the activity. Otherwise
                    // callFound is set when any running call's gid equals roomId, and an outgoing
                    // caller joins that call or creates a new one, at most once thanks to the
                    // request flags.
                    int status = data.getInt("sts");
                    if (status != 200) {
                        ToastUtil.show("Running call fetching failed");
                        Log.w("RTCVideoCall", "Running call fetching failed");
                        Log.w("RTCVideoCall", " finish from MESSAGE_TYPE_FETCH_RUNNIG_GROUP_CALL");
                        finish();
                    } else {
                        boolean callFound = false;
                        try {
                            JSONArray runningCalls = data.getJSONArray("body");
                            for (int i = 0; i < runningCalls.length(); i++) {
                                JSONObject obj = (JSONObject) runningCalls.get(i);
                                String dataGroupID = obj.getString("gid");
                                if (dataGroupID.equals(roomId)) {
                                    callFound = true;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if(outgoingCall) {
                            if (callFound) {
                                if (!joinRequested && !createRequested) {
                                    joinRequested = true;
                                    joinGroupCall(roomId, loginNumber, videoStatus);
                                }
                            } else {
                                if (!createRequested && !joinRequested) {
                                    createRequested = true;
                                    createGroupCall(roomId, loginNumber, videoStatus);
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            Log.e("RTCVideoCall","Failed, Invalid response from wss: "+data.toString(),e);
        }
    }

    /**
     * Shows both tiles once SDP starts flowing. The hide and show runnables are built on the first
     * call only, since later calls return at the null check, and the buttons then hide 5000 ms
     * later.
     */
    private void showCallControls() {
        try {
            this.localViews.container.setVisibility(View.VISIBLE);
            this.remoteViews.container.setVisibility(View.VISIBLE);
            boolean hasScheduledActions = buttonsHideAnimationRunnable != null && buttonsShowAnimationRunnable != null;
            if (hasScheduledActions) return;
            UiUtil.prepare();
            buttonsHideAnimationRunnable = () -> onButtonsHideAnimation();
            hideStartRunnable = () -> onButtonsHideStart();
            buttonHideActionRunnable = () -> runButtonHideAction();
            buttonsShowAnimationRunnable = () -> showButtonsAnimation();
            showStartRunnable = () -> onButtonsShowStart();
            rescheduleSlideDownTimer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Holds the four child views of a tile built by createRemoteLayout, looked up by their fixed
     * ids.
     */
    final class CallViews  {
        RelativeLayout container;
        ImageView avatarView;
        AVSurfaceViewRenderer videoRenderer;
        ImageView muteIcon;
        TextView connectingText;
        CallViews(RelativeLayout layout) {
            this.container = layout;
            this.avatarView = (ImageView)layout.findViewById(10101);
            this.videoRenderer = (AVSurfaceViewRenderer)layout.findViewById(20202);
            this.muteIcon = (ImageView)layout.findViewById(30303);
            this.connectingText = (TextView)layout.findViewById(40404);
        }

        /**
         * Resets the renderer to fill the tile and the avatar to a 32 dp inset, which is 64 px on
         * each side at density 2.0; called after the container's size changes.
         */
        final void layoutViews() {
            DisplayMetrics displaymetrics = AVConferenceCallActivity.this.getResources()
                    .getDisplayMetrics();
            getWindowManager().getDefaultDisplay()
                    .getMetrics(displaymetrics);
            double density = displaymetrics.density;
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            this.videoRenderer.setLayoutParams(params1);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            int margins = (int)(density * 32.0);
            params.setMargins(margins, margins, margins, margins);
            this.avatarView.setLayoutParams(params);
        }
    }

    /**
     * Both callbacks report a connection error to CallStateManager and show a toast; the call
     * screen stays open.
     */
    @Override
    public final void onClosed() {
        CallStateManager.getInstance().onConnectionError();
        ToastUtil.show("Connection error!!!");
    }

    @Override
    public final void onError() {
        CallStateManager.getInstance().onConnectionError();
        ToastUtil.show("Connection error!!!");
    }


    /**
     * Marks the call ended and finishes; the leave message, peer shutdown and release happen in
     * onDestroy. The call notification is dismissed as well.
     */
    public void endCall(View view) {
        callEnded = true;
        CallStateManager.getInstance().setCallActive(false);
        finish();
        Log.w("RTCVideoCall", " finish from endCall");
        NotificationHelper.getInstance(this).dismiss();
    }

    /**
     * Accept with video: cancels the 60-second timeout, restores the usual tile layout, turns the
     * camera on, joins with video 1 and uses the loudspeaker.
     */
    public void acceptVideoCall(View view) {
        CallStateManager.getInstance().setCallActive(true);
        this.handler.removeCallbacks(callTimeoutRunnable);
        swapFeeds(false);
        remoteViews.container.setVisibility(View.VISIBLE);
        localViews.container.setVisibility(View.VISIBLE);
        if (videoStatus == 1) {
            remoteViews.videoRenderer.setVisibility(View.VISIBLE);
        } else {
            remoteViews.videoRenderer.setVisibility(View.GONE);
        }
        localViews.videoRenderer.setVisibility(View.VISIBLE);

        try {
            // videoStatus must be set before joinGroupCall, which sends it.
            videoStatus = 1;
            setVideoOn(true);
            joinGroupCall(roomId, loginNumber, videoStatus);
            setSpeakerOn(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NotificationHelper.getInstance(this).dismiss();
    }

    /**
     * Accept without video: the local tile shows the own photo, the join sends video 0, and audio
     * goes to the earpiece.
     */
    public void acceptCall(View view) {
        CallStateManager.getInstance().setCallActive(true);
        this.handler.removeCallbacks(callTimeoutRunnable);
        swapFeeds(false);
        remoteViews.container.setVisibility(View.VISIBLE);
        localViews.container.setVisibility(View.VISIBLE);
        if (videoStatus == 1) {
            remoteViews.videoRenderer.setVisibility(View.VISIBLE);
        } else {
            remoteViews.videoRenderer.setVisibility(View.GONE);
        }
        localViews.videoRenderer.setVisibility(View.GONE);
        ImageUtil.loadImage(PhotoCache.resolvePhotoPath(null), localViews.avatarView, R.drawable.profile_page_person_icon);

        try {
            videoStatus = 0;
            setVideoOn(false);
            joinGroupCall(roomId, loginNumber, videoStatus);
            setSpeakerOn(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NotificationHelper.getInstance(this).dismiss();
    }

    /**
     * Called by a peer with its local SDP, which is relayed to that member as a 250 message.
     */
    @Override
    public final void sendSessionDescription(String callerNumber, String roomId, SessionDescription sdp) {
        JSONObject msg = buildSignallingMessage(roomId, WebSocketSignallingManager.getUserId(), callerNumber, WebSocketSignallingManager.getImei(), "sdp", SdpJson.toJson(sdp));
        WebSocketSignallingManager signallingManager = this.signallingManager;
        if (signallingManager != null) {
            signallingManager.send(msg);
        }
        Log.i("RTCVideoCall", "onLocalDescription : user: " + callerNumber + " group:" + roomId + " SDP Type: " + sdp.type + " len: " + sdp.description.length()+" msg: \n"+sdp.description);
    }

    /**
     * Each local ICE candidate is relayed to the member whose peer produced it.
     */
    @Override
    public final void sendIceCandidate(String callerNumber, String roomId, IceCandidate candidate) {
        JSONObject msg = buildSignallingMessage(roomId, WebSocketSignallingManager.getUserId(), callerNumber, WebSocketSignallingManager.getImei(), "candidate", IceJson.toJson(candidate));
        WebSocketSignallingManager signallingManager = this.signallingManager;
        if (signallingManager != null) {
            signallingManager.send(msg);
        }
        Log.i("RTCVideoCall","onIceCandidate : user: "+callerNumber+" group:"+roomId+" candidate: "+candidate);
    }

    /**
     * Relays candidates the peer removed, under the type "removedCandidates", which the receiving
     * onMessage passes to removeRemoteIceCandidates.
     */
    @Override
    public final void sendIceCandidates(String callerNumber, String roomId, IceCandidate[] candidates) {
        JSONObject msg = buildSignallingMessage(roomId, WebSocketSignallingManager.getUserId(), callerNumber, WebSocketSignallingManager.getImei(), "removedCandidates", IceJson.toJson(candidates));
        WebSocketSignallingManager signallingManager = this.signallingManager;
        if (signallingManager != null) {
            signallingManager.send(msg);
        }
        Log.i("RTCVideoCall","onIceCandidatesRemoved : user: "+callerNumber+" group:"+roomId+" candidate: "+candidates);
    }

    /**
     * An established ICE connection clears the connecting text on that member's tile.
     */
    @Override
    public final void onIceConnected(String userId, String roomId) {
        onRemoteConnectionChanged(roomId, userId, true);
        Log.i("RTCVideoCall", "onIceConnected : user: " + userId + " group:" + roomId);
    }

    @Override
    public final void onIceDisconnected(String userId, String roomId) {
        onRemoteConnectionChanged(roomId, userId, false);
        Log.w("RTCVideoCall", "onIceDisconnected : user: " + userId + " group:" + roomId);
    }

    /**
     * Closing only logs; tiles are removed through onCallDropped or a 206 message.
     */
    @Override
    public final void onPeerConnectionClosed(String userId, String roomId) {
        Log.w("RTCVideoCall", "onPeerConnectionClosed : user: " + userId + " group:" + roomId);
    }

    /**
     * An error is shown on the tile like a disconnect; the peer itself stays in peers.
     */
    @Override
    public final void onPeerConnectionError(String userId, String roomId, String errorMsg) {
        onRemoteConnectionChanged(roomId, userId, false);
        Log.e("RTCVideoCall", "onPeerConnectionError : user: " + userId + " group:" + roomId+" errorDescription: "+errorMsg);
    }

    /**
     * Removes the member only when the event is for this room; removing the last one finishes the
     * activity.
     */
    @Override
    public final void onCallDropped(String userId, String roomId) {
        Log.e("RTCVideoCall", "onCallDropped : user: " + userId + " group:" + roomId+" removing view for user");
        if(this.roomId.equals(roomId)){
            removeParticipant(userId);
        }
    }

    /**
     * Builds a 250 relay message whose body always carries the current videoStatus and mic state
     * (1 unmuted, 0 muted), which the receiver applies while handling SDP. A roomId of "42" goes
     * out as gid 42; a non-numeric dID makes Long.parseLong throw NumberFormatException.
     */
    private JSONObject buildSignallingMessage(final String dID, String uID,String to, String imei, String wbRtcMsgType, Object wbRtcMsg) {
        JSONObject msg = null;
        Map<String, Object> data = new HashMap<>();
        Map<String, Object> body = new HashMap<>();
        body.put("wbRtcMsgType",wbRtcMsgType);
        body.put("video",videoStatus);
        body.put("mic",micMuted? 0 : 1);
        body.put("wbRtcMsg",wbRtcMsg);

        data.put("type",250);
        data.put("uid",uID);
        data.put("to",to);
        data.put("gid",Long.parseLong(dID));
        data.put("imei",imei);
        data.put("body",body);
        msg = new JSONObject(data);
        return msg;
    }

    /**
     * Removing any pending run first keeps a single poll loop, even when create or join replies
     * arrive more than once.
     */
    private void startSignallingPoll() {
        stopSignallingPoll();
        handler.post(signallingPollRunnable);
    }

    private void stopSignallingPoll() {
        handler.removeCallbacks(signallingPollRunnable);
    }

    // Builds a video tile: avatar (10101), renderer (20202), mute icon (30303) and connecting text (40404).
    private RelativeLayout createRemoteLayout(Context context) {
        RelativeLayout textureLayout = new RelativeLayout(context);
        textureLayout.setBackgroundResource(R.drawable.video_conf_viode_object_back);
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        double density = displaymetrics.density;
        ImageView avatarView = new CircularImageView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // At density 3.0 the avatar is inset 96 px; the mute icon below is 48 by 48 px with 24 px
        // margins, and the text gets 24 px margins.
        int margins = (int)(32.0 * density);
        params.setMargins(margins, margins, margins,  margins);
        avatarView.setLayoutParams(params);
        avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        avatarView.setId(10101);
        textureLayout.addView(avatarView);
        AVSurfaceViewRenderer renderer = new AVSurfaceViewRenderer(context);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        renderer.setLayoutParams(params1);
        renderer.setId(20202);
        textureLayout.addView(renderer);
        ImageView muteIcon = new ImageView(context);
        margins = (int)(16.0 * density);
        RelativeLayout.LayoutParams muteIconParams = new RelativeLayout.LayoutParams(margins,margins);
        muteIconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        muteIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        margins = (int)(density * 8.0);
        muteIconParams.setMargins(margins, margins, margins, margins);
        muteIcon.setLayoutParams(muteIconParams);
        muteIcon.setId(30303);
        muteIcon.setImageResource(R.drawable.video_conf_unmute);
        textureLayout.addView(muteIcon);
        // The mute icon stays hidden until a mic update reports the member as muted.
        muteIcon.setVisibility(View.GONE);
        TextView textview = new TextView(context);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        params.setMargins(margins,margins, margins, margins);
        textview.setLayoutParams(params);
        textview.setId(40404);
        textview.setText(R.string.connecting);
        textview.setTextColor(-1);
        textview.setGravity(Gravity.CENTER);
        textureLayout.addView(textview);

        return textureLayout;
    }

    /**
     * postInvalidate may be called from any thread, so the update methods can use it; before setup
     * rootLayout is null and nothing happens.
     */
    private void invalidateRootLayout() {
        if (rootLayout == null) return;
        rootLayout.postInvalidate();
    }


    /**
     * Built once in showCallControls: the hide action slides the button bar down, and the show
     * action, started by GestureListener, slides it back up.
     */
    Runnable hideStartRunnable, showStartRunnable, buttonHideActionRunnable, buttonsHideAnimationRunnable, buttonsShowAnimationRunnable;
    /**
     * End of the hide animation: the bar becomes GONE and buttonsHidden is reset.
     */
    private void onButtonsHideAnimation() {
        buttonsHidden = false;
        animLog.log("hide in buttonsHideAnimationRunnable");
        callButtonsContainer.setVisibility(View.GONE);
    }

    private void onButtonsHideStart() {
        buttonsHidden = true;
    }

    private void runButtonHideAction() {
        animLog.log("hide in buttonHideAnimationActionRunnable");
        // Moves the bar down by one screen height in 500 ms; the start action sets buttonsHidden
        // and the end action hides the view.
        callButtonsContainer.animate().setDuration(500).withStartAction(hideStartRunnable).withEndAction(buttonsHideAnimationRunnable).translationYBy(screenHeight);
    }

    /**
     * End of the show animation: position is reset to 0,0, the bar is made visible, and the
     * auto-hide countdown restarts.
     */
    private void showButtonsAnimation() {
        buttonsShown = false;
        animLog.log("show in buttonsShowAnimationRunnable");
        callButtonsContainer.setX(0);
        callButtonsContainer.setY(0);
        callButtonsContainer.setVisibility(View.VISIBLE);
        rescheduleSlideDownTimer();
    }

    private void onButtonsShowStart() {
        buttonsShown = true;
    }

    /**
     * Replaces any pending hide with a new one 5000 ms from now, so each tap on a visible bar
     * postpones hiding.
     */
    public final void rescheduleSlideDownTimer() {
        if (this.handler == null) return;
        animLog.log("hide scheduling reScheduleSlideDownTimer");
        this.handler.removeCallbacks(buttonHideActionRunnable);
        this.handler.postDelayed(buttonHideActionRunnable, 5000);
    }
    /**
     * Set while an animation runs; onDown reads buttonsShown so it does not start a second show.
     */
    boolean buttonsHidden, buttonsShown;
    final TagLogger animLog = new TagLogger("buttonAnimLog");


    final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
        }

        @Override
        public final boolean onDown(final MotionEvent e) {
            animLog.log("MySingleTapGestureListener >> onDown");
            final AVConferenceCallActivity activity = AVConferenceCallActivity.this;
            Log.w("SingleTap", "callFrameContainer visibility : " + activity.callButtonsContainer.getVisibility());

            // A tap while the bar is hidden slides it up by one screen height unless a show is
            // already running; a tap while it is visible only restarts the 5-second countdown.
            // Returning true lets the detector keep tracking the gesture.
            if ((activity.callButtonsContainer.getVisibility() == View.INVISIBLE || activity.callButtonsContainer.getVisibility() == View.GONE) && !activity.buttonsShown) {
                animLog.log("show");
                activity.callButtonsContainer.animate().setDuration(500).withStartAction(activity.showStartRunnable).withEndAction(activity.buttonsShowAnimationRunnable).translationYBy(-1 * activity.screenHeight);
            } else if (activity.callButtonsContainer.getVisibility() == View.VISIBLE) {
                animLog.log("hide after 5000 ms");
                activity.rescheduleSlideDownTimer();
            }
            return true;
        }

        @Override
        public final boolean onDoubleTap(final MotionEvent e) {
            // Double taps are consumed without any action.
            animLog.log("MySingleTapGestureListener >> onDoubleTap");
            return true;
        }
    }

    /**
     * Switching applies only to camera capturers; with no capturer or a screen capturer the tap
     * does nothing, and null means no completion callback.
     */
    private void onSwitchCameraClicked(View view) {
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(null);
        }
    }

}
