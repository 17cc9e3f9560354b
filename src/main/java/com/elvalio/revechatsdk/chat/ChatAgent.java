/*
 * Holds, as a single shared enum instance, the agent currently tied to the chat: a state plus an
 * id, a name and a profile picture URL, each read and written through plain getters and setters
 * with no locking.
 */
package com.elvalio.revechatsdk.chat;

import com.elvalio.revechatsdk.state.AgentState;

public enum ChatAgent
{
	INSTANCE;
	
	/**
	 * Starts as NO, and the three strings stay null until they are set.
	 */
	private AgentState agentState = AgentState.NO;
	private String agentId;
	private String agentName;
	private String agentProfilePictureUrl;
	
	public final AgentState getAgentState()
	{
		return this.agentState;
	}
	
	public final void setAgentState(final AgentState agentState)
	{
		this.agentState = agentState;
	}
	
	public final String getAgentId()
	{
		return agentId;
	}
	
	public final void setAgentId(final String agentId)
	{
		this.agentId = agentId;
	}
	
	public final String getAgentName()
	{
		return agentName;
	}
	
	public final void setAgentName(final String agentName)
	{
		this.agentName = agentName;
	}
	
	public final String getAgentProfilePictureUrl()
	{
		return agentProfilePictureUrl;
	}
	
	public final void setAgentProfilePictureUrl(final String agentProfilePictureUrl)
	{
		this.agentProfilePictureUrl = agentProfilePictureUrl;
	}
}
