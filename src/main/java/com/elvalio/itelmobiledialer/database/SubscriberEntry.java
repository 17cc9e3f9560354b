package com.elvalio.itelmobiledialer.database;

public final class SubscriberEntry {
	public long lastSeenTime;
	public boolean isVerified;
	public String number, name, countryCode;
	public String accountId;
	public double rate;
	public short type = 0;
	public long startTime = 0;
	public long endTime = 0;
	public boolean isActive = false;
}
