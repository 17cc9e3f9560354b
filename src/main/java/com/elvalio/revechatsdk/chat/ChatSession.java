/*
 * Single shared holder of the chat's state, its agent and the visitor's queue number, with plain
 * getters and setters.
 */
package com.elvalio.revechatsdk.chat;

import com.elvalio.revechatsdk.state.ChatState;

public enum ChatSession
{
	INSTANCE;
	
	private ChatState chatState = ChatState.IDLE;
	/**
	 * Defaults to the one ChatAgent instance, so the agent is reachable even if setChatAgent is
	 * never called.
	 */
	private ChatAgent chatAgent = ChatAgent.INSTANCE;
	private int queueNo;
	
	public final ChatState getChatState()
	{
		return chatState;
	}
	
	public final void setChatState(final ChatState chatState)
	{
		this.chatState = chatState;
	}
	
	public final ChatAgent getChatAgent()
	{
		return chatAgent;
	}
	
	public final void setChatAgent(final ChatAgent chatAgent)
	{
		this.chatAgent = chatAgent;
	}
	
	public final int getQueueNo()
	{
		return queueNo;
	}
	
	public final void setQueueNo(final int queueNo)
	{
		this.queueNo = queueNo;
	}
}
