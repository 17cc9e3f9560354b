/*
 * Holds the widget's video and voice enablement flags as strings, not booleans; toString prints
 * them under their JSON key names rather than the Java field names.
 */
package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

public final class WidgetAttributeMessage {

	@SerializedName("is_video_enabled")
	public String isVideoEnabled;

	@SerializedName("is_voice_enabled")
	public String isVoiceEnabled;

	@Override
	public String toString() {
		return "WidgetAttributeMessage{" +
				"is_video_enabled='" + isVideoEnabled + '\'' +
				", is_voice_enabled='" + isVoiceEnabled + '\'' +
				'}';
	}
}
