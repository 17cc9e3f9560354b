package com.elvalio.revechatsdk.message.util;

import com.google.gson.Gson;

/**
 * Maps incoming socket JSON onto the message classes.
 */
public enum MessageFormatter {
    INSTANCE;

    private final Gson gson = new Gson();

    public final <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
