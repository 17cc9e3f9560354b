/*
 * Copies the four connection fields of an ApiConfig into static fields; each apply call overwrites
 * all four, so the last call wins.
 */
package com.elvalio.api.fileApi;

public final class ApiSettings {
    private static String url;
    private static String userName;
    private static String password;
    private static String middleUrl;

    private static String emptyValue = "";

    public static void apply(ApiConfig config) {
        url = config.url;
        userName = config.userName;
        password = config.password;
        middleUrl = config.middleUrl;
    }
}
