package com.elvalio.itelmobiledialer.queue;

/**
 * A user and the target a request is about: a number, a group id, or "-1" for all of them.
 */
public final class UsernameTarget {
    public final String username;
    public final String target;

    public UsernameTarget(String username, String target) {
        this.username = username;
        this.target = target;
    }
}
