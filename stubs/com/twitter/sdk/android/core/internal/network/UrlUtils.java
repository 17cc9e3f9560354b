package com.twitter.sdk.android.core.internal.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Stand-in for the Twitter kit (not served): URL encoding of a query value.
 */
public class UrlUtils {
    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
