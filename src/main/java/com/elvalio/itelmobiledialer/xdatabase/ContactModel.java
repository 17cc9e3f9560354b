/*
 * Plain field holder for one contact row built during the contacts table rebuild.
 */
package com.elvalio.itelmobiledialer.xdatabase;

public final class ContactModel {
    String number;
    String processedNumber;
    String displayName;
    String lookupKey;
    String contactId;
    int starred;
    String photoUri;
}
