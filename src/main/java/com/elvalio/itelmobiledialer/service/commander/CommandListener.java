/*
 * Receives every command CommandDispatcher dispatches, with its arguments map.
 */
package com.elvalio.itelmobiledialer.service.commander;

import java.util.HashMap;

public interface CommandListener {
   void onCommand(Command message, HashMap<String, String> parameters);
}
