package com.elvalio.revechatsdk.message.factory;

import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.Utility.VisitorHolder;
import com.elvalio.revechatsdk.model.FileInfo;
import com.elvalio.revechatsdk.model.VCardData;
import com.elvalio.revechatsdk.chat.ChatAgent;
import com.elvalio.revechatsdk.client.ClientInfo;
import com.elvalio.revechatsdk.message.ChatMessage;
import com.elvalio.revechatsdk.message.FeedbackMessage;
import com.elvalio.revechatsdk.message.StanzaPacket;
import com.elvalio.revechatsdk.message.BaseMessage;
import com.elvalio.revechatsdk.message.LoginMessage;
import com.elvalio.revechatsdk.message.OfflineMessageRequest;
import com.elvalio.revechatsdk.message.PingMessage;
import com.elvalio.revechatsdk.message.ChatSessionRequest;
import com.elvalio.revechatsdk.message.TypingMessage;
import com.elvalio.revechatsdk.message.VCardMessage;
import com.elvalio.revechatsdk.webrtc.model.ConversationMessage;
import com.elvalio.revechatsdk.webrtc.model.ConversationStanza;
import com.elvalio.revechatsdk.webrtc.model.IceCandidate2;
import com.elvalio.revechatsdk.webrtc.model.SessionDescription2;

/**
 * Stateless builders for outgoing packets. Every builder reads VisitorHolder.visitor, so it must
 * be non-null before any call, or a NullPointerException is thrown. Agent and account ids are read
 * at build time, not cached.
 */
public enum MessageFactory {

	INSTANCE;

	public static final String OS = "Android";
	public static final String HOST = "Mobile App";
	public static final String URL = "vendor.example";
	public static final String REFERRAL = "direct";

	/**
	 * Fills in the common header fields of a message
	 *
	 * @param baseMessage A message object
	 */
	public void createHeader(BaseMessage baseMessage) {
		// Call this first in each builder: it overwrites userType, account and from, so values set
		// earlier in those fields would be lost. It leaves type and to for the caller.
		baseMessage.userType = 1;
		baseMessage.account = ClientInfo.INSTANCE.getAccountId();
		baseMessage.from = VisitorHolder.visitor.from;
	}

	/**
	 * Creates a login message for the visitor
	 *
	 * @return An instance of a LoginMessage
	 */
	public LoginMessage createLoginMessage() {
		LoginMessage loginMessage = new LoginMessage();
		createHeader(loginMessage);
		loginMessage.type = 16;
		loginMessage.tabId = VisitorHolder.visitor.tabId;
		loginMessage.vsid = VisitorHolder.visitor.vsid;
		loginMessage.name = VisitorHolder.visitor.name;
		loginMessage.hostname = HOST;
		loginMessage.os = OS;
		loginMessage.userAgent = OS;
		loginMessage.url = URL;
		loginMessage.referral = REFERRAL;
		// Comes from VisitorHolder.visitorId, not from the visitor object the other fields use.
		loginMessage.deviceId = VisitorHolder.visitorId;
		return loginMessage;
	}

	/**
	 * Creates a request packet for chat session
	 *
	 * @param sessionId The chat session id
	 * @return An instance of StanzaPacket
	 */
	public StanzaPacket createChatSessionRequestPacket(String sessionId) {
		// The session request carries the full header and its own type; the outer StanzaPacket
		// only gets a type, so its account, from and to stay null and userType stays 0.
		ChatSessionRequest chatMessage = new ChatSessionRequest();
		StanzaPacket stanzaPacket = new StanzaPacket();
		createHeader(chatMessage);
		chatMessage.type = 21;
		chatMessage.chatType = 1;
		chatMessage.chatSession = sessionId;
		chatMessage.tabId = VisitorHolder.visitor.tabId;
		chatMessage.name = VisitorHolder.visitor.name;
		// The agent id is captured now; a packet built before the agent changes keeps the old id.
		chatMessage.to = ChatAgent.INSTANCE.getAgentId();

		stanzaPacket.type = 22;
		stanzaPacket.stanza = chatMessage;
		return stanzaPacket;

	}

