/*
 * Runs the in-call screen for an audio call with the agent and wires its buttons to the shared
 * WebRTCHandler singleton. When the view is created it records the agent as caller and registers
 * itself with the handler. A background task then builds the peer connection factory, audio
 * routing and local audio track, and asks the handler to create the peer connection; the task
 * skips this if a call is already running. The speaker and mic buttons flip state on worker
 * threads and post icon changes back to the UI thread. endCall sends a bye or reject message,
 * returns to the chat screen and releases the handler's resources.
 */
package com.elvalio.revechatsdk.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class VoiceCallFragment extends Fragment implements View.OnClickListener {
    /**
     * Both are set from getActivity() in onCreateView and read later by background tasks, endCall,
     * showCallStatus and showCallEndedNotice, so those must not run before onCreateView.
     */
    Context context;
    FragmentActivity activity;

    /**
     * These views are changed only through activity.runOnUiThread, because the code that decides
     * their new state runs in AsyncTask workers.
     */
    ImageView endCallButton;
    ImageView speakerButton;
    ImageView micButton;
    TextView callerNameView;
    TextView callStatusView;
    TextView callDurationView;

    /**
     * Shared singletons: the audio manager, peer connection factory, local source, track and
     * stream stored on the handler are written here and read by any other code holding the same
     * instance.
     */
    WebRTCHandler webRtcHandler = WebRTCHandler.INSTANCE;
    MessageFactory messageFactory = MessageFactory.INSTANCE;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layouts.revechatsdk_fragment_voice_call, container, false);

        // The caller is set to the agent id before the handler gets this fragment or any
        // connection is created.
        webRtcHandler.setCaller(ChatAgent.INSTANCE.getAgentId());
        endCallButton = view.findViewById(AppResources.Ids.img_end_call);
        speakerButton = view.findViewById(AppResources.Ids.img_speaker);
        micButton = view.findViewById(AppResources.Ids.img_mic);
        callerNameView = view.findViewById(AppResources.Ids.text_caller_name);
        callStatusView = view.findViewById(AppResources.Ids.text_call_status);
        callDurationView = view.findViewById(AppResources.Ids.text_call_duration);

        // The activity is captured once so later worker threads can use it without calling
        // getActivity() again.
        context = getActivity();
        activity = getActivity();

        // The duration text starts hidden, and nothing in this class shows it again.
        callDurationView.setVisibility(View.GONE);

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle reads the current speakerphone state from the system and inverts it,
                // so the icon follows the real state. For example, speaker on gives
                // setSpeakerphoneOn(false) and the loudspeaker_off icon.
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        // AudioManager is fetched into the shared field on every click, so the
                        // toggle does not depend on the setup task having run.
                        webRtcHandler.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if (webRtcHandler.audioManager.isSpeakerphoneOn()) {
                            webRtcHandler.audioManager.setSpeakerphoneOn(false);
                            // The icon change is posted to the UI thread because doInBackground
                            // runs on a worker thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    speakerButton.setImageResource(AppResources.Drawables.revechatsdk_loudspeaker_off);
                                }
                            });
                        } else {
                            webRtcHandler.audioManager.setSpeakerphoneOn(true);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    speakerButton.setImageResource(AppResources.Drawables.revechatsdk_loudspeaker_on);
                                }
                            });
                        }
                        return null;
                    }
                }.execute();


            }
        });

        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        // If the setup task has not yet created the local track, the click does
                        // nothing and the icon stays as it is.
                        if (webRtcHandler.localAudioTrack != null) {
                            // Mute works by disabling the local track, not by stopping capture. A
                            // disabled track shows the mute_on icon and an enabled one shows
                            // mute_off.
                            if (webRtcHandler.localAudioTrack.enabled()) {
                                webRtcHandler.localAudioTrack.setEnabled(false);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        micButton.setImageResource(AppResources.Drawables.revechatsdk_mute_on);
                                    }
                                });
                            } else {
                                webRtcHandler.localAudioTrack.setEnabled(true);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        micButton.setImageResource(AppResources.Drawables.revechatsdk_mute_off);
                                    }
                                });
                            }
                        }
                        return null;
                    }
                }.execute();


            }
        });

        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endCall();
            }
        });

        // The handler gets a reference to this fragment before the peer connection is created
        // below.
        webRtcHandler.setCurrentFragment(VoiceCallFragment.this);
        // Sets up the peer connection factory and the local audio stream unless a call is already running
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // When a call is already running, for example after the view is recreated
                // mid-call, the existing factory, track and connection are kept rather than
                // rebuilt.
                if (!webRtcHandler.isWebRTCCallRunning()) {
                    // PeerConnectionFactory.initialize must complete before
                    // PeerConnectionFactory.builder() creates the factory. The internal tracer is
                    // enabled here.
                    PeerConnectionFactory.InitializationOptions peerConnectionInitOptions = PeerConnectionFactory.InitializationOptions.builder(getContext())
                            .setFieldTrials("").setEnableInternalTracer(true).createInitializationOptions();
                    PeerConnectionFactory.initialize(peerConnectionInitOptions);

                    PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                    // Record and playback errors are only logged, so a mic or speaker failure
                    // neither ends the call nor reaches the screen.
                    JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
                        @Override
                        public void onWebRtcAudioRecordInitError(String errorMessage) {
                            Log.e("PeerConnectionManager", "onWebRtcAudioRecordInitError: " + errorMessage);
                        }

                        @Override
                        public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode audioRecordStartErrorCode, String errorMessage) {
                            Log.e("PeerConnectionManager", "onWebRtcAudioRecordStartError: " + audioRecordStartErrorCode + ". " + errorMessage);
                        }

                        @Override
                        public void onWebRtcAudioRecordError(String errorMessage) {
                            Log.e("PeerConnectionManager", "onWebRtcAudioRecordError: " + errorMessage);
                        }
                    };
                    JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
                        @Override
                        public void onWebRtcAudioTrackInitError(String errorMessage) {
                            Log.e("PeerConnectionManager", "onWebRtcAudioTrackInitError: " + errorMessage);
                        }

                        @Override
                        public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode audioTrackStartErrorCode, String errorMessage) {
                            Log.e("PeerConnectionManager", "onWebRtcAudioTrackStartError: " + audioTrackStartErrorCode + ". " + errorMessage);
                        }

                        @Override
                        public void onWebRtcAudioTrackError(String errorMessage) {
                            Log.e("PeerConnectionManager", "onWebRtcAudioTrackError: " + errorMessage);
                        }
                    };

                    // The audio device module asks for the hardware echo canceller and noise
                    // suppressor. Its samples-ready callback ignores the captured audio.
                    AudioDeviceModule adm = JavaAudioDeviceModule.builder(getContext())
                            .setSamplesReadyCallback(new JavaAudioDeviceModule.SamplesReadyCallback() {
                                @Override
                                public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
                                }
                            })
                            .setUseHardwareAcousticEchoCanceler(true)
                            .setUseHardwareNoiseSuppressor(true)
                            .setAudioRecordErrorCallback(audioRecordErrorCallback)
                            .setAudioTrackErrorCallback(audioTrackErrorCallback)
                            .createAudioDeviceModule();

                    Log.i("PeerConnectionManager", "Factory networkIgnoreMask option: " + options.networkIgnoreMask);
                    // The factory is built with the audio device module above, and all later audio
                    // objects come from it.
                    webRtcHandler.peerConnectionFactory = PeerConnectionFactory.builder()
                            .setOptions(options)
                            .setAudioDeviceModule(adm)
                            .createPeerConnectionFactory();
                    Log.i("PeerConnectionManager", "Peer connection factory created.");
                    adm.release();

                    // Communication mode with the speakerphone off starts the call on the
                    // earpiece, which is the state the speaker toggle first inverts.
                    webRtcHandler.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    webRtcHandler.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    webRtcHandler.audioManager.setSpeakerphoneOn(false);

                    // The order matters: the source comes first, then the track built from it,
                    // then the stream holding the track, and only then the peer connection.
                    webRtcHandler.localAudioSource = webRtcHandler.peerConnectionFactory.createAudioSource(new MediaConstraints());
                    webRtcHandler.localAudioTrack = webRtcHandler.peerConnectionFactory.createAudioTrack("audio", webRtcHandler.localAudioSource);
                    webRtcHandler.localAudioTrack.setEnabled(true);
                    webRtcHandler.localMediaStream = webRtcHandler.peerConnectionFactory.createLocalMediaStream("localstream");
                    webRtcHandler.localMediaStream.addTrack(webRtcHandler.localAudioTrack);
                    webRtcHandler.createPeerConnection();
                }

                return null;
            }
        }.execute();

        return view;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logDebug("ImageViewFragment", "onDestroy voice");
        ((AppCompatActivity)getActivity()).supportInvalidateOptionsMenu();
    }


    /**
     * Hangs up on a worker thread. The message chosen depends on whether the handler reports a
     * running call, and the handler's resources are released at the end of either branch.
     */
    public void endCall() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {


                // A failed send is only logged, so the remaining hang-up steps still run. Any other
                // exception is only logged.
                try {
                    Log.d("TAG", "cancelCall ");
                    Log.d("ImageViewFragment", "isWebRTCCallRunning: " + webRtcHandler.isWebRTCCallRunning());
                    // A running call gets a bye message and a call-ended notice. Otherwise the
                    // DTMF tone is released, a reject message is sent instead, and no notice is
                    // saved.
                    if (webRtcHandler.isWebRTCCallRunning()) {

                        com.elvalio.revechatsdk.webrtc.model.ConversationMessage conversationMessage;
                        conversationMessage = messageFactory.createByeMessage(
                                ChatAgent.INSTANCE.getAgentId(),
                                webRtcHandler.getConversationId());

                        try {
                            MessageSender.INSTANCE.send(conversationMessage);
                        } catch (Exception e) {
                            Log.d("ImageViewFragment", "End Call Error: " + e);
                        }
                        UIManager.INSTANCE.showChattingInterface();
                        // The string comes from the context captured in onCreateView, so this fragment
                        // need not still be attached.
                        showCallEndedNotice(context.getString(AppResources.Strings.revechatsdk_voice_call_ended));
                        // Release comes after the message and UI steps, so getConversationId above
                        // is read before the handler releases anything.
                        webRtcHandler.releaseResource();

                    } else {
                        webRtcHandler.releaseDtmfTone();
                        com.elvalio.revechatsdk.webrtc.model.ConversationMessage conversationMessage = messageFactory.createRejectMessage(ChatAgent.INSTANCE.getAgentId(),
                                webRtcHandler.getConversationId());
                        try {
                            MessageSender.INSTANCE.send(conversationMessage);
                        } catch (Exception e) {
                            Log.d("ImageViewFragment", "End Call Error: " + e);
                        }
                        UIManager.INSTANCE.showChattingInterface();

                        webRtcHandler.releaseResource();
                    }
                } catch (Exception e) {
                    Log.d("ImageViewFragment", "End Call Error: " + e);
                }


                return null;
            }
        }.execute();
    }

    /**
     * This can be called from any thread because the update is posted to the UI thread. It needs
     * onCreateView to have set activity first.
     */
    public void showCallStatus(final String status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callStatusView.setVisibility(View.VISIBLE);
                callStatusView.setText(status);
            }
        });

    }

    /**
     * It touches no views. The text is saved through ChatUtils as a chat item stamped with the
     * current time and code 4, using the context captured in onCreateView.
     */
    public void showCallEndedNotice(final String status) {


        ChatFileInfo chatFileInfo = new ChatFileInfo(status, System.currentTimeMillis(), 4);
        ChatUtils.saveChatItem(context, chatFileInfo);
    }
}
