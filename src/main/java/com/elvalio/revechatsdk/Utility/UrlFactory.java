package com.elvalio.revechatsdk.Utility;

import java.util.Date;

public final class UrlFactory {
    /**
     * This flag also gates all AppLogger output.
     */
    public static boolean enabled = true;

    /**
     * Appends the current epoch milliseconds to the socket base setting, so each call yields a
     * different URL.
     */
    public static String generateUrl() {
        Date timeStamp = new Date();
        String generatedUrl = SdkConfig.socketUrl + (timeStamp.getTime());
        AppLogger.logDebug("Constant", "generatedUrl- " + generatedUrl);
        return generatedUrl;
    }
}
