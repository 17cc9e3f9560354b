/*
 * Runs a group audio conference for one group (roomId) over WebRTC, with one peer connection per
 * other member and signalling carried as JSON through a shared WebSocket manager. onCreate reads
 * the intent extras and builds a member row for each other group member. After the basic and media
 * permission prompts, it creates the EGL context and WebRtcManager, starts audio routing and, for
 * outgoing calls, asks the server for running calls (type 202). onMessage then drives the call:
 * the 202 reply picks joining (203) or creating (200), the 203 reply starts calls to the listed
 * members, and type 250 messages feed SDP and ICE into the matching RtcCallManager. The
 * RtcCallListener callbacks send local SDP and ICE back out through buildSignalMessage and update
 * member rows, and onDestroy sends a leave message (204) and closes every peer.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.apprtc.AppRTCAudioManager;
import com.elvalio.itelmobiledialer.apprtc.HostAddress;
import com.elvalio.itelmobiledialer.apprtc.MediaSettings;
import com.elvalio.itelmobiledialer.apprtc.RtcCallListener;
import com.elvalio.itelmobiledialer.apprtc.PeerConnectionParameters;
import com.elvalio.itelmobiledialer.apprtc.PeerTag;
import com.elvalio.itelmobiledialer.apprtc.RtcCallManager;
import com.elvalio.itelmobiledialer.apprtc.WebRtcManager;
import com.elvalio.itelmobiledialer.apprtc.json.IceJson;
import com.elvalio.itelmobiledialer.apprtc.json.SdpJson;
import com.elvalio.itelmobiledialer.customview.CircularImageView;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.data.CommonData;
import com.elvalio.itelmobiledialer.data.PhotoCache;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.Group;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.GroupLookup;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.permissions.PermissionCallback;
import com.elvalio.itelmobiledialer.permissions.PermissionRequests;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallSettings;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.ThreadHelper;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.websocket.WebSocketSignallingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

/**
 * Serves as the call screen, the listener of every RtcCallManager it creates (callManager.listener
 * = this) and a WebSocket message listener that is added in onCreate and removed in onDestroy.
 */
