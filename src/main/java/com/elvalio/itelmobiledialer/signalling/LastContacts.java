package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.ObjectInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's contacts (number to name) whose presence SIPProvider subscribes to. It is saved in
 * LAST_CONTACT.txt; loading merges the saved list with the phone book and wakes the subscriber
 * waiting on lock.
 */
public final class LastContacts {
    public static final Object lock = new Object();
    public static ConcurrentHashMap<String, String> lastContacts = new ConcurrentHashMap<>();

    private LastContacts() {
    }

    /** Reads the saved list and the phone book's numbers (digits only) into lastContacts. */
    public static ConcurrentHashMap<String, String> load(Context context) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput("LAST_CONTACT.txt"))) {
            lastContacts.putAll((Map<String, String>) in.readObject());
        } catch (Exception e) {
            Log.i("SubscribeThread", "no saved contacts: " + e);
        }
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0) == null ? "" : cursor.getString(0).replaceAll("\\D", "");
                String name = cursor.getString(1);
                if (!number.isEmpty()) lastContacts.put(number, name == null ? "" : name);
            }
        } catch (Exception e) {
            // without the contacts permission only the saved list is known
            Log.w("SubscribeThread", "cannot read the contacts: " + e);
        }
        return lastContacts;
    }

    /** Forgets the saved list and builds it again from the phone book, then wakes the subscriber. */
    public static void reset(Context context) {
        context.deleteFile("LAST_CONTACT.txt");
        lastContacts.clear();
        load(context);
        synchronized (lock) {
            lock.notify();
        }
    }
}
