package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

/**
 * Opens the phone book's editor for a new contact with this number (or e-mail) filled in.
 */
public final class ContactUtil {

    public static void addToContacts(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String email = NetworkUtil.toEmail(number);
        if (NetworkUtil.isEmail(email)) intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        else intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        context.startActivity(intent);
    }
}
