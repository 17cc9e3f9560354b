/*
 * Keeps in-memory lookup tables in CommonData filled from four stores: subscriber lookup keys by
 * number; contact names, photo URIs and lookup keys by processed number; blocked numbers; and
 * group names and image paths. onCreate registers a content observer per store, opens the stores
 * through DataHelper and, when the user is logged in, posts one load of each kind to the
 * main-thread handler. Later store changes reach the same load methods through the observers.
 * Subscriber, contact and group loads run as AsyncTasks on the shared thread pool, while blocked
 * numbers load on the calling thread. Static loading flags let a change that arrives during a load
 * skip starting another.
 */
package com.elvalio.itelmobiledialer.service.data;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.elvalio.itelmobiledialer.braodcast.SignalBroadcaster;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.data.CommonData;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.xdatabase.BlockContacts;
import com.elvalio.itelmobiledialer.xdatabase.ContactDatabase;
import com.elvalio.itelmobiledialer.xdatabase.GroupDatabase;
import com.elvalio.itelmobiledialer.xdatabase.SubscriberDatabase;
import com.elvalio.itelmobiledialer.xdatabase.Uris;

public class CommonDataLoaderService extends Service {

	private TagLogger log = new TagLogger("CommonDataLoaderServiceLog");
	/**
	 * Start time of the last subscriber load; zero means none has run yet, so the first call never
	 * waits out the 3-second gap.
	 */
	long lastLoadTime = 0;
	/**
	 * Each loading flag is true while a load of its kind runs; the observers and load methods read
	 * it to skip starting another.
	 */
	private static boolean subscriberLoading;
	/**
	 * Volatile because it is written from a pool thread and from the synchronized loadContactInfo,
	 * and read from observer threads.
	 */
	private static volatile boolean contactLoading;
	private static boolean blockedLoading;
	private static boolean groupLoading;
	/**
	 * Created in onCreate, which runs on the main thread, so the posted loads run on the main
	 * looper.
	 */
	static Handler handler;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound and is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		handler = new Handler();
		
		// Each observer is built with a null Handler, so onChange runs on whichever thread sends
		// the notification; true also reports changes to URIs below the registered one.
		getContentResolver().registerContentObserver(
				DataHelper.subscriberUri, true, subscriberObserver);
		getContentResolver().registerContentObserver(
				Uris.contactsUri, true, contactObserver);
		getContentResolver().registerContentObserver(
				DataHelper.BLOCK_URI, true, blockedObserver);
		getContentResolver().registerContentObserver(
				DataHelper.groupsUri, true, groupObserver);

