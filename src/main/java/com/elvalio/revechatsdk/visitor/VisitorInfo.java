package com.elvalio.revechatsdk.visitor;

import com.elvalio.revechatsdk.state.LoginState;
import com.elvalio.revechatsdk.state.VisitorState;

/**
 * Identity fields are fixed when the builder builds. Name, email, the session ids and the two
 * states stay mutable and start as IDLE and LOGGED_OUT.
 */
public final class VisitorInfo
{
	public final String visitorId;
	public final String groupId;
	public final String token;
	
	public String name;
	public String email;
	public String phone;
	/** The visitor id kept in SessionPreferences. */
	public String id;
	/** The visitor's address on the socket, given by the login reply. */
	public String from;
	public String tabId;
	public String vsid;
	
	public VisitorState visitorState = VisitorState.IDLE;
	public LoginState loginState = LoginState.LOGGED_OUT;
	
	private VisitorInfo(Builder builder)
	{
		this.visitorId = builder.visitorId;
		this.groupId = builder.groupId;
		this.token = builder.token;
		this.name = builder.name;
		this.email = builder.email;
		this.phone = builder.phone;
	}
	
	public static final class Builder
	{
		public String visitorId;
		public String groupId;
		public String token;
		public String name;
		public String email;
		public String phone;
		
		/**
		 * Each call creates a new VisitorInfo from the builder's current fields.
		 */
		public final VisitorInfo build() {
			return new VisitorInfo(this);
		}
		
	}
	
}