	/**
	 * Creates a message packet to send message and files
	 *
	 * @param body The message body
	 * @param type The message type
	 * @return An instance of a ChatMessage
	 */
	public ChatMessage createMessagePacket(Object body, int type) {
		ChatMessage chatMessage = new ChatMessage();
		createHeader(chatMessage);
		chatMessage.to = ChatAgent.INSTANCE.getAgentId();
		// refer and to both hold the same agent id.
		chatMessage.refer = ChatAgent.INSTANCE.getAgentId();
		chatMessage.body = body;
		// ftype and ttype are fixed for every message built here; only type varies with the
		// caller.
		chatMessage.ftype = 1;
		chatMessage.ttype = 0;
		chatMessage.type = type;

		return chatMessage;
	}

	/**
	 * Creates an offline message packet
	 *
	 * @param offlineMessage Details of the offline message being sent
	 * @return An instance of a OfflineMessageRequest
	 */
	public OfflineMessageRequest createOfflineMessageRequest(FileInfo offlineMessage) {
		// offlineMessage must be non-null; its null fields are copied through as null. The form
		// fills path with the email, url with the visitor token, thumb with the subject and type
		// with the body.
		OfflineMessageRequest message = new OfflineMessageRequest();
		createHeader(message);
		message.type = 101;
		message.vsid = VisitorHolder.visitor.vsid;
		message.name = offlineMessage.name;
		message.email = offlineMessage.path;
		message.phone = offlineMessage.url;
		message.sub = offlineMessage.thumb;
		message.body = offlineMessage.type;

		return message;
	}

	/**
	 * Creates a ping packet to send to server
	 *
	 * @return An instance of PingMessage
	 */
	public PingMessage createPingMessage() {
		PingMessage pingMessage = new PingMessage();
		createHeader(pingMessage);
		// The ping is addressed to the visitor's own id, the same value createHeader put in from.
		pingMessage.to = VisitorHolder.visitor.from;
        AppLogger.logDebug("ContentValues", "To:" + pingMessage.to);
		pingMessage.type = 100;
		pingMessage.tabId = VisitorHolder.visitor.tabId;
		// ack is always true for pings built here.
		pingMessage.ack = true;

		return pingMessage;
	}

	/**
	 * Creates a VCARD message packet
	 *
	 * @return An instance of VCardMessage
	 */
	public VCardMessage createVCARDMessage(final VCardData fileInfo) {
		// fileInfo must be non-null; only its email, name and phone are used.
		VCardMessage message = new VCardMessage();
		createHeader(message);
		message.email = fileInfo.email;
		message.name = fileInfo.name;
		message.phone = fileInfo.phone;
		message.referral = REFERRAL;
		message.type = 19;
		message.subType = 54;
		message.vsid = VisitorHolder.visitor.vsid;
		return message;
	}

	/**
	 * Creates a typing message packet
	 *
	 * @param status The typing status
	 * @return An instance of a TypingMessage
	 */
	public TypingMessage createTypingMessage(String status) {
		TypingMessage message = new TypingMessage();
		createHeader(message);
		message.to = ChatAgent.INSTANCE.getAgentId();
		message.type = 118;
		message.tabId = VisitorHolder.visitor.tabId;
		message.status = status;
		return message;
	}

	/**
	 * Creates a feedback submission message packet
	 *
	 * @param method The feedback method
	 * @param value The feedback value
	 * @return An instance of a FeedbackMessage
	 */
	public FeedbackMessage createFeedbackSubmitRequestMessage(String method, String value) {
		FeedbackMessage message = new FeedbackMessage();
		createHeader(message);
		message.to = ChatAgent.INSTANCE.getAgentId();
		message.type = 102;
		message.method = method;
		message.value = value;
		return message;
	}

