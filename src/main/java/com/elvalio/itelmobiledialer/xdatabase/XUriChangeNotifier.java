/*
 * Maps each UriType to a content URI and calls ContentResolver.notifyChange so observers of that
 * URI can refresh. init fills the map and copies DialerDatabase's resolver, so it must run after
 * that field is set. notifyChange logs and returns for a type with no URI.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.HashMap;

/**
 * Helper class to notify uri changes when needed. Proper uri will be used inside this class.
 */
public final class XUriChangeNotifier {

    private static HashMap<UriType, Uri> uriByType = new HashMap<>(UriType.values().length);

    private static ContentResolver contentResolver;

    private static XLogger logger;

    public enum UriType {
        SUBSCRIBER,
        MESSAGE,
        GROUP_MESSAGE,
        TOP_UP_LOG,
        CONTACT,
        BLOCK,
        MESSAGE_STATUS;
    }

    static void init() {
        contentResolver = DialerDatabase.contentResolver;

        uriByType.put(UriType.SUBSCRIBER, Uris.subscriberUri);
        uriByType.put(UriType.MESSAGE, Uris.messagesUri);
        uriByType.put(UriType.TOP_UP_LOG, Uris.topupLogUri);
        uriByType.put(UriType.CONTACT, Uris.contactsUri);
        uriByType.put(UriType.BLOCK, Uris.blockUri);

        // Group message changes notify the same URI as single messages.
        uriByType.put(UriType.GROUP_MESSAGE, Uris.messagesUri);

        logger = new XLogger("XDatabaseLog XUriChangeNotifier",
                XLogger.LogLevel.INFO);
    }

    /**
     * @param uriType to notify change
     */
    public static void notifyChange(UriType uriType) {
        Uri uri = uriByType.get(uriType);
        // MESSAGE_STATUS has no entry and so always ends here, as does any type used before init.
        if (uri == null) {
            logger.log("Trying to notify a null uri!");
            return;
        }
        // A null observer means no registered observer is left out of the notification.
        contentResolver.notifyChange(uri, null);
    }
}
