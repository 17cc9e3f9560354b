/*
 * Rebuilds the contact table from the system contacts whenever phone data changes, and once at
 * creation when the user is logged in and the table yields no rows. Change notifications are
 * debounced on the main looper: each one cancels the pending load and schedules loadRunnable one
 * second later, so a burst of changes leads to one load a second after the last. loadContacts
 * starts ContactLoaderTask, or reschedules itself while the static isLoading flag is set. The task
 * rebuilds in the background, then notifies URI listeners and broadcasts CONTACT_LOADED.
 */
package com.elvalio.itelmobiledialer.service.contactmanager;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import com.elvalio.itelmobiledialer.braodcast.SignalBroadcaster;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.xdatabase.ContactDatabase;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier;

public class ContactManagerServiceContact extends Service {
    /**
     * Kept as one instance so that removeCallbacks can cancel a load posted earlier.
     */
    Runnable loadRunnable=(()-> this.loadContacts());
    private Handler handler;
    private volatile boolean destroyed =false;
    private static volatile boolean isLoading =false;

    private final ContentObserver contactObserver=new ContentObserver(null) {
        @Override
        public final void onChange(boolean selfChange) {

            super.onChange(selfChange);
            Log.d("ContactManagerService", "XContact contactsContentObserver onChange()");
            handler.removeCallbacks(loadRunnable);
            handler.postDelayed(loadRunnable,1000);
        }

        @Override
        public final boolean deliverSelfNotifications() {
            return true;
        }
    };

    public void onCreate() {
        super.onCreate();
        // Main-looper handler, so loadContacts and its flag check run on the main thread even
        // though the observer has no handler.
        handler=new Handler(Looper.getMainLooper());
        this.getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, this.contactObserver);
        if (AppPrefs.isLoggedIn()) {
            // The empty filter acts as a probe. A load is scheduled only when the query returns
            // null or no rows.
            Cursor cursor= ContactDatabase.ContactQuery.queryContactsByText("");
            if(cursor==null||!cursor.moveToFirst()) {
                handler.removeCallbacks(loadRunnable);
                handler.postDelayed(loadRunnable,1000);
            }
            if(cursor!=null) cursor.close();
        }
    }

    public void onDestroy() {
        Log.d("ContactManagerService", "XContact onDestroy()");
        this.getContentResolver().unregisterContentObserver(this.contactObserver);
        this.destroyed =true;
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    private void loadContacts() {
        // While a rebuild runs, the call is retried every second until the flag clears.
        if(!isLoading)
        {
            Log.e("ContactManagerService ","XContact loadContact()");
             new ContactLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else{
            Log.e("ContactManagerService ","XContact delayedLoadContact()");
            handler.removeCallbacks(loadRunnable);
            handler.postDelayed(loadRunnable,1000);
        }
    }

    static final class ContactLoaderTask extends AsyncTask {

        /**
         * Runs on the main thread after the background run, so the broadcast follows the rebuild
         * whether it succeeded or failed.
         */
        protected final void onPostExecute(Object o) {
            super.onPostExecute((Void)o);
            XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
            SignalBroadcaster.broadcast(SignalBroadcaster.SignalType.CONTACT_LOADED);
        }

        protected final void onPreExecute() {
            Log.e("ContactManagerService ", "XContact Loader Task started");
        }

        protected final Object doInBackground(Object[] objects) {
            isLoading =true;
            try {
                ContactDatabase.ContactTableBuilder.rebuildContactsTable();
                // Listeners are told as soon as the table is rebuilt, before onPostExecute
                // notifies CONTACT again.
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.SUBSCRIBER);
            } catch (Exception lE) {
                // Failures are printed and swallowed, so the flag below is still reset.
                lE.printStackTrace();
            }
            isLoading =false;
            return null;
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed. The start intent is not
        // read.
        return START_STICKY;
    }
}