public class AudioConferenceCallActivity extends BaseActivity implements
        View.OnClickListener, RtcCallListener, WebSocketSignallingManager.MessageListener {

    private static final String TAG = "RTCVideoCall";
/**
 * Created in startCall and stopped and cleared in onDestroy; it stays null until startCall runs,
 * which is why onDestroy checks it first.
 */
private AppRTCAudioManager audioDeviceManager=null;
private boolean wasStarted=true;
private long callStartTime=0;

    // Mandatory permissions.
    static final String[] mandatoryPermissions = {
            Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET};

    boolean useScreenCapture = false;
    /**
     * Guards the create request (type 200) sent from the 202 reply, so repeated 202 replies
     * without a running call send it at most once after onCreate resets the flag.
     */
    private boolean joinRequestSent = false;
    /**
     * Guards the join request sent from the 202 reply; acceptCall and acceptVideoCall call
     * joinGroupCall directly and neither read nor set this flag.
     */
    private boolean callJoinSent = false;
    public List<String> memberNumbers = new ArrayList<>();
    private boolean isTerminated = false;
    private Handler handler = null;
    /**
     * Static, so it reflects the latest onCreate or onDestroy of any instance: true from onCreate
     * until onDestroy.
     */
    private static boolean isActive = false;
    /**
     * Group id from the "roomid" extra. It is compared as text with the gid in incoming messages
     * and parsed with Long.parseLong for outgoing ones, so it must hold digits only for those
     * messages to be built.
     */
    private String roomId = "";
    String loginNumber = "";
    /**
     * Copied as "video" into the 200 and 203 requests and into every 250 signalling body. It
     * defaults to 1 from the intent; acceptCall sets 0 and acceptVideoCall sets 1.
     */
    private int videoStatus = 1;
    /**
     * Chooses the layout in onCreate and whether the running-call fetch starts by itself. Incoming
     * calls wait for acceptCall or acceptVideoCall, which join directly.
     */
    boolean isOutgoingCall = true;
    private boolean hasPendingRequest = false;
    private Group group;

    /**
     * Shared by every RtcCallManager. It is created inside the media permission callback, so it
     * stays null until that prompt is granted, and it is released in onDestroy after the peers are
     * closed.
     */
    WebRtcManager rtcClient = null;
    MediaSettings videoSettingsHolder;
    /**
     * Built once in the constructor from the TURN settings and passed unchanged to every
     * RtcCallManager.
     */
    HostAddress rtcConfig;

    /**
     * Singleton fetched in onCreate with the main-thread handler, the login number and the stored
     * password.
     */
    WebSocketSignallingManager signallingManager = null;

    /**
     * One RtcCallManager per remote number. At most one entry exists per number, because
     * callNumber, handleOffer and handleAnswer all check for an existing entry first.
     */
    HashMap<String, RtcCallManager> peerCalls = new HashMap<>();

    /**
     * Member rows keyed by number. createRemoteView fills it, and callNumber, handleOffer and
     * handleAnswer reuse an existing row before inflating a new one, so the rows built up front in
     * addMemberViews get attached to later calls.
     */
    ConcurrentHashMap<String, View> remoteViews = new ConcurrentHashMap<>();
    private LinearLayout remoteViewContainer;
    boolean isMuted;

    /**
     * Written by onActivityResult for request code 1 and kept static, so the values outlive this
     * instance.
     */
    private static int resultCode;
    private static Intent resultData;

    EglBase eglBase;
    PeerConnectionParameters videoSettings;
    CircularImageView contactImage;
    ToggleButton speakerButton;
    AudioManager audioManager;
    /**
     * Registered only when the media prompt is granted. onDestroy unregisters it inside its try
     * block, so the exception unregisterReceiver throws when it was never registered is caught and
     * logged there.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // connectivity changes need no handling here
                action.equals(ConnectivityManager.CONNECTIVITY_ACTION);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Handles local broadcasts on the conference action registered in onCreate. Only the first
     * matching key is acted on, in this order: KEY_GROUP_ID reloads the group and the add-members
     * button, "exit" finishes, and "pause_call" switches rtcClient's audio and video.
     */
    private BroadcastReceiver dialerReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            Bundle mBundle = intent.getExtras();
            if (mBundle != null) {
                if (mBundle.containsKey("KEY_GROUP_ID")) {
                    group = GroupLookup.findGroup(mBundle.getString("KEY_GROUP_ID"));
                    // The count includes the own and creator's numbers; 3 entries keeps the add
                    // button visible, 4 or more hides it.
                    if(group.numberOfGroupMembersIncludingMyNumberAndCreatorsNumber.length<4){
                        findViewById(R.id.add_group_members).setVisibility(View.VISIBLE);
                    }else{
                        findViewById(R.id.add_group_members).setVisibility(View.GONE);
                    }
                }
                else if (mBundle.containsKey("exit")) {
                    finish();
                }
                else if (mBundle.containsKey("pause_call")) {
                    // true turns both tracks off and false turns them back on; a missing value
                    // reads as false and so resumes. The null check covers broadcasts that arrive
                    // before the media permission is granted.
                    boolean isPause = mBundle.getBoolean("pause_call", false);
                    if (rtcClient != null) {
                        rtcClient.setAudioEnabled(!isPause);
                        rtcClient.setVideoEnabled(!isPause);
                    }
                }
            }
        }
    };

    /**
     * Runs when the instance is built, before onCreate, reading the TURN host, port, user name and
     * password from the SIPProvider singleton and using the own number as scheme. toString is
     * called on those fields, so they must be set by then or construction throws.
     */
    public AudioConferenceCallActivity() {
        HostAddress.Builder configBuilder = HostAddress.builder();
        configBuilder.host = SIPProvider.getInstance().turnServerIP.toString();
        configBuilder.port = SIPProvider.getInstance().turnServerPort;
        configBuilder.username = SIPProvider.getInstance().turnServerUserName.toString();
        configBuilder.password = SIPProvider.getInstance().turnServerPassword.toString();
        configBuilder.scheme = AppPrefs.getOwnNumber();
        rtcConfig = configBuilder.build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so anything posted through it, such as member status
        // updates, runs on the UI thread; it is also handed to the signalling manager.
        handler = new Handler();
        isActive = true;

        // Set window styles for fullscreen-window size. Needs to be done before
        // adding content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN
                | LayoutParams.FLAG_KEEP_SCREEN_ON
                | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | LayoutParams.FLAG_TURN_SCREEN_ON
                | LayoutParams.FLAG_DISMISS_KEYGUARD);

        // On KitKat and later, immersive sticky mode keeps the navigation bar hidden again after a
        // swipe; older releases only get the plain hide flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        setContentView(R.layout.activity_audio_conference);
        contactImage = (CircularImageView) findViewById(R.id.iv_contact_image);

        // Registered before the permission prompts, so "exit" and group updates take effect even
        // while a prompt is open; onDestroy unregisters it first.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer.video.conference"));

        // Reset here because both flags gate the one-time join or create step in onMessage.
        joinRequestSent = false;
        callJoinSent = false;
        remoteViewContainer = (LinearLayout) findViewById(R.id.remoteViewContainers);

        // All four extras come from the launching intent; onNewIntent later refreshes only
        // isoutgoingcall.
        roomId = getIntent().getStringExtra("roomid");
        isOutgoingCall = getIntent().getBooleanExtra("isoutgoingcall", true);
        loginNumber = getIntent().getStringExtra("login_number");
        videoStatus = getIntent().getIntExtra("video_status", 1);

        // The listener is added before the permission prompts, so onMessage can be called before
        // rtcClient exists.
        signallingManager = WebSocketSignallingManager.getInstance(handler, this, loginNumber, AppPrefs.getPassword());
        signallingManager.addListener(this);

        // Outgoing calls show the single end button and the member list at once. Incoming calls
        // show the accept/reject pair and the group image until an accept handler makes the list
        // visible.
        if (isOutgoingCall) {
            findViewById(R.id.double_button_space).setVisibility(View.GONE);
            findViewById(R.id.single_button_space).setVisibility(View.VISIBLE);

            contactImage.setVisibility(View.GONE);

            remoteViewContainer.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.single_button_space).setVisibility(View.GONE);
            findViewById(R.id.double_button_space).setVisibility(View.VISIBLE);

            contactImage.setVisibility(View.VISIBLE);
            ImageUtil.loadImage(this, CommonData.groupImages.get(roomId), contactImage, R.drawable.ic_default_group_image);

            remoteViewContainer.setVisibility(View.GONE);
        }

        // findGroup's result is used without a null check here and in addMemberViews, so roomId
        // must name a known group. One "Connecting..." row is built per other member before any
        // call starts.
        group = GroupLookup.findGroup(roomId);
        addMemberViews(group);


         // Both outcomes of the basic permission request go on to the media permission request
         // with the same setup. Only a media denial, or a missing mandatory permission found by
         // the loop below, ends the activity.
         PermissionRequests.BasicPermissions.with(this).request(this, new PermissionCallback() {
            @Override
            public void onGranted() {
                PermissionRequests.MediaPermissions.with(AudioConferenceCallActivity.this).request(AudioConferenceCallActivity.this, new PermissionCallback(){
                    @Override
                    public void onGranted() {
                        IntentFilter networkIntentFilter = new IntentFilter();
                        networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        registerReceiver(connectivityReceiver, networkIntentFilter);

                        isMuted = false;
                        videoSettingsHolder = null;

                        // Created before the mandatory check, so it exists even when that check
                        // finishes the activity.
                        eglBase = EglBase.create();

                        for (String permission: mandatoryPermissions) {
                            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                Log.i(TAG,"Permission " + permission + " is not granted");

                                finish();
                                Log.w(TAG, " finish from MANDATORY_PERMISSIONS");
                                return;
                            }
                        }

                        useScreenCapture = false;

                        // Fixed capture settings: 1280x720 at 15 fps with VP8 and a start bitrate
                        // of 1024, while the audio codec comes from CallSettings.
                        int videoWidth = 1280;
                        int videoHeight = 720;
                        int videoFps = 15;
                        int audioStartBitrate = 1024;
                        String audioCodec = CallSettings.getCodecPreference();
                        String videoCodec = "VP8";
                        videoSettings = new PeerConnectionParameters( true,
                                false,
                                videoWidth, videoHeight, videoFps,
                                audioStartBitrate, videoCodec, false, audioCodec);

                        rtcClient = new WebRtcManager(getApplicationContext(),eglBase,videoSettings,null,null);
                        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                        rtcClient.createPeerConnectionFactory(options);

                        // useScreenCapture is set to false just above, so startCall runs
                        // directly. The capture branch would instead defer it to onActivityResult
                        // with request code 1.
                        if (useScreenCapture) {
                            MediaProjectionManager mediaProjectionManager =
                                    (MediaProjectionManager) getApplication().getSystemService(
                                            Context.MEDIA_PROJECTION_SERVICE);
                            startActivityForResult(
                                    mediaProjectionManager.createScreenCaptureIntent(), 1);
                        } else {
                            startCall();
                        }

                        // Audio starts on the earpiece; the speaker toggle wired below is the only
                        // other place that changes this.
                        audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
                        audioManager.setSpeakerphoneOn(false);

                        // Outgoing calls ask for running conferences right away. The 202 reply in
                        // onMessage then joins an existing call or creates a new one.
                        if (isOutgoingCall) {
                            try {
                                fetchRunningCall(loginNumber);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // The listener is attached before setChecked(false), and a CompoundButton
                        // only notifies it when the checked state actually changes.
                        speakerButton = (ToggleButton) findViewById(R.id.speaker_button);
                        speakerButton.setOnCheckedChangeListener((buttonView, isChecked) -> setSpeakerphone(buttonView, isChecked));
                        speakerButton.setChecked(false);
                    }

                    @Override
                    public void onDenied() {
                        finish();
                    }
                });


            }

            @Override
            public void onDenied() {
                // Same sequence as the granted branch. A denied basic request does not stop the
                // call by itself; the mandatory loop below still finishes when audio permissions
                // are missing.
                PermissionRequests.MediaPermissions.with(AudioConferenceCallActivity.this).request(AudioConferenceCallActivity.this, new PermissionCallback(){
                    @Override
                    public void onGranted() {
                        IntentFilter networkIntentFilter = new IntentFilter();
                        networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        registerReceiver(connectivityReceiver, networkIntentFilter);

                        isMuted = false;
                        videoSettingsHolder = null;

                        eglBase = EglBase.create();

                        for (String permission: mandatoryPermissions) {
                            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                Log.i(TAG,"Permission " + permission + " is not granted");

                                finish();
                                Log.w(TAG, " finish from MANDATORY_PERMISSIONS");
                                return;
                            }
                        }

                        useScreenCapture = false;

                        int videoWidth = 1280;
                        int videoHeight = 720;
                        int videoFps = 15;
                        int audioStartBitrate = 1024;
                        String audioCodec = CallSettings.getCodecPreference();
                        String videoCodec = "VP8";
                        videoSettings = new PeerConnectionParameters( true,
                                false,
                                videoWidth, videoHeight, videoFps,
                                audioStartBitrate, videoCodec, false, audioCodec);

                        rtcClient = new WebRtcManager(getApplicationContext(),eglBase,videoSettings,null,null);
                        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                        rtcClient.createPeerConnectionFactory(options);

                        if (useScreenCapture) {
                            MediaProjectionManager mediaProjectionManager =
                                    (MediaProjectionManager) getApplication().getSystemService(
                                            Context.MEDIA_PROJECTION_SERVICE);
                            startActivityForResult(
                                    mediaProjectionManager.createScreenCaptureIntent(), 1);
                        } else {
                            startCall();
                        }

                        audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
                        audioManager.setSpeakerphoneOn(false);

                        if (isOutgoingCall) {
                            try {
                                fetchRunningCall(loginNumber);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        speakerButton = (ToggleButton) findViewById(R.id.speaker_button);
                        speakerButton.setOnCheckedChangeListener((buttonView, isChecked) -> setSpeakerphone(buttonView, isChecked));
                        speakerButton.setChecked(false);
                    }

                    @Override
                    public void onDenied() {
                        finish();
                    }
                });


            }
        });
    }

    /**
     * Builds one row per number in allOtherMembersNumberButMe; group must be non-null.
     */
    private void addMemberViews(Group group) {
        for (String num : group.allOtherMembersNumberButMe) {
            createRemoteView(num);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        group = GroupLookup.findGroup(roomId);

        ((TextView) findViewById(R.id.nametview)).setText(group.name);
        if(group.numberOfGroupMembersIncludingMyNumberAndCreatorsNumber.length<4){
            findViewById(R.id.add_group_members).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.add_group_members).setVisibility(View.GONE);
        }

        // Rewired on each resume, so the handler always reads roomId afresh.
        findViewById(R.id.add_group_members).setOnClickListener(view -> onAddMembersClick(view));

    }

    /**
     * Checks a freshly looked-up group again at click time. Below 4 entries it opens the picker
     * with the groupID extra; otherwise it only shows a toast.
     */
    private void onAddMembersClick(View view) {
        group = GroupLookup.findGroup(roomId);

        if(group.numberOfGroupMembersIncludingMyNumberAndCreatorsNumber.length<4){
            Intent intent = new Intent(this, GroupContactPickerActivity.class);
            intent.putExtra("groupID", roomId);
            startActivity(intent);
        }else{
            ToastUtil.show("You already have 4 members in this group. You shall not be able to add more");
        }
    }

    /**
     * Reuses the running instance. Only isOutgoingCall is refreshed; roomId and loginNumber stay
     * as set in onCreate, so the fetch reports the first login number.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        isOutgoingCall = newIntent.getBooleanExtra("isoutgoingcall", true);
        if(isOutgoingCall) {
            try {
                fetchRunningCall(loginNumber);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only request code 1, the screen capture prompt, is handled; its result is kept in the static
     * fields before the call starts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1)
            return;
        AudioConferenceCallActivity.resultCode = resultCode;
        AudioConferenceCallActivity.resultData = data;
        startCall();
    }

    /**
     * Unregisters the local receiver, clears isActive, stops ringing, sends the leave message,
     * closes each peer and then releases the shared rtcClient that every RtcCallManager was built
     * with. It then stops audio routing, removes the listener and unregisters the connectivity
     * receiver. One try block wraps all of it, so a failure skips the remaining steps, but
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
        isActive = false;

        try {
            Log.w(TAG, "onDestroy()");
            sendDialerIntent("stop_ringing", "1");

            String gid = roomId;
            // type 204: leave the conference
            if (SIPProvider.getInstance().isWSIMAvailable()) {
                try {

                    Map<String, Object> msgMap = new HashMap<>();
                    msgMap.put("type", 204);
                    msgMap.put("uid", loginNumber);
                    msgMap.put("imei", WebSocketSignallingManager.getImei());
                    // Long.parseLong throws for a non-numeric roomId; the inner catch absorbs it
                    // and no leave message is sent.
                    msgMap.put("gid", Long.parseLong(gid));

                    JSONObject leaveConfMsg = new JSONObject(msgMap);

                    try {
                        // The send is handed to ThreadHelper, which keeps it off the main thread
                        // during teardown.
                        ThreadHelper.execute(() -> sendLeaveCall(leaveConfMsg));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            for (RtcCallManager peerCall : peerCalls.values()) {
                if (peerCall != null) peerCall.close();
            }

            sendDialerIntent("stop_ringing", "1");

            if (rtcClient != null) {
                rtcClient.release();
                rtcClient = null;
            }

            if (audioDeviceManager != null) {
                audioDeviceManager.stop();
                audioDeviceManager = null;
            }
            signallingManager.removeListener(this);
            unregisterReceiver(connectivityReceiver);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Records the start time and starts audio routing with a device-change callback. It is called
     * from the permission callback, or from onActivityResult when screen capture is used.
     */
    final void startCall() {
        callStartTime = System.currentTimeMillis();

        // Create an audio manager that will take care of audio routing.
        audioDeviceManager = AppRTCAudioManager.create(getApplicationContext());
        audioDeviceManager.start((device, availableDevices) -> onAudioDevicesChanged(device, availableDevices));
    }



    /**
     * Only logs the selected and available audio devices; routing itself is left to
     * AppRTCAudioManager.
     */
    private void onAudioDevicesChanged(
            AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.i(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + audioDevice);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

    }

    /**
     * Sends a type 202 request with uid and imei, and does nothing when WebSocket IM is
     * unavailable. The reply arrives in onMessage as rType 202.
     */
    private void fetchRunningCall(final String from) {
        if (!SIPProvider.getInstance().isWSIMAvailable()) return;
        try {
            Map<String, Object> msgMap = new HashMap<>();
            msgMap.put("type", 202);
            msgMap.put("uid", from);
            msgMap.put("imei", WebSocketSignallingManager.getImei());

            final JSONObject msg = new JSONObject(msgMap);

            ThreadHelper.execute(() -> sendFetchRunningCall(msg));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on a ThreadHelper worker; the null check covers a manager cleared before the task runs.
     */
    private void sendFetchRunningCall(JSONObject msg) {
        if (signallingManager != null) {
            signallingManager.send(msg);
        }
    }

    // type 203
    private void joinGroupCall(String gid, String uid) throws JSONException {
        findViewById(R.id.double_button_space).setVisibility(View.GONE);
        findViewById(R.id.single_button_space).setVisibility(View.VISIBLE);

        if (!SIPProvider.getInstance().isWSIMAvailable()) return;
        try {
            Map<String, Object> msgMap = new HashMap<>();
            msgMap.put("type", 203);
            msgMap.put("uid", uid);
            msgMap.put("imei", WebSocketSignallingManager.getImei());
            msgMap.put("gid", Long.parseLong(gid));
            msgMap.put("video", videoStatus);

            final JSONObject msg = new JSONObject(msgMap);

            ThreadHelper.execute(() -> sendJoinCall(msg));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendJoinCall(JSONObject msg) {
        if (signallingManager != null) {
            signallingManager.send(msg);
        }
    }

    // type 200
    private void createGroupCall(String gid, String uid, int videoStatus) throws JSONException {
        if (!SIPProvider.getInstance().isWSIMAvailable()) return;
        try {
            Map<String, Object> msgMap = new HashMap<>();
            msgMap.put("type", 200);
            msgMap.put("uid", uid);
            msgMap.put("imei", WebSocketSignallingManager.getImei());
            msgMap.put("gid", Long.parseLong(gid));
            msgMap.put("video", videoStatus);

            // Adds the caller if the group list lacks it; for example, members ["111","222"] and
            // uid "333" give body [{"mem":"111"},{"mem":"222"},{"mem":"333"}].
            ArrayList<String> bodyMsg = new ArrayList<>(Arrays.asList(group.numberOfGroupMembersIncludingMyNumberAndCreatorsNumber));
            if (!bodyMsg.contains(uid))
                bodyMsg.add(uid);

            ArrayList<JSONObject> finalMembers = new ArrayList<>();
            for (String memberNumber : bodyMsg) {
                JSONObject mem = new JSONObject();
                mem.put("mem", memberNumber);
                finalMembers.add(mem);
            }

            msgMap.put("body", finalMembers);

            final JSONObject msg = new JSONObject(msgMap);

            ThreadHelper.execute(() -> sendCreateCall(msg));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs after the try, so a failure while building the request still sends the chat notice;
        // only the earlier availability return skips it.
        boolean isEncrypted = DataHelper.getInstance(this).hasGroupKeys(gid);
        ChatController.OutgoingMessage chatMsg = ChatController.getInstance().createOutgoingMessage();
        chatMsg.callerId = gid;
        chatMsg.encrypted = isEncrypted;
        chatMsg.isGroup = true;

        ChatController.getInstance().setOutgoingMessage(chatMsg);
        ChatController.getInstance().sendText("{{:VID_CONF:}}");
    }

    private void sendCreateCall(JSONObject msg) {
        if (signallingManager != null) {
            signallingManager.send(msg);
        }
    }

    // type 204
    private void sendLeaveCall(JSONObject msg) {
        if (signallingManager != null) {
            signallingManager.send(msg);
        }
    }

    /**
     * Inflates a member row with the cached photo or a default image, the contact name or the raw
     * number, and "Connecting..." as status. It adds the row to the container and to remoteViews,
     * replacing any map entry for the same number, so it must run on the UI thread.
     */
    private View createRemoteView(final String number) {
        View rView = getLayoutInflater().inflate(R.layout.layout_audio_conf_info, null);
        ImageView photo=rView.findViewById(R.id.image);
        TextView name=rView.findViewById(R.id.name);
        TextView status=rView.findViewById(R.id.status);

        ImageUtil.loadImage(this, PhotoCache.resolvePhotoPath(number), photo, R.drawable.pic_phonebook_no_image);

        String cName = CommonData.contactNames.get(number);
        name.setText(TextUtils.isEmpty(cName) ? number : cName);


        status.setText("Connecting...");
        remoteViewContainer.addView(rView);
        remoteViews.put(number, rView);
        return rView;
    }

    /**
     * Posted through the main-thread handler, so the TextView is updated on the UI thread whatever
     * thread the RtcCallManager callback arrives on.
     */
    private void updatePeerStatusAsync(String peerNumber, final String status) {
        handler.post(() -> setPeerStatus(peerNumber, status));
    }

    /**
     * Looks the row up through peerCalls, not remoteViews, so a status for a number without an
     * RtcCallManager is dropped.
     */
    private void setPeerStatus(final String number, final String status) {
        RtcCallManager peer = peerCalls.get(number);
        if (peer != null && peer.remoteView != null) {
            TextView statusText = (TextView)peer.remoteView.findViewById(R.id.status);
            if (statusText != null) {
                statusText.setText(status);
            }
        }
    }

    /**
     * Starts a call to one member from this side. Unlike handleOffer and handleAnswer, this path
     * calls startConnection, and it does so before the row is attached.
     */
    private void callNumber(final String number) {
        Log.i(TAG, "Make call to number: " + number);
        if (!peerCalls.containsKey(number)) {
            View rView = remoteViews.get(number);
            if (rView == null) {
                rView = createRemoteView(number);
            }

            RtcCallManager callManager = new RtcCallManager(this, roomId, number, "", null, rtcClient, rtcConfig);
            callManager.listener = this;
            callManager.startConnection();
            callManager.setRemoteView(rView);

            peerCalls.put(number, callManager);
        }
    }

    // type 250, sdp offer
    private void handleOffer(String from, JSONObject msg) {
        Log.i(TAG, "processOffer from number: " + from);
        try {
            RtcCallManager callManager = peerCalls.get(from);

            if (callManager == null) {
                View rView = remoteViews.get(from);
                if (rView == null) {
                    rView = createRemoteView(from);
                }

                callManager = new RtcCallManager(this, roomId, from, "", null, rtcClient, rtcConfig);
                callManager.listener = this;
                ((RtcCallManager)callManager).setRemoteView(rView);

                peerCalls.put(from, callManager);
            }

            if (callManager != null) {
                SessionDescription sessionDescription = SdpJson.fromJson(msg.toString());
                callManager.setRemoteDescription(sessionDescription, false);
            }

        } catch (Exception ex) {
            ToastUtil.show("Invalid offer from server : " + msg.toString());
            Log.e(TAG, "invalid offer from server: ", ex);
        }
    }

    // type 250, sdp answer
    private void handleAnswer(String from, JSONObject msg) {
        Log.i(TAG, "processAnswer from number: " + from);
        try {
            RtcCallManager callManager = peerCalls.get(from);
            if (callManager == null) {
                View rView = remoteViews.get(from);
                if (rView == null) {
                    rView = createRemoteView(from);
                }

                callManager = new RtcCallManager(this, roomId, from, "", null, rtcClient, rtcConfig);
                callManager.listener = this;
                callManager.setRemoteView(rView);

                peerCalls.put(from, callManager);
            }

            if (callManager != null) {
                SessionDescription sessionDescription = SdpJson.fromJson(msg.toString());
                callManager.setRemoteDescription(sessionDescription, true);
            }

        } catch (Exception ex) {
            ToastUtil.show("invalid answer from server : " + msg.toString());
            Log.e(TAG, "invalid answer from server: ", ex);
        }
    }

   /**
    * Ignores other groups and any type except "lConf", as well as senders with no peer entry. For
    * example, with peers {A, B}, A leaving finds size 2, so A is closed and its row removed while
    * the call goes on; if B then leaves, size is 1, so the activity finishes.
    */
   private void handleGroupLeft(String gid, String from, String type) {
        if (roomId.equals(gid)) {
            // i becomes 0 only when type equals "lConf" exactly; every other value returns through
            // the default branch.
            int i = -1;
            switch (type.hashCode()) {
                case 101846448:
                    if (type.equals("lConf")) {
                        i = 0;
                        break;
                    }
            }
            switch (i) {
                case 0:
                    break;
                default:
                    return;
            }

            if (peerCalls.containsKey(from)) { // from on conf call
                if (peerCalls.size() > 1) { // conference call between >2 devices
                    // non-terminate call, remove from peerCalls, remove view
                    RtcCallManager peerCall = peerCalls.remove(from);
                    if (peerCall != null) peerCall.close();
                    // The view removal is posted to the UI thread because this method can be
                    // reached from onMessage on another thread.
                    runOnUiThread(() -> removePeerView(peerCall));
                } else {
                    // conference call between 2 devices:
                    RtcCallManager peerCall = peerCalls.remove(from);
                    if (peerCall != null) peerCall.close();
                    // terminate call, stop, finish
                    finish();
                    Log.w(TAG, " finish from handleGroupLeft");
                }
            }
        }
    }

    /**
     * Matches rows by comparing each child's tag, cast to PeerTag, with the manager's peerTag; a
     * failed cast is caught and logged.
     */
    private void removePeerView(RtcCallManager peerCall) {
        try {
            for (int i = 0; i < remoteViewContainer.getChildCount(); i++) {
                View peerView = remoteViewContainer.getChildAt(i);
                PeerTag tag = (PeerTag) peerView.getTag();

                if (peerCall != null && peerCall.peerTag.equals(tag)) {
                    remoteViewContainer.removeView(peerView);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Two families arrive here: pushed messages keyed by "type" (250 signalling, 206 a member
     * left, 205 conference ended), and replies keyed by "rType" (202, 203, 200), where sts 200
     * means success. Any JSON error is logged by the outer catch.
     */
    @Override
    public void onMessage(JSONObject msg) {
        try {
            if (msg.has("type")) {
                int msgType = msg.getInt("type");
                if (msgType == 250) { // signalling message
                    // gid is compared as text, so gid 12345 must match roomId "12345" exactly;
                    // signalling for other groups is ignored.
                    if (msg.has("gid") && (msg.getLong("gid")+"").equals(roomId)) {
                        String type;
                        JSONObject body = msg.getJSONObject("body");
                        String wbType = body.getString("wbRtcMsgType");
                        JSONObject wbMsg = body.getJSONObject("wbRtcMsg");

                        // getString throws when wbMsg has no "type", so every 250 message,
                        // candidates included, must carry it or the outer catch drops it.
                        type = wbMsg.getString("type");

                        if (!TextUtils.isEmpty(wbType)) {
                            switch (wbType) {
                                case "sdp": {
                                    String from = msg.getString("uid");
                                    // Offers and answers are moved to the UI thread because
                                    // handling them can inflate and add remote views and create
                                    // RtcCallManager entries.
                                    if (type.equals("offer")) runOnUiThread(() -> handleOffer(from, wbMsg));
                                    if (type.equals("answer")) runOnUiThread(() -> handleAnswer(from, wbMsg));
                                    break;
                                }
                                // Applied on the delivering thread and only when a manager already
                                // exists; candidates for a number whose offer has not yet been
                                // handled on the UI thread are not stored.
                                case "candidate": {
                                    String from = msg.getString("uid");
                                    RtcCallManager callManager = peerCalls.get(from);
                                    if (callManager != null) {
                                        IceCandidate candidate = IceJson.fromJson(wbMsg.toString());
                                        callManager.addRemoteIceCandidate(candidate);
                                    }
                                    break;
                                }
                                case "removedCandidates": {
                                    String from = msg.getString("uid");
                                    RtcCallManager callManager = peerCalls.get(from);
                                    if (callManager != null) {
                                        IceCandidate[] candidates = IceJson.arrayFromJson(wbMsg.toString());
                                        callManager.removeRemoteIceCandidates(candidates);
                                    }
                                    break;
                                }
                                default:
                                    ToastUtil.show("Invalid message from server : " + msg.toString());
                                    Log.e(TAG, "Invalid message from server: " + msg.toString());
                                    break;
                            }
                        } else ToastUtil.show("Invalid message from server: " + msg.toString());

                    }
                } else if (msgType == 206) { // terminate single conference
                    // getString also accepts a numeric gid and returns its text form, so the
                    // comparison in handleGroupLeft works for either encoding.
                    try {
                        String from = msg.getString("uid");
                        String gid = "" + msg.getString("gid");

                        handleGroupLeft(gid, from, "lConf");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (msgType == 205) { // terminate group conference
                    // Finishes without comparing gid, so any 205 message ends this screen.
                    finish();
                    Log.w(TAG, " finish from MESSAGE_TYPE_GROUP_CONFERENCE_TERMINATED");
                }
            } else if (msg.has("rType")) {
                int rType = msg.getInt("rType");
                // Looks for roomId among the running conferences: a match joins once (203),
                // otherwise a create is sent once (200). For example, body
                // [{"gid":"7"},{"gid":"9"}] with roomId "9" joins. A body parse error leaves
                // loadFirst false and so leads to create.
                if (rType == 202) { // Fetch Running Call
                    int sts = msg.getInt("sts");
                    if (200 == sts) {

                        boolean loadFirst = false;
                        try {
                            JSONArray runningConfs = msg.getJSONArray("body");
                            for (int i = 0; i < runningConfs.length(); i++) {
                                JSONObject confDetail = (JSONObject) runningConfs.get(i);
                                String gid = confDetail.getString("gid");
                                if (gid.equals(roomId)) loadFirst = true;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (loadFirst) {
                            if (!callJoinSent) {
                                callJoinSent = true;

                                joinGroupCall(roomId, loginNumber);
                            }
                        } else {
                            if (!joinRequestSent) {
                                joinRequestSent = true;

                                createGroupCall(roomId, loginNumber, videoStatus);
                            }
                        }

                    } else {
                        ToastUtil.show("Running call fetching failed");
                        Log.w(TAG, "Running call fetching failed");

                        finish();
                        Log.w(TAG, " finish from MESSAGE_TYPE_FETCH_RUNNIG_GROUP_CALL");
                    }
                } else if (rType == 203) { // Join Group Call
                    int sts = msg.getInt("sts");
                    if (200 == sts) {
                        try {
                            JSONArray callMembers = msg.getJSONArray("body");
                            for (int i = 0; i < callMembers.length(); i++) {
                                JSONObject member = (JSONObject) callMembers.get(i);
                                String num = member.getString("mem");
                                if (!num.equals(loginNumber)) {
                                    runOnUiThread(() -> callNumber(num));

                                    // wait a second before calling the next member
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        ToastUtil.show("Joining to the group call failed");
                        Log.w(TAG, "Joining to the group call failed");

                        finish();
                        Log.w(TAG, " finish from MESSAGE_TYPE_JOIN_GROUP_CALL");
                    }
                } else if (rType == 200) { // Create Group Call
                    int sts = msg.getInt("sts");
                    if (200 == sts) {
                        ToastUtil.show("You have successfully created a group call");
                        Log.i(TAG, "You have successfully created a group call");
                    } else {
                        ToastUtil.show("Group call creation failed");
                        Log.w(TAG, "Group call creation failed");

                        finish();
                        Log.w(TAG, " finish from MESSAGE_TYPE_CREATE_GROUP_CALL");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only stops ringing and shows a toast; the call screen stays open.
     */
    @Override
    public void onClosed() {
        sendDialerIntent("stop_ringing", "1");

        ToastUtil.show("Connection error!!!");
    }

    @Override
    public void onError() {
        sendDialerIntent("stop_ringing", "1");

        ToastUtil.show("Connection error!!!");
    }

    /**
     * Takes a View so it can be bound as a click handler. Finishing leads to onDestroy, which
     * sends the leave message and closes the peers.
     */
    public void endCall(View view) {
        sendDialerIntent("stop_ringing", "1");

        finish();
        Log.w(TAG, " finish from endCall");
    }

    /**
     * Differs from acceptCall only in videoStatus 1 versus 0, which goes into the join request and
     * every later signalling body. It joins directly, not through the running-call fetch.
     */
    public void acceptVideoCall(View view) {
        sendDialerIntent("stop_ringing", "0");

        try {
            videoStatus = 1;
            joinGroupCall(roomId, loginNumber);

            remoteViewContainer.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void acceptCall(View view) {
        sendDialerIntent("stop_ringing", "0");

        try {
            videoStatus = 0;
            joinGroupCall(roomId, loginNumber);

            remoteViewContainer.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a local broadcast to the dialer GUI action. The shown calls send "stop_ringing" with
     * "1" on hang-up and errors and "0" on accept.
     */
    private void sendDialerIntent(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * audioManager is assigned in the permission callback before this listener is attached, so it
     * is set whenever this runs.
     */
    private void setSpeakerphone(CompoundButton buttonView, boolean isChecked) {
        audioManager.setSpeakerphoneOn(isChecked);
    }

    /**
     * Called by an RtcCallManager with its local SDP. The SDP is wrapped as an "sdp" type 250
     * message to toNum, and the full SDP text is logged.
     */
    @Override
    public void sendSessionDescription(String toNum, String roomId, SessionDescription sessionDescription) {
        JSONObject msg = buildSignalMessage(roomId,
                WebSocketSignallingManager.getUserId(),
                toNum,
                WebSocketSignallingManager.getImei(),
                "sdp",
                SdpJson.toJson(sessionDescription));

        if (signallingManager != null)  signallingManager.send(msg);

        Log.i(TAG, "SDP Type: " + sessionDescription.type + " len: " + sessionDescription.description.length() + " msg: \n" + sessionDescription.description);
    }

    /**
     * Sends one local candidate as "candidate", which the peer's onMessage routes to
     * addRemoteIceCandidate.
     */
    @Override
    public void sendIceCandidate(String toNum, String roomId, IceCandidate iceCandidate) {
        JSONObject msg = buildSignalMessage(roomId,
                WebSocketSignallingManager.getUserId(),
                toNum,
                WebSocketSignallingManager.getImei(),
                "candidate",
                IceJson.toJson(iceCandidate));

        if (signallingManager != null)  signallingManager.send(msg);
    }

    @Override
    public void onPeerConnectionError(String toNum, String roomId, String msg) { }

    /**
     * Sends the array under "removedCandidates", which onMessage routes to
     * removeRemoteIceCandidates on the receiving side.
     */
    @Override
    public void sendIceCandidates(String toNum, String roomId, IceCandidate[] iceCandidates) {
        JSONObject msg = buildSignalMessage(roomId,
                WebSocketSignallingManager.getUserId(),
                toNum,
                WebSocketSignallingManager.getImei(),
                "removedCandidates",
                IceJson.toJson(iceCandidates));

        if (signallingManager != null)  signallingManager.send(msg);
    }

    /**
     * ICE connection state is shown as the member row's status text.
     */
    @Override
    public void onIceConnected(String peerNumber, String roomId) {
        updatePeerStatusAsync(peerNumber, "Connected");
    }

    @Override
    public void onPeerConnectionClosed(String peerNumber, String roomId) {

    }

    @Override
    public void onCallDropped(String peerNumber, String roomId) {

    }

    /**
     * Shown as the row status only; the peer stays in peerCalls.
     */
    @Override
    public void onIceDisconnected(String peerNumber, String roomId) {
        updatePeerStatusAsync(peerNumber, "Disconnected");
    }

    /**
     * Builds the type 250 envelope; for example, callId "42" and type "candidate" give
     * {"type":250,"uid":from,"to":toNum,"gid":42,"imei":imei,"body":{"wbRtcMsgType":"candidate","video":videoStatus,"wbRtcMsg":msg}}.
     * A non-numeric callId makes Long.parseLong throw to the caller, and videoStatus is read at
     * send time.
     */
    private JSONObject buildSignalMessage(String callId, String from, String toNum, String imei, String type, Object msg) {

        JSONObject finalMsg = null;

        Map<String, Object> msgMap = new HashMap<>();
        Map<String, Object> bodyMap = new HashMap<>();

        bodyMap.put("wbRtcMsgType", type);
        bodyMap.put("video", videoStatus);
        bodyMap.put("wbRtcMsg", msg);

        msgMap.put("type", 250);
        msgMap.put("uid", from);
        msgMap.put("to", toNum);
        msgMap.put("gid", Long.parseLong(callId));
        msgMap.put("imei", imei);
        msgMap.put("body", bodyMap);

        finalMsg = new JSONObject(msgMap);

        return finalMsg;
    }
}