		try {
			// The stores open with the first DataHelper; after a restart (a new theme) this
			// service is the first to read them.
			DataHelper.getInstance(this);
			// Loads are posted rather than called, so onCreate returns first; they then run on the
			// main thread in posting order, and only the blocked load does its query there.
			if (AppPrefs.isLoggedIn()) {
				log.debug("loadAll");
				handler.post(this::runSubscriberLoad);
				handler.post(this::runContactLoad);
				handler.post(this::runBlockedLoad);
				handler.post(this::runGroupLoad);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void runSubscriberLoad() {
		loadSubscriberInfo();
	}

	private void runContactLoad() {
		loadContactInfo();
	}

	private void runBlockedLoad() {
		// The flag is set around the synchronous load so that blockedObserver skips a load while
		// this one runs.
		blockedLoading = true;
		loadBlockedContacts();
		blockedLoading = false;
	}

	private void runGroupLoad() {
		loadGroupInfo();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ToastUtil.showDebug("onStartCommand");
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and its loads again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregisters all four observers registered in onCreate, so no callbacks reach this
		// instance after it is destroyed.
		getContentResolver().unregisterContentObserver(subscriberObserver);
		getContentResolver().unregisterContentObserver(contactObserver);
		getContentResolver().unregisterContentObserver(blockedObserver);
		getContentResolver().unregisterContentObserver(groupObserver);
		super.onDestroy();
	}

	private final ContentObserver subscriberObserver = new ContentObserver(null) {
		@Override
		public final void onChange(boolean selfUpdate) {
			try {
				super.onChange(selfUpdate);
				// Skips while a lookup-key task runs; loadSubscriberInfo adds its own time limit
				// on top.
				if (!subscriberLoading) {
					loadSubscriberInfo();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public final boolean deliverSelfNotifications() {
			return true;
		}
	};

	/**
	 * Static, so it can be called without a service instance; it goes through the synchronized
	 * loadContactInfo, which drops the call while a contact load runs.
	 */
	static void onContactsChanged()
	{
		loadContactInfo();
	}
	private final ContentObserver contactObserver = new ContentObserver(null) {
		@Override
		public final void onChange(boolean selfUpdate) {
			try {
				super.onChange(selfUpdate);
				Log.d("jdoe","CommonDataLoaderService contactContentObserver onChange()"+contactLoading);
				// No flag check here, because loadContactInfo does the check under its lock.
				onContactsChanged();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public final boolean deliverSelfNotifications() {
			return true;
		}
	};
	private final ContentObserver blockedObserver = new ContentObserver(null) {
		@Override
		public final void onChange(boolean selfUpdate) {
			try {
				super.onChange(selfUpdate);
				if (!blockedLoading) {
					loadBlockedContacts();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public final boolean deliverSelfNotifications() {
			return true;
		}
	};

	private final ContentObserver groupObserver = new ContentObserver(null) {
		@Override
		public final void onChange(boolean selfUpdate) {
			try {
				super.onChange(selfUpdate);
				if (!groupLoading) {
					loadGroupInfo();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public final boolean deliverSelfNotifications() {
			return true;
		}
	};

	static final class LookupKeyLoader extends AsyncTask<Void, Void, Void> {
		@Override
		protected final Void doInBackground(Void... params) {
			// Runs on a pool thread, and the flag stays true for the whole query.
			subscriberLoading = true;
			Cursor cursor = null;
			try {
				cursor = SubscriberDatabase.SubscriberQuery
						.getSubscriberCursor();

				// A null or empty cursor leaves the map as it was; rows only add or replace
				// entries.
				if (cursor != null && cursor.moveToFirst()) {
					do {
						final String lookupKey = cursor.getString(cursor
								.getColumnIndex("lookup_key"));
						final String number = cursor.getString(cursor
								.getColumnIndex("number"));

						// A repeated number overwrites the earlier row, so the last row wins.
						CommonData.lookupKeysByNumber.put(number, lookupKey);

					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Reached even after a failed query, because the catch block swallows the exception.
			subscriberLoading = false;
			return null;
		}
	}

	private void loadSubscriberInfo() {
		// A call within 3000 ms of the last start is dropped. For example, after a start at
		// t=10000, a call at t=12500 gives 2500 < 3000 and only logs, while one at t=13000 gives
		// 3000 and loads.
		if (lastLoadTime == 0 || (System.currentTimeMillis() - lastLoadTime) >= 3000) {
			if (!subscriberLoading) {
				try {
					// The time is recorded when the task starts, not when it finishes.
					lastLoadTime = System.currentTimeMillis();
					log.debug("loadSubscriberInfo");
					new LookupKeyLoader().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);

				} catch (Exception e) {
					log.error(e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		} else {
			log.debug("loadSubscriberInfo returning");
		}

	}

	static final class ContactInfoLoader extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected final Void doInBackground(Void... params) {
			contactLoading = true;
			Cursor cursor = null;
			try {
				cursor = ContactDatabase.ContactQuery
						.queryContactsByText("");
				// The maps are cleared after the query returns but before rows are read, so
				// readers can see them empty or partly filled until the loop ends, and a null
				// cursor leaves them empty.
				CommonData.photoUrisByProcessedNumber.clear();
				CommonData.lookupKeysByProcessedNumber.clear();
				CommonData.ContactNameCache.clear();
				//begin debug purpose
				Log.d("CommonData","doInBackground: common data loading"+(cursor != null ? String.valueOf(cursor.getCount()) : "null"));
				//end debug purpose
				if (cursor != null && cursor.moveToFirst()) {
					do {
						final String number = cursor.getString(cursor
								.getColumnIndex("processed_number"));
						final String name = cursor.getString(cursor
								.getColumnIndex("name"));
						final String lookupKey = cursor.getString(cursor
								.getColumnIndex("lookup_key"));
						final String photoUri = cursor.getString(cursor
								.getColumnIndex("photo_uri"));
						// Keyed by processed_number; a duplicate number keeps the values from its
						// last row.
						CommonData.photoUrisByProcessedNumber.put(number,
								photoUri);
						CommonData.lookupKeysByProcessedNumber.put(number,
								lookupKey);
						CommonData.ContactNameCache
								.put(number, name);

					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// Cleared before the broadcast, so a change triggered in response to it can start a
			// fresh load.
			contactLoading = false;

			// Sent even when the query failed.
			SignalBroadcaster.broadcast(SignalBroadcaster.SignalType.CONTACT_LOADED_IN_COMMON_DATA);
			return null;
		}
	}

	/**
	 * Synchronized on the class so that the check and the set of contactLoading happen together;
	 * the flag is set here, before the task starts, so a second call cannot slip in before
	 * doInBackground sets it.
	 */
	private static synchronized void loadContactInfo() {
		if (!contactLoading) {
			try {
				Log.d("jdoe","CommonDataLoaderService loadContactInfo()");
				contactLoading = true;
				new ContactInfoLoader().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
				// Reset if the task could not be started; otherwise no later contact load would
				// run.
				contactLoading = false;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronous: runs on the main thread when posted from onCreate and on the notifying thread
	 * from blockedObserver. The set is cleared first, so a null cursor or failed query leaves it
	 * empty.
	 */
	private void loadBlockedContacts() {
		try {
			log.debug("loadBlockedContacts");
			CommonData.blockedNumbers.clear();
			Cursor cursor = BlockContacts.getBlockedContacts();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String processedNumber = cursor
								.getString(cursor
										.getColumnIndex("processed_number"));

						CommonData.blockedNumbers
								.add(processedNumber);

					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static final class GroupInfoLoader extends AsyncTask<Void, Void, Void> {

		@Override
		protected final Void doInBackground(Void... params) {
			groupLoading = true;
			try {
				// Columns are read by position: 0 is the id, 1 the name and 2 the image path,
				// matching the SELECT order.
				Cursor cursor = GroupDatabase.readDatabase
						.rawQuery(
								"SELECT groupid,groupname,key_group_image_path from group_table",
								null);

				if (cursor != null && cursor.moveToFirst()) {
					do {
						final String groupID = cursor.getString(0);
						final String groupName = cursor.getString(1);
						final String groupImagePath = cursor.getString(2);

						// Entries are put over existing ones by group id; nothing here removes an
						// id.
						CommonData.groupNames.put(groupID,
								groupName);
						CommonData.groupImagePaths.put(
								groupID, groupImagePath);
					} while (cursor.moveToNext());
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			groupLoading = false;
			// Sends the same signal as the contact load.
			SignalBroadcaster.broadcast(SignalBroadcaster.SignalType.CONTACT_LOADED_IN_COMMON_DATA);
			return null;
		}
	}

	private void loadGroupInfo() {
		// Unlike subscriber loads, there is no time limit here; only the running flag prevents a
		// new task.
		if (!groupLoading) {
			try {
				log.debug("loadGroupInfo");
				new GroupInfoLoader().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
