/*
 * Shows the incoming-call screen for a call already held in WebRTCHandler. The caller name comes
 * from ChatAgent, the call-type text and accept icon come from the handler's call type, and the
 * default ringtone plays on a background task. Accepting stops the ringtone, opens the voice or
 * video window through UIManager and saves a call-started line to chat history. Declining stops
 * the ringtone, sends a reject message, resets the handler and returns to the chat.
 */
package com.elvalio.revechatsdk.ui;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elvalio.revechatsdk.AppResources.Ids;
import com.elvalio.revechatsdk.AppResources.Layouts;
import com.elvalio.revechatsdk.AppResources.Strings;
import com.elvalio.revechatsdk.AppResources.Drawables;
import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.chat.ChatAgent;
import com.elvalio.revechatsdk.message.factory.MessageFactory;
import com.elvalio.revechatsdk.message.sender.MessageSender;
import com.elvalio.revechatsdk.webrtc.WebRTCHandler;
import com.elvalio.revechatsdk.webrtc.model.ConversationMessage;

public final class IncomingCallFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Both are set to the same activity in onCreateView; showStatusMessage relies on them, so it
	 * must not run before the view exists.
	 */
	private FragmentActivity activity;
	private Context context;
	WebRTCHandler webRTCHandler = WebRTCHandler.INSTANCE;
	TextView callTypeText;
	TextView callerNameText;
	ImageView endButton;
	ImageView acceptButton;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(Layouts.revechatsdk_fragment_call_receiver, container, false);

		// These flags let the screen turn the display on, stay on and show above the lock screen.
		// They are added again on each view creation.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		String chatAgent = ChatAgent.INSTANCE.getAgentName();

		endButton = (ImageView) rootView.findViewById(Ids.img_call_end);
		acceptButton = (ImageView) rootView.findViewById(Ids.img_call_accept);
		callerNameText = (TextView) rootView.findViewById(Ids.text_caller_name);
		callTypeText = (TextView) rootView.findViewById(Ids.text_call_type);

		activity = getActivity();
		context = getActivity();

		callerNameText.setText(chatAgent);

		// Matching ignores case. Any type other than voice or video leaves the layout's text and
		// icon and starts no ringtone.
		if (webRTCHandler.getCallType().equalsIgnoreCase("voice"))
		{
			callTypeText.setText("Incoming Voice Call");
			acceptButton.setImageResource(Drawables.revechatsdk_btn_accept_voice_call_normal);
		}
		else if (webRTCHandler.getCallType().equalsIgnoreCase("video"))
		{
			callTypeText.setText("Incoming Video Call");
			acceptButton.setImageResource(Drawables.revechatsdk_btn_accept_video_call_normal);
		}

		if (webRTCHandler.getCallType().equalsIgnoreCase("voice") || webRTCHandler.getCallType().equalsIgnoreCase("video"))
		{
			// The ringtone lookup and play run off the main thread. The Ringtone is stored on the
			// shared handler so that declineCall and the accept button can stop it from their own
			// tasks.
			new AsyncTask<Void,Void,Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					webRTCHandler.ringtone  = RingtoneManager.getRingtone(getActivity(), notification);
					if (webRTCHandler.ringtone != null)
					{
						webRTCHandler.ringtone.play();
					}
					return null;
				}
			}.execute();
		}

		endButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				declineCall();
			}
		});

		acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The stop is not awaited, so the call window can appear before the ringtone has
				// stopped.
				new AsyncTask<Void,Void,Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						if (webRTCHandler.ringtone != null && webRTCHandler.ringtone.isPlaying())
						{
							webRTCHandler.ringtone.stop();
						}
						return null;
					}
				}.execute();

				// For a type that is neither video nor voice, accepting only stops the ringtone.
				if (webRTCHandler.getCallType().equalsIgnoreCase("video"))
				{
					UIManager.INSTANCE.showVideoCallWindow();
					String callMessage = getString(Strings.revechatsdk_video_call_started);
					showStatusMessage(callMessage);
				}
				else if (webRTCHandler.getCallType().equalsIgnoreCase("voice"))
				{
					UIManager.INSTANCE.showVoiceCallWindow();
					String callMessage = getString(Strings.revechatsdk_voice_call_started);
					showStatusMessage(callMessage);
				}
			}
		});

		AppLogger.logInfo("ImageViewFragment", "call receiver fragment<>");
		return rootView;
	}

	@Override
	public void onClick(View v)
	{
	}

	@Override
	public void onDestroyView()
	{
		// An accepted video call's screen, already shown here, keeps the flags for the call and
		// clears them when it ends.
		if (getActivity() != null && !(((ReveChatActivity) getActivity()).getCurrentFragment() instanceof VideoCallFragment))
		{
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		super.onDestroyView();
	}

	public void declineCall()
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... voids)
			{
				if (webRTCHandler.ringtone != null && webRTCHandler.ringtone.isPlaying())
				{
					webRTCHandler.ringtone.stop();
				}
				// The reject message is built before reset runs, so it takes the caller and
				// conversation id still on the handler; MessageSender drops it when no socket
				// exists.
				ConversationMessage rejectMessage = MessageFactory.INSTANCE.createRejectMessage(webRTCHandler.getCaller(), webRTCHandler.getConversationId());
				MessageSender.INSTANCE.send(rejectMessage);
				webRTCHandler.reset();

				return null;
			}
		}.execute();
		// The chat screen is shown at once, without waiting for the reject to be sent.
		UIManager.INSTANCE.showChattingInterface();
	}

	public void showStatusMessage(final String callMessage)
	{
		// runOnUiThread runs the save immediately when already on the UI thread, as from the
		// accept click, and queues it otherwise.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ChatFileInfo chatInfo = new ChatFileInfo(callMessage,System.currentTimeMillis(),4);
				ChatUtils.saveChatItem(context,chatInfo);
			}
		});
	}
}
