package com.elvalio.revechatsdk.Utility;

import java.util.Date;

public final class UrlFactory {
    /**
     * This flag also gates all AppLogger output.
     */
    public static boolean enabled = true;

    /**
     * Appends the current epoch milliseconds to a fixed socket base, so each call yields a
     * different URL.
     */
    public static String generateUrl() {
        Date timeStamp = new Date();
        String generatedUrl = "wss://ws02.support-desk.example/s/W/ws/" + (timeStamp.getTime());
        AppLogger.logDebug("Constant", "generatedUrl- " + generatedUrl);
        return generatedUrl;
    }
}
