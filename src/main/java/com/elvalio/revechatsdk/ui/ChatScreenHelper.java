/*
 * Prepares the shared visitor record and then either opens the web socket or, when a connection
 * already exists, steers the chat screen by the current chat session state. startChat fills in the
 * visitor id, tab id and visitor-session id from stored preferences. The first time, it generates
 * random UUIDs and saves them, so later calls and later launches reuse them. With a disconnected
 * socket it only starts a connection, and only when the network is available. Otherwise it posts a
 * screen code to ReveChatActivity's message handler and may send a login message. closeChat and
 * resetChat end the chat at the socket level and locally.
 */
package com.elvalio.revechatsdk.ui;

import android.content.Context;
import android.os.Message;

import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.Utility.AppUtils;
import com.elvalio.revechatsdk.Utility.UrlFactory;
import com.elvalio.revechatsdk.Utility.VisitorHolder;
import com.elvalio.revechatsdk.chat.ChatSession;
import com.elvalio.revechatsdk.connection.ConnectionManager;
import com.elvalio.revechatsdk.connection.ConnectionState;
import com.elvalio.revechatsdk.connection.WebSocketEventHandler;
import com.elvalio.revechatsdk.message.LoginMessage;
import com.elvalio.revechatsdk.message.factory.MessageFactory;
import com.elvalio.revechatsdk.message.sender.MessageSender;
import com.elvalio.revechatsdk.state.ChatState;
import com.elvalio.revechatsdk.storage.SessionPreferences;
import com.elvalio.revechatsdk.visitor.VisitorInfo;

import java.util.UUID;

public final class ChatScreenHelper
{

	public static void startChat(Context context)
	{
		// Nothing happens until a visitor has been placed in VisitorHolder, so the host must set
		// it before calling startChat.
		VisitorInfo visitorInfo = VisitorHolder.visitor;
		if (visitorInfo == null)
		{
			AppLogger.logDebug("ChatApi", "visitor null");
			return;
		}

		/* override visitor info at early stage */
		String customVisitorId = SessionPreferences.getVisitorId(context);
		// A stored visitor id always replaces whatever id the visitor record already carried.
		if(customVisitorId != null) visitorInfo.id = customVisitorId;

		// An existing tab id is kept; otherwise the stored one is reused, and only when none is
		// stored is a new UUID made and saved.
		if (visitorInfo.tabId == null)
		{
			String tabId = SessionPreferences.getTabId(context);
			if(tabId ==null)
			{
				tabId = UUID.randomUUID().toString();
				SessionPreferences.setTabId(context,tabId);
			}

			AppLogger.logInfo("ChatApi", "tabId:" + tabId);

			visitorInfo.tabId = tabId;
		}

		// Same three-step rule as the tab id: keep, else reuse from preferences, else create and
		// persist a random UUID.
		if (visitorInfo.vsid == null)
		{
			String visitorSessionId = SessionPreferences.getVisitorSessionId(context);
			if(visitorSessionId ==null)
			{
				visitorSessionId = UUID.randomUUID().toString();
				SessionPreferences.setVisitorSessionId(context,visitorSessionId);
			}

			AppLogger.logInfo("ChatApi", "visitorSessionId:" + visitorSessionId);


			visitorInfo.vsid = visitorSessionId;
		}

		ConnectionManager connectionManager = ConnectionManager.INSTANCE;

		// Only the DISCONNECTED state opens a new socket; every other state falls to the
		// session-state routing below.
		if (connectionManager.getCurrentWebSocketConnectionState() == ConnectionState.DISCONNECTED)
		{
			AppLogger.logDebug("ChatApi", "startWebSocketConnection");

			// Without a network the call only logs; nothing here retries later.
			if(AppUtils.isNetworkAvailable(context))
			{
				connectionManager.startWebSocketConnection(UrlFactory.generateUrl(), true, new WebSocketEventHandler(context));
			}
			else
			{
				AppLogger.logDebug("ChatApi", "No internet");
			}
		}
		else
		{
			ChatSession chatSession = ChatSession.INSTANCE;

			// With no known chat state or no screen to post to, a fresh login request is the only
			// thing done.
			if(chatSession.getChatState() == null || ReveChatActivity.messageHandler == null)
			{
				LoginMessage chatRequestMessage = MessageFactory.INSTANCE.createLoginMessage();
				MessageSender.INSTANCE.send(chatRequestMessage);
				return;  //if chat state or ui handler is null, send new login request
			}

			// IDLE posts code 1, the code showPreChatForm uses, and also sends a login. INITIATE,
			// CHATTING and BUSY only post codes 2, 3 and 5 to redisplay the matching screen. Any
			// other state sends a login.
			switch(chatSession.getChatState())
			{
				case IDLE :
				{
					Message.obtain(ReveChatActivity.messageHandler, 1).sendToTarget();
					LoginMessage chatRequestMessage = MessageFactory.INSTANCE.createLoginMessage();
					MessageSender.INSTANCE.send(chatRequestMessage);
					break;
				}
				case INITIATE :
				{
					Message.obtain(ReveChatActivity.messageHandler, 2).sendToTarget();
					break;
				}
				case CHATTING :
				{
					Message.obtain(ReveChatActivity.messageHandler, 3).sendToTarget();
					break;
				}

				case BUSY :
				{
					Message.obtain(ReveChatActivity.messageHandler, 5).sendToTarget();
					break;
				}

				default :
				{
					LoginMessage chatRequestMessage = MessageFactory.INSTANCE.createLoginMessage();
					MessageSender.INSTANCE.send(chatRequestMessage);
					break;
				}
			}
		}
	}

	public static void closeChat()
	{
		// The socket is closed only when CONNECTED; in any other state this just logs.
		if (ConnectionManager.INSTANCE.getCurrentWebSocketConnectionState() == ConnectionState.CONNECTED)
		{
			AppLogger.logDebug("ChatApi", "closing chat");
			ConnectionManager.INSTANCE.closeWebSocketConnection();
		}
		else
		{
			AppLogger.logDebug("ChatApi", "socket is not connected");
		}
	}

	/**
	 * Ends the chat locally. The socket stays open, so the next chat screen finds the session IDLE
	 * and asks for a new chat (startChat).
	 */
	public static void resetChat()
	{
		ChatSession.INSTANCE.setChatState(ChatState.IDLE);
	}
	
}
