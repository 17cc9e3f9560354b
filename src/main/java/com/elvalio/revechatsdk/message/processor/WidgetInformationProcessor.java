/*
 * Copies the voice and video switches from widget attributes into ClientInfo; a null message
 * changes nothing.
 */
package com.elvalio.revechatsdk.message.processor;

import com.elvalio.revechatsdk.client.ClientInfo;
import com.elvalio.revechatsdk.message.WidgetAttributeMessage;

import org.json.JSONException;

public enum WidgetInformationProcessor {
    INSTANCE;

    WidgetInformationProcessor() {}

    public final void processResponse(WidgetAttributeMessage msg) throws JSONException {

        if (msg != null) {
            boolean isVoiceEnabled;
            boolean isVideoEnabled;

            // Only the exact string "on" enables a feature, so "off" and "ON" both store false.
            isVoiceEnabled = msg.isVoiceEnabled.equals("on");
            isVideoEnabled = msg.isVideoEnabled.equals("on");

            ClientInfo.INSTANCE.setVoiceEnabled(isVoiceEnabled);
            ClientInfo.INSTANCE.setVideoEnabled(isVideoEnabled);
        }
    }

}
