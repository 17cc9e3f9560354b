/*
 * Shows or hides the agent typing indicator from a typing message's status string. Only exactly
 * "true" or "false" has an effect; other values are ignored.
 */
package com.elvalio.revechatsdk.message.processor;

import com.elvalio.revechatsdk.message.TypingMessage;
import com.elvalio.revechatsdk.ui.UIManager;

public enum  TypingNotificationProcessor {

    INSTANCE;

    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public final void processTypingNotification(TypingMessage msg) {

        switch(msg.status) {

            case TRUE:
                UIManager.INSTANCE.showAgentTypingNotification();
                break;
            case FALSE:
                UIManager.INSTANCE.hideAgentTypingNotification();
                break;

        }

    }

}
