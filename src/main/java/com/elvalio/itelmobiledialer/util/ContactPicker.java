package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a contact picked from the phone book: its name first, then its numbers.
 */
public final class ContactPicker {
    private static final ContactPicker instance = new ContactPicker();

    public static ContactPicker getInstance() {
        return instance;
    }

    /** [name, number, number...]; [] where the contact cannot be read. */
    public List<String> getNumbers(Context context, Uri contactUri) {
        ArrayList<String> result = new ArrayList<>();
        if (contactUri == null) return result;
        try (Cursor contact = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            if (contact == null || !contact.moveToFirst()) return result;
            result.add(contact.getString(1));
            try (Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contact.getString(0)}, null)) {
                while (phones != null && phones.moveToNext()) result.add(phones.getString(0));
            }
        } catch (RuntimeException e) {
            // no permission or no phone book: nothing was picked
            result.clear();
        }
        return result;
    }
}