	/**
	 * Creates an invite request packet
	 *
	 * @param agentId The agent to invite
	 * @param sdp The SDP
	 * @param callType The type of call to initiate
	 * @return An instance of a ConversationMessage
	 */
	public ConversationMessage createInviteRequest(
		String agentId,
		String sdp,
		String callType) {

		// Unlike the other call builders, no conversation id is passed in; the invite always sends
		// the literal "none".
		ConversationMessage conversationMessage = new ConversationMessage();
		ConversationStanza stanza = new ConversationStanza();
		SessionDescription2 session = new SessionDescription2();
		// The invite carries an offer and createAnswerRequest an answer; both wrap the SDP with
		// stanza type "sdp".
		session.type = "offer";
		session.sdp = sdp;
		stanza.from = VisitorHolder.visitor.from;
		stanza.to = agentId;
		stanza.callType = callType;
		stanza.header = "invite";
		stanza.conversationId = "none";
		stanza.type = "sdp";
		stanza.content = session;
		// The stanza repeats from, to and account; the outer envelope only gets from and to, not
		// account.
		stanza.account = ClientInfo.INSTANCE.getAccountId();
		conversationMessage.from = VisitorHolder.visitor.from;
		conversationMessage.to = agentId;
		conversationMessage.stanza = stanza;

		return conversationMessage;

	}

	/**
	 * Creates an ICE candidate packet
	 *
	 * @param to Agent id to send the candidate object to
	 * @param conversationId The conversation id of the ongoing chat
	 * @param candidate The ice candidate for the ongoing chat
	 * @return an instance of ConversationMessage
	 */
	public ConversationMessage createCandidateRequest(
		String to,
		String conversationId,
		IceCandidate2 candidate) {
			ConversationMessage conversationMessage = new ConversationMessage();
			ConversationStanza stanza = new ConversationStanza();
			// Candidate stanzas set neither type nor callType; the candidate object travels in its
			// own field instead of content.
			stanza.header = "candidate";
			stanza.conversationId = conversationId;
			stanza.candidate = candidate;
			stanza.from = VisitorHolder.visitor.from;
			stanza.to = to;
			stanza.account = ClientInfo.INSTANCE.getAccountId();
			conversationMessage.to = to;
			conversationMessage.from = VisitorHolder.visitor.from;

			conversationMessage.stanza = stanza;

			return conversationMessage;
	}

	/**
	 * Creates a bye message that ends the conversation
	 *
	 * @param agentId The agent of the chat session
	 * @param conversation The id of the conversation to end
	 * @return An instance of ConversationMessage
	 */
	public ConversationMessage createByeMessage(String agentId, String conversation) {
		ConversationMessage conversationMessage = new ConversationMessage();
		ConversationStanza stanza = new ConversationStanza();
		// Bye sets no type; createRejectMessage differs only by header "cancel" and type "reject".
		stanza.header = "bye";
		stanza.conversationId = conversation;
		stanza.from = VisitorHolder.visitor.from;
		stanza.to = agentId;
		stanza.account = ClientInfo.INSTANCE.getAccountId();
		conversationMessage.to = agentId;
		conversationMessage.from = VisitorHolder.visitor.from;
		conversationMessage.stanza = stanza;
		return conversationMessage;
	}

	/**
	 * Creates a cancel message that rejects a call request
	 *
	 * @param agentId The agent the request was originally sent to be served by
	 * @param conversation The conversation id
	 * @return An instance of ConversationMessage
	 */
	public ConversationMessage createRejectMessage(String agentId, String conversation) {
			ConversationMessage conversationMessage = new ConversationMessage();
			ConversationStanza stanza = new ConversationStanza();
			stanza.header = "cancel";
			stanza.conversationId = conversation;
			stanza.from = VisitorHolder.visitor.from;
			stanza.to = agentId;
			stanza.account = ClientInfo.INSTANCE.getAccountId();
			stanza.type = "reject";
			conversationMessage.to = agentId;
			conversationMessage.from = VisitorHolder.visitor.from;
			conversationMessage.stanza = stanza;
			return conversationMessage;
	}

