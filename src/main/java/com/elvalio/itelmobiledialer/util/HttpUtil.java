package com.elvalio.itelmobiledialer.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Form bodies for the HTTP API's requests.
 */
public final class HttpUtil {

    /** A fresh connection for each request: a kept-alive one may be stale after a network change. */
    public static void init() {
        System.setProperty("http.keepAlive", "false");
    }

    /** "k1=v1&k2=v2", URL-encoded as UTF-8; logged under tag. */
    public static String buildQuery(Map<String, String> params, String tag) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        Log.d(tag, "query: " + query);
        return query.toString();
    }

    public static String encodeParams(Map<String, String> params, String tag) {
        return buildQuery(params, tag);
    }
}
