package com.elvalio.revechatsdk.visitor;

import com.elvalio.revechatsdk.state.LoginState;
import com.elvalio.revechatsdk.state.VisitorState;

/**
 * Identity fields are fixed when the builder builds. Name, email, page and the two states stay
 * mutable and start as IDLE and LOGGED_OUT.
 */
public final class VisitorInfo
{
	public final String visitorId;
	public final String groupId;
	public final String token;
	
	public String displayName;
	public String email;
	public String pageUrl;
	
	public VisitorState visitorState = VisitorState.IDLE;
	public LoginState loginState = LoginState.LOGGED_OUT;
	
	private VisitorInfo(Builder builder)
	{
		this.visitorId = builder.visitorId;
		this.groupId = builder.groupId;
		this.token = builder.token;
		this.pageUrl = null;
	}
	
	public static final class Builder
	{
		public String visitorId;
		public String groupId;
		public String token;
		
		/**
		 * Each call creates a new VisitorInfo from the builder's current id, group and token.
		 */
		public final VisitorInfo build() {
			return new VisitorInfo(this);
		}
		
	}
	
}
