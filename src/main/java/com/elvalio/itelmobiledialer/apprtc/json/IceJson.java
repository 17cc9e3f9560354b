/*
 * Converts ICE candidates to and from the JSON objects that signalling carries, using the same
 * keys in both directions. A removal is sent as an array of these objects. Reading fails with
 * JSONException when any of the three fields is missing or has the wrong type. Writing a candidate
 * turns the JSON library's checked exception into an IllegalStateException.
 */
package com.elvalio.itelmobiledialer.apprtc.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * ICE candidates as signalling carries them: {"type": "candidate", "label": m-line index, "id": mid,
 * "candidate": text}; a removal sends a list of them.
 */
public final class IceJson {
    public static JSONObject toJson(IceCandidate candidate) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "candidate");
            json.put("label", candidate.sdpMLineIndex);
            json.put("id", candidate.sdpMid);
            json.put("candidate", candidate.sdp);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static JSONArray toJson(IceCandidate[] candidates) {
        JSONArray array = new JSONArray();
        // The array keeps the candidates in their given order; an empty input gives an empty
        // array.
        for (IceCandidate candidate : candidates) array.put(toJson(candidate));
        return array;
    }

    public static IceCandidate fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // The "type" field is not checked when reading.
        return new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"));
    }

    public static IceCandidate[] arrayFromJson(String text) throws JSONException {
        JSONArray array = new JSONArray(text);
        IceCandidate[] candidates = new IceCandidate[array.length()];
        // Each element is converted back to text and parsed by fromJson, so the same field rules
        // apply to every candidate, and the order is kept.
        for (int i = 0; i < candidates.length; i++) candidates[i] = fromJson(array.getJSONObject(i).toString());
        return candidates;
    }
}
