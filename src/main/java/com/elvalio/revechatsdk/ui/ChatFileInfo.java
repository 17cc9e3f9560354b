package com.elvalio.revechatsdk.ui;

/**
 * One row of the chat table: message (text or file path), time and message type are fixed; the
 * peer's name and id are set later.
 */
public final class ChatFileInfo {
	final String message;
	final long timestamp;
	final int messageType;
	String peerName;
	String peerId;

	public ChatFileInfo(String message, long timestamp, int messageType) {
		this.message = message;
		this.timestamp = timestamp;
		this.messageType = messageType;
	}
}
