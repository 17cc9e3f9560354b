package com.elvalio.revechatsdk.state;

/**
 * Whether an agent is available, as the agent status reply says.
 */
public enum AgentState {
    NO, YES
}
