/*
 * Single shared holder of the client account's id, its package id and whether voice and video are
 * enabled, exposed through getters and setters.
 */
package com.elvalio.revechatsdk.client;

public enum ClientInfo
{
	INSTANCE;

	/**
	 * These fields are package-private, so code in this package can read or write them directly;
	 * they default to null, 0 and false.
	 */
	String accountId;
	int packageId;
	boolean isVoiceEnabled;
	boolean isVideoEnabled;

	public final boolean isVoiceEnabled()
	{
		return isVoiceEnabled;
	}

	public final void setVoiceEnabled(boolean isVoiceEnabled)
	{
		this.isVoiceEnabled = isVoiceEnabled;
	}

	public final boolean isVideoEnabled()
	{
		return isVideoEnabled;
	}

	public final void setVideoEnabled(boolean isVideoEnabled)
	{
		this.isVideoEnabled = isVideoEnabled;
	}

	public final String getAccountId()
	{
		return accountId;
	}

	public final void setAccountId(final String accountId)
	{
		this.accountId = accountId;
	}

	public final int getPackageId()
	{
		return packageId;
	}

	public final void setPackageId(final int packageId)
	{
		this.packageId = packageId;
	}
}
