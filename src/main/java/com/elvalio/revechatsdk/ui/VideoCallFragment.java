/*
 * Shows the video call screen and connects its controls to background tasks. onCreateView finds
 * the views, attaches the speaker, mute and end-call listeners, prepares both video renderers on a
 * new EGL context and then starts SetupPeerConnectionTask. That task fills the renderer and sink
 * fields held here. cancelCall sends a bye message or a reject message depending on whether the
 * call is running, then releases the handler's resources and switches to the chat interface.
 * Window flags that wake the screen and show it over the lock screen are added on creation and
 * cleared in onDestroy.
 */
package com.elvalio.revechatsdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.chat.ChatAgent;
import com.elvalio.revechatsdk.message.factory.MessageFactory;
import com.elvalio.revechatsdk.message.sender.MessageSender;
import com.elvalio.revechatsdk.webrtc.WebRTCHandler;
import com.elvalio.revechatsdk.webrtc.model.ConversationMessage;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

public final class VideoCallFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so one value is shared by every instance; RemoteMediaArrivedRunnable sets it to
     * true, and this class never resets it.
     */
    public static boolean remoteMediaArrived = false;
    FragmentActivity activity;
    ImageView endCallButton;
    Context context;
    TextView callerNameText, callStatusText, callDurationText;
    ImageView speakerButton, muteButton;
    SurfaceViewRenderer remoteView, pipView;
    EglBase eglBase;
    /**
     * The handler singleton; the task classes in this package reach all call state through this
     * field.
     */
    WebRTCHandler webRtcHandler = WebRTCHandler.INSTANCE;
    /**
     * These three sinks are assigned by SetupPeerConnectionTask and stay null until its video
     * setup succeeds.
     */
    VideoSink localRenderer;
    VideoSink pipRenderer;
    VideoSink localPreviewSink;
    DragTouchListener pipTouchListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layouts.revechatsdk_fragment_video_call, container, false);
        // These flags let the call appear over the lock screen, wake the display and keep it on;
        // onDestroy clears all four together.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        endCallButton = view.findViewById(AppResources.Ids.img_end_call);
        callerNameText = view.findViewById(AppResources.Ids.text_caller_name);
        speakerButton = view.findViewById(AppResources.Ids.img_speaker);
        muteButton = view.findViewById(AppResources.Ids.img_mic);
        callStatusText = view.findViewById(AppResources.Ids.text_call_status);
        callDurationText = view.findViewById(AppResources.Ids.text_call_duration);
        // context and activity both refer to the host activity; the tasks use them for system
        // services and for posting work to the UI thread.
        context = getActivity();
        activity = getActivity();

        callDurationText.setVisibility(View.GONE);

        webRtcHandler.setCaller(ChatAgent.INSTANCE.getAgentId());

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap creates a new task because an AsyncTask instance can be executed only
                // once.
                SpeakerToggleTask task = new SpeakerToggleTask(VideoCallFragment.this);
                task.execute();
            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MuteToggleTask task = new MuteToggleTask(VideoCallFragment.this);
                task.execute();
            }
        });

        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCall();
            }
        });

        webRtcHandler.setCurrentFragment(this);
        remoteView = view.findViewById(AppResources.Ids.glview_call);
        pipView = view.findViewById(AppResources.Ids.pipView_call);
        RelativeLayout layout = view.findViewById(AppResources.Ids.activity_main);
        // Lets the overlay view be dragged within the root layout.
        pipTouchListener = new DragTouchListener(getActivity(), getActivity(), pipView, layout);
        pipView.setOnTouchListener(pipTouchListener);
        // One EGL context is shared by both renderers and, through SetupPeerConnectionTask, by the
        // codec factories and the capture thread.
        eglBase = EglBase.create();

        // Set up rendering for camera preview and peer's media stream
        remoteView.init(eglBase.getEglBaseContext(), null);
        remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        remoteView.setEnableHardwareScaler(true);
        pipView.init(eglBase.getEglBaseContext(), null);
        pipView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // Places the small view's surface above the main view's surface so it stays visible on
        // top.
        pipView.setZOrderMediaOverlay(true);
        pipView.setEnableHardwareScaler(true);

        // Started last because the task reads eglBase, remoteView and pipView, which are ready
        // only after the lines above.
        SetupPeerConnectionTask task = new SetupPeerConnectionTask(this);
        task.execute();

        return view;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * The work runs on a background thread. A running call sends a bye message and saves a "video
     * call ended" status to the chat; otherwise releaseDtmfTone is called and a reject message is
     * sent. Both paths then release the handler's resources and show the chat interface.
     */
    public void cancelCall() {

        Log.d("TAG", "calling cancelCall " );
        @SuppressLint("StaticFieldLeak")
        AsyncTask cancelTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                if (webRtcHandler.isWebRTCCallRunning()) {
                    ConversationMessage byeMessage = MessageFactory.INSTANCE.createByeMessage(ChatAgent.INSTANCE.getAgentId(), webRtcHandler.getConversationId());
                    MessageSender.INSTANCE.send(byeMessage);
                    webRtcHandler.releaseResource();
                    UIManager.INSTANCE.showChattingInterface();
                    addStatusMessage(context.getString(AppResources.Strings.revechatsdk_video_call_ended));
                } else {
                    webRtcHandler.releaseDtmfTone();
                    ConversationMessage rejectMesage = MessageFactory.INSTANCE.createRejectMessage(ChatAgent.INSTANCE.getAgentId(), webRtcHandler.getConversationId());
                    MessageSender.INSTANCE.send(rejectMesage);
                    webRtcHandler.releaseResource();
                    UIManager.INSTANCE.showChattingInterface();
                }
                return null;
            }
        };
        cancelTask.execute();
    }

    /**
     * Saves the message as a chat item on a background thread, stamped with the current time in
     * milliseconds and the value 4.
     */
    public void addStatusMessage(final String message) {
        @SuppressLint("StaticFieldLeak")
        AsyncTask setStatusTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                ChatFileInfo item = new ChatFileInfo(message, System.currentTimeMillis(), 4);
                ChatUtils.saveChatItem(context, item);
                return null;
            }
        };
        setStatusTask.execute();
    }


    /**
     * Safe to call from any thread, because the text change is posted to the UI thread and the
     * status line is made visible there.
     */
    public void showCallStatus(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callStatusText.setVisibility(View.VISIBLE);
                callStatusText.setText(message);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logDebug("ImageViewFragment", "onDestroy video");
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        ((AppCompatActivity)getActivity()).supportInvalidateOptionsMenu();
    }

    /**
     * Searches in two passes: first the front-facing cameras in the enumerator's order, then all
     * the others. A device whose createCapturer returns null is skipped. With devices [back "0",
     * front "1"], the first pass returns the capturer for "1". The method returns null when no
     * device yields a capturer, including when the list is empty.
     */
    private static VideoCapturer findCapturer(CameraEnumerator enumerator) {
        String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d("ImageViewFragment", "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d("ImageViewFragment", "Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer =
                        enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d("ImageViewFragment", "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d("ImageViewFragment", "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer =
                        enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    // Prefers the camera2 API when the device supports it
    VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer;
        // A null result from either enumerator is returned to SetupPeerConnectionTask, where it
        // stops the video setup inside that task's video catch.
        if (Camera2Enumerator.isSupported(getContext())) {
            if (!Camera2Enumerator.isSupported(getContext())) {
                return null;
            }
            Logging.d("ImageViewFragment", "Creating capturer using camera2 API.");
            videoCapturer = findCapturer(new Camera2Enumerator(getContext()));
        } else {
            Logging.d("ImageViewFragment", "Creating capturer using camera1 API.");
            // Camera1Enumerator receives the camera2 support result as its captureToTexture flag,
            // and that result is false on this branch, so camera1 frames are not captured to
            // textures.
            videoCapturer = findCapturer(new Camera1Enumerator(Camera2Enumerator.isSupported(getContext())));
        }
        if (videoCapturer == null) {
            return null;
        }
        return videoCapturer;
    }
}
