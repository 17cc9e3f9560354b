/*
 * Gathers the content URIs from DataHelper under one name for this package; XUriChangeNotifier
 * maps its types to these fields.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.net.Uri;

import com.elvalio.itelmobiledialer.database.DataHelper;

public final class Uris {

    public static final Uri logUri = DataHelper.logUri;

    public static final Uri smsLogUri = DataHelper.smsLogUri;

    public static final Uri subscriberUri = DataHelper.subscriberUri;

    public static final Uri messagesUri = DataHelper.MESSAGES_URI;

    public static final Uri topupLogUri = DataHelper.topupLogUri;

    public static final Uri mobileMoneyLogUri = DataHelper.mobileMoneyLogUri;

    public static final Uri contactsUri = DataHelper.contactsUri;

    public static final Uri groupsUri = DataHelper.groupsUri;

    public static final Uri burnMessageInfoUri = DataHelper.burnMessageInfoUri;

    public static final Uri blockUri = DataHelper.BLOCK_URI;
}
