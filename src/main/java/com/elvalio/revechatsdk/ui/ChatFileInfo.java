package com.elvalio.revechatsdk.ui;

/**
 * One chat file: name, time and type are fixed; paths are set later.
 */
public final class ChatFileInfo {
	final String fileName;
	final long timestamp;
	final int fileType;
	String thumbPath;
	String filePath;

	public ChatFileInfo(String fileName, long timestamp, int fileType) {
		this.fileName = fileName;
		this.timestamp = timestamp;
		this.fileType = fileType;
	}
}
