package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.InputStream;

/**
 * What the phone book knows of a number: the contact's id, lookup key, name and photo.
 */
public final class ConfigUtil {

    /** The column of the phone book's contact for number, or null (none, or no permission). */
    private static String lookup(Context context, String number, String column) {
        if (TextUtils.isEmpty(number)) return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            // a SecurityException without READ_CONTACTS; no phone book at all elsewhere
            return null;
        }
    }

    public static String getContactName(Context context, String number) {
        return lookup(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
    }

    public static String getNameFromNumber(Context context, String number) {
        return getContactName(context, number);
    }

    /** The contact's name, else the number as people read it. */
    public static String getDisplayName(Context context, String number) {
        String name = getContactName(context, number);
        return TextUtils.isEmpty(name) ? NetworkUtil.getFormattedNumber(number) : name;
    }

    public static boolean hasContact(Context context, String number) {
        return getContactIdByNumber(context, number) != -1;
    }

    public static boolean isContactNumber(Context context, String number) {
        return hasContact(context, number);
    }

    /** The contact's id, or -1. */
    public static long getContactIdByNumber(Context context, String number) {
        String id = lookup(context, number, ContactsContract.PhoneLookup._ID);
        return id == null ? -1 : Long.parseLong(id);
    }

    public static long getContactId(Context context, String number) {
        return getContactIdByNumber(context, number);
    }

    /** The contact's lookup key, or "" (the subscriber table takes no null). */
    public static String getLookupKey(Context context, String number) {
        String key = lookup(context, number, ContactsContract.PhoneLookup.LOOKUP_KEY);
        return key == null ? "" : key;
    }

    public static Bitmap getContactPhoto(Context context, String number) {
        long id = getContactIdByNumber(context, number);
        if (id == -1) return null;
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    // With no picture of the user's own, the phone book's photo stands in.
    public static Bitmap getDefaultPicture(Context context, String number) {
        return getContactPhoto(context, number);
    }
}
