/*
 * Listens for a profile picture download for one phone number and image hash. Completion and error
 * both remove the pending entry keyed by number plus hash from the service. Completion also tells
 * ProfileManager the image changed. It then writes the hash into that number's subscriber row on
 * the service's executor and notifies the subscriber and contacts observers.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elvalio.api.fileApi.FileApiError;
import com.elvalio.api.fileApi.listener.TransferListener;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.util.ConfigUtil;

public final class DialerService$14 implements TransferListener {

    final DialerService service;
    final String number;
    final String imageHash;

    public DialerService$14(DialerService service, String number, String imageHash) {
        this.service = service;
        this.number = number;
        this.imageHash = imageHash;
    }

    @Override
    public final void onComplete() {
        Log.d("DialerService", " Profile pic download finished for  : " + this.number);
        // The key is plain concatenation, so number "5551234" with hash "ab12" removes
        // "5551234ab12".
        this.service.pendingProfilePicDownloads.remove(this.number + this.imageHash);
        (new ProfileManager(this.service)).notifyImageUpdated(this.number);

        try {
            // If execute throws, the row update is skipped and only logged, while the pending
            // entry is already cleared.
            this.service.executor.execute(() ->
                    updateSubscriberImage(number, imageHash));
        } catch (Exception e) {
            Log.d("DialerService", " executor.execute(() : " + e);
        }
    }

    /**
     * Only updates existing rows: if no subscriber row has this number, zero rows change and
     * nothing is inserted. Observers are notified whatever the row count. Any exception is printed
     * and swallowed.
     */
    private void updateSubscriberImage(String number, String imageHash){
                    DataHelper dataHelperInstance = DataHelper.getInstance(this.service.getApplicationContext());
                    SQLiteDatabase db = null;
                    try {

                        db = dataHelperInstance.dbHelper.getWritableDatabase();

                        String where = "number = ?";
                        String[] whereArgs = {number};
                        ContentValues values = new ContentValues();
                        values.put("number", number);

                        // The contact id and lookup key are refreshed from fresh lookups on every
                        // image change, not only the hash.
                        values.put("_id", ConfigUtil.getContactId(dataHelperInstance.context, number));
                        values.put("lookup_key", ConfigUtil.getLookupKey(dataHelperInstance.context, number));
                        values.put("subscriberimagehash", imageHash);
                        int rowAffected;
                        rowAffected = db.update("subscriber", values, where, whereArgs);
                        Log.i("DataHelper", "updateSubscriber: ");
                        dataHelperInstance.context.getContentResolver().notifyChange(DataHelper.subscriberUri, null);
                        dataHelperInstance.context.getContentResolver().notifyChange(DataHelper.contactsUri, null);

                        Log.i("Jdoe", "subsciber updated " + number + " rows affected " + rowAffected);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
    }

    @Override
    public final void onError(FileApiError error) {
        Log.e("DialerService", " Profile pic download failed for  : " + this.number, error);
        // On failure, the database and ProfileManager are left untouched.
        this.service.pendingProfilePicDownloads.remove(this.number + this.imageHash);
    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public final void onProgress(int progress) {
    }
}
