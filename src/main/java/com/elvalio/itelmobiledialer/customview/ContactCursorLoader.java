package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loads a list cursor off the main thread and reloads it when the data under its uri changes.
 * Each screen fills one query hook (loadCursor, queryCursor or loadContacts), returns it from
 * loadInBackground and registers the cursor under its uri. The raw type lets screens return
 * either Object or Cursor from loadInBackground.
 */
@SuppressWarnings("rawtypes")
public abstract class ContactCursorLoader extends AsyncTaskLoader {
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public ContactCursorLoader(Context context) {
        super(context);
    }

    public Cursor loadCursor() {
        return queryCursor();
    }

    public Cursor queryCursor() {
        return loadContacts();
    }

    public Cursor loadContacts() {
        return null;
    }

    /**
     * A change notified on uri, or on the cursor's own data, loads the list again.
     */
    public void registerObserver(Cursor cursor, Uri uri) {
        cursor.registerContentObserver(observer);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }

    public void registerNotificationUri(Cursor cursor, Uri uri) {
        registerObserver(cursor, uri);
    }

    public void setNotificationUri(Cursor cursor, Uri uri) {
        registerObserver(cursor, uri);
    }

    public void registerContentObserver(Cursor cursor, Uri uri) {
        registerObserver(cursor, uri);
    }

    public void registerCursorObserver(Cursor cursor, Uri uri) {
        registerObserver(cursor, uri);
    }

    public void applyUri(Cursor cursor, Uri uri) {
        registerObserver(cursor, uri);
    }

    public void attachCursor(Cursor cursor, Uri uri) {
        registerObserver(cursor, uri);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void deliverResult(Object data) {
        Cursor old = cursor;
        cursor = (Cursor) data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The list has moved to the new cursor, so the old one can go.
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        if (data != null && !((Cursor) data).isClosed()) {
            ((Cursor) data).close();
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
