/*
 * Converts WebRTC session descriptions to and from the signalling JSON object; toJson writes the
 * type's canonical form, which fromJson maps back, so the two round-trip.
 */
package com.elvalio.itelmobiledialer.apprtc.json;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * A session description as signalling carries it: {"type": "offer"|"answer", "sdp": text}.
 */
public final class SdpJson {
    public static JSONObject toJson(SessionDescription sdp) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", sdp.type.canonicalForm());
            json.put("sdp", sdp.description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Throws JSONException when the text is not a JSON object or lacks the "type" or "sdp" key.
     */
    public static SessionDescription fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        return new SessionDescription(SessionDescription.Type.fromCanonicalForm(json.getString("type")), json.getString("sdp"));
    }
}
