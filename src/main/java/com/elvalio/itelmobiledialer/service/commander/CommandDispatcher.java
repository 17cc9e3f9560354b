/*
 * Forwards each command and its string arguments to one process-wide listener. Setting a listener
 * replaces the previous one, and commands dispatched while no listener is set are dropped.
 */
package com.elvalio.itelmobiledialer.service.commander;

import java.util.HashMap;

public final class CommandDispatcher {
    private static CommandListener listener =  null;

    public static void setListener(CommandListener listener) {
        CommandDispatcher.listener = listener;
    }

    public static void clearListener() {
        CommandDispatcher.listener = null;
    }

    public static void dispatch(Command message, HashMap<String, String> args) {
        // Read once into a local so a clear between the check and the call cannot turn it null.
        CommandListener current = CommandDispatcher.listener;
        if(current != null) {
            current.onCommand(message, args);
        }
    }
}
