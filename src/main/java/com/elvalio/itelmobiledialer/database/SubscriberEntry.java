/*
 * Plain public-field holder for one call record; every numeric and boolean field starts at zero or
 * false.
 */
package com.elvalio.itelmobiledialer.database;

public final class SubscriberEntry {
	public long date;
	public boolean isVideoCall;
	public String number, nativeCallId, recordingPath;
	public String groupId;
	public double rate;
	public short type = 0;
	public long duration = 0;
	public long callType = 0;
	public boolean isActive = false;
}
