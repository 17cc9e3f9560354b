/*
 * Plain holder of a caller id, a number and a group flag; the flag is private and can only be read
 * through toString.
 */
package com.elvalio.itelmobiledialer.ims.retry;

public final class MessageInfo
{
	public String callerId;
	public String number;
	private boolean isGroup;

	public MessageInfo()
	{
		
	}
	public MessageInfo(String callerid, String number, boolean isGroup)
	{
		callerId = callerid;
		this.number = number;
		this.isGroup = isGroup;
	}

	@Override
	public final String toString()
	{
		return "callerid " + callerId + " number:" +number+ " isGroup" +isGroup;
	}
}
