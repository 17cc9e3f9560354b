package com.elvalio.revechatsdk.model;

/**
 * The visitor's contact card sent to the agent.
 */
public final class VCardData {
    public String name;
    public String email;
    public String phone;
}