	/**
	 * Creates a busy response for a call request
	 *
	 * @param agentId The agent to receive the message
	 * @param conversation The conversation id
	 * @return An instance of ConversationMessage
	 */
	public ConversationMessage createBusyMessage(String agentId, String conversation) {
		ConversationMessage conversationMessage = new ConversationMessage();
		ConversationStanza stanza = new ConversationStanza();
		// The header is the literal "486 busy"; no call type or SDP is included.
		stanza.header = "486 busy";
		stanza.conversationId = conversation;
		stanza.from = VisitorHolder.visitor.from;
		stanza.to = agentId;
		stanza.account = ClientInfo.INSTANCE.getAccountId();
		conversationMessage.to = agentId;
		conversationMessage.from = VisitorHolder.visitor.from;
		conversationMessage.stanza = stanza;
		return conversationMessage;
	}

	/**
	 * Creates a ringing message for a call request
	 *
	 * @param agentId The agent the request was originally sent to be served by
	 * @param conversation The conversation id
	 * @param callType The type of call
	 * @return An instance of ConversationMessage
	 */
	public ConversationMessage createRingingMessage(String agentId, String conversation,
		String callType) {

		ConversationMessage conversationMessage = new ConversationMessage();
		ConversationStanza stanza = new ConversationStanza();
		// Ringing echoes callType back with the header "180 ringing" and no SDP.
		stanza.header = "180 ringing";
		stanza.conversationId = conversation;
		stanza.from = VisitorHolder.visitor.from;
		stanza.to = agentId;
		stanza.account = ClientInfo.INSTANCE.getAccountId();
		stanza.callType = callType;
		conversationMessage.to = agentId;
		conversationMessage.from = VisitorHolder.visitor.from;
		conversationMessage.stanza = stanza;
		return conversationMessage;
	}

	/***
	 *  Creates an answer that holds the sdp session of the call
	 *
	 * @param agentId The agent to receive the request
	 * @param conversation The conversation id
	 * @param sdp The SDP of the chat session
	 * @param callType The type of call to be established
	 * @return An instance of ConversationMessage
	 */
	public ConversationMessage createAnswerRequest(String agentId, String conversation, String sdp,
		String callType) {

		ConversationMessage conversationMessage = new ConversationMessage();
		ConversationStanza stanza = new ConversationStanza();
		SessionDescription2 session = new SessionDescription2();
		session.type = "answer";
		session.sdp = sdp;
		stanza.from = VisitorHolder.visitor.from;
		stanza.to = agentId;
		stanza.callType = callType;
		// The answer uses header "200 ok" and the caller's conversation id, unlike the invite's
		// "none".
		stanza.header = "200 ok";
		stanza.conversationId = conversation;
		stanza.type = "sdp";
		stanza.content = session;
		stanza.account = ClientInfo.INSTANCE.getAccountId();
		conversationMessage.from = VisitorHolder.visitor.from;
		conversationMessage.to = agentId;
		conversationMessage.stanza = stanza;
		return conversationMessage;
	}

	/**
	 * Creates a flow started message addressed to the server
	 *
	 * @param conversationId The conversation id
	 * @return An instance of ConversationMessage
	 */
	public ConversationMessage createFlowStartedMessage(String conversationId) {
		ConversationMessage conversationMessage = new ConversationMessage();
		ConversationStanza stanza = new ConversationStanza();
		stanza.header = "flow_started";
		stanza.conversationId = conversationId;
		stanza.from = VisitorHolder.visitor.from;
		// The stanza goes to the literal "server", while the envelope is addressed to the
		// visitor's own id.
		stanza.to = "server";
		stanza.account = ClientInfo.INSTANCE.getAccountId();
		conversationMessage.from = VisitorHolder.visitor.from;
		conversationMessage.to = VisitorHolder.visitor.from;
		conversationMessage.stanza = stanza;

		return conversationMessage;
	}
}
