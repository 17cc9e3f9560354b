/*
 * Turns chat events into work for the chat screen by posting numbered messages to
 * ReveChatActivity's static messageHandler. It also stores incoming agent messages, fetching a map
 * image or downloading a thumbnail first when the type needs it. Most show and hide methods share
 * one pattern: log, return if the handler is null, otherwise post a fixed code with
 * Message.obtain. The handler then runs it on its own thread. appendMessageFromAgentToChatArea
 * converts the message with ChatUtils and branches on its messageType. saveAndShow is the shared
 * tail that stores an item and either notifies or posts code 8. isInsideDirectory keeps thumbnail
 * paths taken from message content within the thumbnail folder.
 */
package com.elvalio.revechatsdk.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.elvalio.revechatsdk.AppResources.Strings;
import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.Utility.AppUtils;
import com.elvalio.revechatsdk.Utility.FileUtils;
import com.elvalio.revechatsdk.Utility.SdkConfig;
import com.elvalio.revechatsdk.Utility.VisitorHolder;
import com.elvalio.revechatsdk.chat.ChatAgent;
import com.elvalio.revechatsdk.message.ChatMessage;
import com.elvalio.revechatsdk.transfer.DownloadFileTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public enum UIManager
{
	/**
	 * Single enum constant used as a stateless singleton; callers reach every method through
	 * INSTANCE.
	 */
	INSTANCE;

	public final void showPreChatForm()
	{
		AppLogger.logInfo("UIManager", " displaying pre-chat form");

		// With no handler the event is dropped after logging; nothing is queued for a later
		// screen.
		if(ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			return;
		}

		// Code 1 is also what ChatScreenHelper.startChat posts for an IDLE session, so both paths
		// show the same screen.
		Message.obtain(ReveChatActivity.messageHandler, 1).sendToTarget();  // show prechat form
	}

	public final void showChatInitiateInterface()
	{
		AppLogger.logInfo("UIManager", "displaying chat initiate interface");

		if(ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			return;
		}

		Message.obtain(ReveChatActivity.messageHandler, 2).sendToTarget();  // show chat request sent
	}

	public final void showChattingInterface()
	{
		AppLogger.logInfo("UIManager", "displaying chatting interface");

		if(ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			return;
		}

		Message.obtain(ReveChatActivity.messageHandler, 3).sendToTarget(); // show chat interface
	}


	public final void chatRequestAccepted()
	{
		AppLogger.logInfo("UIManager", "displaying chatting interface");

		if(ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			return;
		}

		// Code 14 differs from showChattingInterface's code 3, so the screen can treat acceptance
		// separately from plain redisplay.
		Message.obtain(ReveChatActivity.messageHandler, 14).sendToTarget(); // chat request accepted
	}

	public final void showFeedBackForm()
	{
		AppLogger.logInfo("UIManager", "displaying feedback form");

		if(ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			// When no screen can show the form, the socket is closed instead, if it is connected.
			ChatScreenHelper.closeChat();
			return;
		}

		Message.obtain(ReveChatActivity.messageHandler, 4).sendToTarget();  // show feedback form
	}

	public final void showQueueInterface(int queueNo)
	{
		AppLogger.logInfo("UIManager", "displaying queue interface with queue no : " + queueNo);

		if(ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			return;
		}

		// queueNo is only logged; code 5 carries no payload, the same code startChat posts for
		// BUSY.
		Message.obtain(ReveChatActivity.messageHandler, 5).sendToTarget(); // show queue interface
	}

	public final void showChatRequestDeclinedInterface()
	{
		System.out.println("<UI> displaying chat request declined interface <UI>");

		if(ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			return;
		}

		Message.obtain(ReveChatActivity.messageHandler, 6).sendToTarget(); // show chat request declined
	}

	public final void appendMessageFromVisitorToChatArea(final ChatMessage message)
	{
		// Reads VisitorHolder.visitor, so a visitor must be set before visitor messages arrive.
		AppLogger.logInfo("UIManager", VisitorHolder.visitor.visitorId + " : " + message.body + " <UI>");

		if(ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			return;
		}

		// Unlike the state codes, code 7 carries the ChatMessage itself as the message object.
		Message.obtain(ReveChatActivity.messageHandler, 7, message).sendToTarget();
	}

	public final void appendMessageFromAgentToChatArea(final Context context, final ChatMessage message)
	{
		AppLogger.logInfo("UIManager", ChatAgent.INSTANCE.getAgentName() + " : " + message.body + " <UI>");

		final ChatFileInfo chatFileInfo = ChatUtils.toChatItemWithType(message);

		// Set before any branch, so the chat list is asked to scroll even when an item is later
		// dropped.
		ChatFragment.shouldScrollToBottom = true;

		AppLogger.logDebug("UIManager", "chat message is " + chatFileInfo.messageType);

		// 6: location message
		if (chatFileInfo.messageType == 6)
		{
            // The map image is written to storage, so it is fetched only with write permission.
            // Without it the location item is stored and shown straight away.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
                String lat = null, lon = null;

                try
				{
                    // The location body is JSON holding "lat" and "lon" as strings; they are
                    // parsed to doubles below for the request and the file name.
                    JSONObject json = new JSONObject(chatFileInfo.message);
                    lat = json.getString("lat");
                    lon = json.getString("lon");
                }
                catch (Exception e)
				{
                    AppLogger.logError("UIManager", Log.getStackTraceString(e));
                }

                final double latitude = Double.parseDouble(lat);
                final double longitude = Double.parseDouble(lon);
                AppLogger.logDebug("UIManager", "Location: latitude  " + lat + ",  longitude " + lon);

                try
				{
                    // doInBackground downloads on a worker thread. onPostExecute runs on the main
                    // thread and calls saveAndShow whatever the download did, since fetchMap
                    // always returns null and the bitmap argument is unused.
                    @SuppressLint("StaticFieldLeak")
                    AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>()
					{
                        @Override
                        protected Bitmap doInBackground(Void... voids)
						{
                            return fetchMap();
                        }

                        private Bitmap fetchMap()
						{
                            HttpClient httpClient = new DefaultHttpClient();
                            // Requests a 600x300 static map at zoom 9, centred on the point with a
                            // marker at the same coordinates.
                            HttpGet httpGet = new HttpGet("https://maps.googleapis.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&zoom=9&size=600x300&markers=color:red%7Csize:mid%7Clabel:H%7C" + latitude + "," + longitude + "&sensor=false");

                            InputStream is = null;
                            OutputStream os = null;
                            try
							{
                                HttpResponse response = httpClient.execute(httpGet);
                                is = response.getEntity().getContent();

                                String directory = AppUtils.getStorageDirectory(context);
                                // mkdir's result is ignored; it returns false when the folder
                                // already exists, and the write below still proceeds.
                                File dir = new File(directory + "/" + context.getString(Strings.revechatsdk_location_folder));
                                dir.mkdir();

                                // Latitude 23.5 and longitude 90.25 give "Loc_23.5_90.25.jpg", so
                                // a repeated location overwrites the same file.
                                String fName = "Loc_" + latitude + "_" + longitude + ".jpg";
                                File file = new File(directory + "/" + context.getString(Strings.revechatsdk_location_folder) + "/" + fName);
                                AppLogger.logDebug("UIManager", "Image file being saved at : " + file);
                                os = new FileOutputStream(file);
                                byte[] buffer = new byte[1024];
                                int length;
                                // Copies in 1024-byte chunks until read returns -1 at the end of
                                // the response.
                                while ((length = is.read(buffer)) > 0)
								{
                                    os.write(buffer, 0, length);
                                }
                            }
							catch (Exception e)
							{
                                AppLogger.logError("UIManager", Log.getStackTraceString(e));
                            }
                            finally
                            {
                                // Each stream closes in its own try, so a failure closing the
                                // input still lets the output close.
                                try { if (is != null) is.close(); } catch (IOException e) { AppLogger.logError("UIManager", Log.getStackTraceString(e)); }
                                try { if (os != null) os.close(); } catch (IOException e) { AppLogger.logError("UIManager", Log.getStackTraceString(e)); }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap)
                        {
                            saveAndShow(context, chatFileInfo, context.getString(Strings.revechatsdk_location_received));
                        }
                    };

                    task.execute();
                }
                catch (Exception e)
                {
                    AppLogger.logError("UIManager", Log.getStackTraceString(e));
                }
            }
            else
            {
                saveAndShow(context, chatFileInfo, context.getString(Strings.revechatsdk_location_received));
            }
        }
        // 7: media whose thumbnail still has to be downloaded
        else if (chatFileInfo.messageType == 7)
		{
            AppLogger.logDebug("UIManager", "download");

            String thumbName = null;
            try
			{
                JSONObject json = new JSONObject(chatFileInfo.message);
                // Type 7 bodies are JSON naming the thumbnail file under "thumb"; if parsing
                // fails, thumbName stays null.
                thumbName = json.getString("thumb");
            }
			catch (Exception e)
			{
                AppLogger.logWarning("UIManager", e);
            }

            String absolutePath = FileUtils.getThumbDirectory(context) + "/" + thumbName;
            // The same name builds both the download address, SdkConfig.thumbsUrl plus the name,
            // and the local path in the thumbnail folder.
            final String sourceUrl = SdkConfig.thumbsUrl + thumbName;
            final String destPath = absolutePath;

            // Names that resolve outside the thumbnail folder stop here with no download; for
            // example "../x.jpg" leaves the folder once made canonical.
            if (!isInsideDirectory(String.valueOf(FileUtils.getThumbDirectory(context)), destPath))
			{
                AppLogger.logDebug("UIManager", "invalid thumb name: " + thumbName);
                return;
            }

            AppLogger.logDebug("UIManager", "sourceUrl:" + sourceUrl);
            AppLogger.logDebug("UIManager", "destPath:" + destPath);

            ((Activity) context).runOnUiThread(new Runnable()
			{
                @Override
                public void run()
				{
					DownloadFileTask.execute(context, sourceUrl, destPath, new DownloadFileTask.Callback()
					{
						@Override
						public void onResult(boolean isServerError)
						{
							// On success the item is stored and a notification appears only in the
							// background. No code 8 is posted here, so an open screen is not told
							// directly.
							if(!isServerError)
							{
								AppLogger.logDebug("UIManager", "Download Success");
								ChatUtils.saveChatItem(context,chatFileInfo);
								if(!ReveChatActivity.inForeground)
								{
									String notificationMessage = context.getString(Strings.revechatsdk_images_receive);
									ChatUtils.showNotification(context, chatFileInfo.peerName, notificationMessage, ChatUtils.NOTIFICATION_ID);
								}
							}
							else
							{
								AppLogger.logDebug("UIManager", "Server Error");
							}
						}
					});
				}
			});
            // Ends the type 7 path before the generic handling below.
            return;
        }
		// 8: document message
		else if(chatFileInfo.messageType == 8)
		{
			// Type 8 is stored and notified like the others, but never posted to the handler.
			ChatUtils.saveChatItem(context, chatFileInfo);

			if (!ReveChatActivity.inForeground)
			{
				String notificationMessage = context.getString(Strings.revechatsdk_doc_received);
				ChatUtils.showNotification(context, chatFileInfo.peerName, notificationMessage, ChatUtils.NOTIFICATION_ID);
			}

		}
		else
		{
			// Any other type uses its own message text as the notification text.
			saveAndShow(context, chatFileInfo, chatFileInfo.message);
		}
	}

	/**
	 * Stores the item, then notifies with the given text while the chat is in the background, or
	 * has the open chat show it.
	 */
	private static void saveAndShow(Context context, ChatFileInfo chatFileInfo, String notificationMessage)
	{
		// The item is saved first, so it is stored even when neither a notification nor a screen
		// update follows.
		ChatUtils.saveChatItem(context, chatFileInfo);

		if (!ReveChatActivity.inForeground)
		{
			ChatUtils.showNotification(context, chatFileInfo.peerName, notificationMessage, ChatUtils.NOTIFICATION_ID);
		}
		else if (ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
		}
		else
		{
			// Code 8 carries the ChatFileInfo object for the open chat to display.
			Message.obtain(ReveChatActivity.messageHandler, 8, chatFileInfo).sendToTarget();
		}
	}

	public final void showOfflineInterface()
	{
		AppLogger.logInfo("UIManager", "displaying offline interface <UI>");

		if(ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			return;
		}

		Message.obtain(ReveChatActivity.messageHandler, 9).sendToTarget(); // show not available interface
	}

	public final void showAgentTypingNotification()
	{
		AppLogger.logInfo("UIManager", "showing agent's typing notification <UI>");

		if(ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			return;
		}

		// Codes 10 and 11 form a pair that starts and stops the agent typing indicator.
		Message.obtain(ReveChatActivity.messageHandler, 10).sendToTarget(); // show typing animation at agent's side
	}

	public final void hideAgentTypingNotification()
	{
		AppLogger.logInfo("UIManager", "hiding agent's typing notification <UI>");

		if(ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			return;
		}

		Message.obtain(ReveChatActivity.messageHandler, 11).sendToTarget(); // hide typing animation at agent's side
	}

	public final void showChatTransferredMessage(String agentName)
	{
		AppLogger.logInfo("UIManager", "Chat has been transferred to new Agent " + agentName);

		if(ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			return;
		}

		// agentName is only logged; code 12 carries no payload.
		Message.obtain(ReveChatActivity.messageHandler, 12).sendToTarget(); // chat has been transferred to new Agent
	}

	public final void showVoiceCallWindow()
	{
		AppLogger.logInfo("UIManager", " displaying pre-chat form");

		if(ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			return;
		}

		// Call windows use their own codes: 18 voice, 19 video, 16 incoming.
		Message.obtain(ReveChatActivity.messageHandler, 18).sendToTarget();  //show voice call window
	}

	public final void showVideoCallWindow()
	{
		AppLogger.logInfo("UIManager", " displaying pre-chat form");

		if(ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			return;
		}

		Message.obtain(ReveChatActivity.messageHandler, 19).sendToTarget();  //show video call window
	}


	public final void showIncomingCallWindow()
	{
		AppLogger.logInfo("UIManager", " displaying pre-chat form");

		if(ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			return;
		}

		Message.obtain(ReveChatActivity.messageHandler, 16).sendToTarget();  //show incoming call window
	}

	private static boolean isInsideDirectory(String directory, String path)
	{
		try
		{
			// Canonical paths resolve ".." and symbolic links before the prefix comparison.
			String base = new File(directory).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Adding the separator makes "/a/thumbs2/x" fail against "/a/thumbs", and the folder
			// itself never counts as inside it.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved is treated as outside, so the download is skipped.
			return false;
		}
	}

    public final void socketClosed()
	{
        AppLogger.logInfo("UIManager", "Socket Closed");

        if (ReveChatActivity.messageHandler == null)
		{
            AppLogger.logDebug("UIManager", "uiHandler null");
            return;
        }

        // Codes 13 and 15 tell the screen that the socket closed or opened.
        Message.obtain(ReveChatActivity.messageHandler, 13).sendToTarget(); // socket closed
    }

	public final void socketOpen()
	{
		AppLogger.logInfo("UIManager", "Socket Open");

		if (ReveChatActivity.messageHandler == null)
		{
			AppLogger.logDebug("UIManager", "uiHandler null");
			return;
		}

		Message.obtain(ReveChatActivity.messageHandler, 15).sendToTarget(); // socket open
	}
}
