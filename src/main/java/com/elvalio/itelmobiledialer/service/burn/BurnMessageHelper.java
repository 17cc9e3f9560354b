/*
 * Tracks messages with burn timers and acts on them once they are due. The static burnTimerEntries
 * map, filled by BurnLoadTask and addBurnTimerEntry, is shared with one worker thread running
 * burnRunnable. Each sweep removes due entries from the map and the database, then either
 * broadcasts them for display in the active chat window or deletes the message rows, and sleeps
 * burnThreadDelay between sweeps. burnReceiver starts or wakes the worker and interrupts its sleep
 * after entries change. burnTimerEntries is assigned only in BurnLoadTask, so that task has to run
 * before the other members use the map.
 */
package com.elvalio.itelmobiledialer.service.burn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.BurnEntry;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ChatWindowHelper;
import com.elvalio.itelmobiledialer.xdatabase.CompositeDb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BurnMessageHelper {
	public Context context;
	/**
	 * Pending burn entries keyed by callerId; read and modified by the worker, the receiver and
	 * the static helpers on different threads.
	 */
	static ConcurrentHashMap<String, BurnEntry> burnTimerEntries;

	/**
	 * Entries that were broadcast for display instead of deleted; kept across reloads.
	 */
	public static ConcurrentHashMap<String, BurnEntry> visibleMessages;
	/**
	 * Set by the worker just before lock.wait and cleared by the receiver just before lock.notify,
	 * so notify is only sent while the worker is blocked.
	 */
	private static volatile boolean waiting;
	/**
	 * Scratch list owned by the worker thread, refilled for each entry in a sweep.
	 */
	private ArrayList<BurnMessage> normalMessages;

	private ArrayList<BurnMessage> burnMessages;
	private static final Object lock = new Object();

	SharedPreferences mPref;
	/**
	 * Loop condition of the worker; once false, the loop exits after the current sweep and sleep.
	 */
	public volatile boolean running = true;
	/**
	 * Milliseconds the worker sleeps between sweeps.
	 */
	private static volatile int burnThreadDelay = 0;

	Thread burnThread;

	public BurnMessageHelper(Context context) {
		Log.v("BurnThread", "BurnMessageHelper........");
		this.context = context;

		mPref = this.context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
	}

	public static void addBurnTimerEntry(BurnEntry burnEntry) {
		Log.v("BurnThread", "addBurnTimerEntry: " + burnEntry.burnTime + " number: " + burnEntry.number);
		burnTimerEntries.put(burnEntry.callerId, burnEntry);
	}

	public BroadcastReceiver burnReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("BurnThread", "onReceive");
			// With no entries nothing is started or woken, since the worker would only wait again.
			if (BurnMessageHelper.burnTimerEntries.size() > 0) {

				if (burnThread == null) {
					Log.v("BurnThread", "Creating later");
					burnThread = new Thread(burnRunnable);
					burnThread.start();
				} else {
					synchronized (lock) {
						if (BurnMessageHelper.waiting) {
							Log.v("BurnThread", "Notifying");
							BurnMessageHelper.waiting = false;
							lock.notify();
						}
					}
				}
			}
			recalculateBurnDelay();
			if (burnThread != null) {
				// Cuts the current sleep short so new entries are checked at once and the new
				// delay applies from the next sleep.
				burnThread.interrupt();
			}
		}
	};

	// The thread delay is the greatest common divisor of all burn times.
	static void recalculateBurnDelay() {
		// Example with burn times 10 and 4: the first entry skips the loop and sets the delay to
		// 10; the second runs 4,10→2,4→0,2, giving 2. An empty map leaves the delay at 0.
		burnThreadDelay = 0;
		Iterator<Map.Entry<String, BurnEntry>> iterator = burnTimerEntries.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, BurnEntry> entryNext = iterator.next();
			int i = entryNext.getValue().burnTime;
			int temp;
			while (burnThreadDelay != 0 && i != 0) {
				temp = i;
				i = burnThreadDelay % i;
				burnThreadDelay = temp;
			}
			// When the loop was skipped because the delay was 0, this adds the burn time itself;
			// when it ran, i is 0 here.
			burnThreadDelay += i;
		}
		Log.v("BurnThread", "calculateBurnThreadDelay: " + burnThreadDelay);
	}

	Runnable burnRunnable = new Runnable() {

		@Override
		public void run() {
			normalMessages = new ArrayList<>();
			burnMessages = new ArrayList<>();
			while (running) {
				Log.v("BurnThread", "Running");
				// Loops rather than waiting once, because wait also returns on interrupt and the
				// map may still be empty.
				while (burnTimerEntries.size() == 0) {
					synchronized (lock) {
						try {
							Log.v("BurnThread", "Waiting");
							waiting = true;
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Log.v("BurnThread", "Waiting finished");
				}
				// ConcurrentHashMap iteration allows the removals made inside this loop.
				for (Map.Entry<String, BurnEntry> entry : burnTimerEntries.entrySet()) {
					String callerId = "";
					String number = "";
					// Cleared for each entry, so the lists hold at most this entry's message.
					normalMessages.clear();
					burnMessages.clear();
					callerId = entry.getKey();
					number = entry.getValue().number;
					long currentTime = System.currentTimeMillis();
					Log.e("BurnThread", "callerId: " + callerId + " number: " + number + "  entry: " + burnTimerEntries.get(callerId).burnEntryTime);
					// Due once the current time reaches burnEntryTime; entries not yet due leave
					// both lists empty, so the later branches do nothing for them.
					if (currentTime >= entry.getValue().burnEntryTime) {
						Log.e("BurnThread", "deletable: callerId: " + callerId + " number: " + number + "  entry: " + burnTimerEntries.get(callerId).burnEntryTime + " type: " + entry.getValue().entryType);

						// Type 0 is treated as a normal chat message and type 1 as a group
						// message; any other type stays in the map and is checked again on every
						// sweep.
						if (entry.getValue().entryType == 0) {
							BurnMessage normalMessage = new BurnMessage(callerId, (short) entry.getValue().messageType, "");
							normalMessages.add(normalMessage);
							DataHelper.getInstance(context).deleteBurnMessage(callerId);
							burnTimerEntries.remove(callerId);
						} else if (entry.getValue().entryType == 1) {
							BurnMessage burnMessage = new BurnMessage(callerId, (short) entry.getValue().messageType, "");
							burnMessages.add(burnMessage);
							DataHelper.getInstance(context).deleteBurnMessage(callerId);
							burnTimerEntries.remove(callerId);
						}
					}
					boolean showMessage = mPref.getBoolean("visualization_of_burning_messages", true);
					// Stays 3 when the caller has no message row or the column does not parse as
					// an integer.
					int is_encrypted = 3;

					Cursor c = CompositeDb.MessageQueries.queryMessagesByCaller(callerId);

					if (c != null && c.moveToFirst()) {
						try {
							is_encrypted = Integer.parseInt(c.getString(c.getColumnIndex("is_encrypted")));
						} catch (Exception e) {}
					}
					if (c != null) {
						c.close();
					}

					if (ChatWindowHelper.isChatWindowActive(number, number,
							is_encrypted)) {
						Log.e("BurnThread", "chatwindow active for: " + number);

						// Group chats act only on type 1 messages and other chats only on type 0,
						// so a message of the other type is neither broadcast nor deleted in this
						// branch.
						if (ChatWindowHelper.isGroupChat) {
							for (BurnMessage msg : burnMessages) {

								// With visualization on, the entry is recorded and a local
								// broadcast carries CALLER_ID and MESSAGE_TYPE; with it off, the
								// message row is deleted at once.
								if (showMessage) {
									visibleMessages.put(entry.getKey(), entry.getValue());

									Intent messageIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
									messageIntent.putExtra("CALLER_ID", msg.callerId);
									messageIntent.putExtra("MESSAGE_TYPE", msg.messageType);
									LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);
									Log.e("BurnThread", msg.callerId + "sending broadcast");
								} else {
									DataHelper.getInstance(context).deleteGroupMessage(number, msg.callerId);
								}
							}

						}

						else {
							for(BurnMessage msg : normalMessages) {
								if (showMessage) {
									visibleMessages.put(entry.getKey(), entry.getValue());
									Intent messageIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
									messageIntent.putExtra("CALLER_ID", msg.callerId);
									messageIntent.putExtra("MESSAGE_TYPE", msg.messageType);
									LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);
									Log.e("BurnThread",  msg.callerId + " sending broadcast normal chat");
								} else {
									DataHelper.getInstance(context).deleteMessage(number, msg.callerId);
								}
							}
						}
					} else {
						// No matching chat window is open, so due messages of both types are
						// deleted without display.
						for (BurnMessage msg : normalMessages) {
							DataHelper.getInstance(context).deleteMessage(number, msg.callerId);
						}
						for (BurnMessage msg : burnMessages) {
							DataHelper.getInstance(context).deleteGroupMessage(number, msg.callerId);
						}
					}
				}
				Log.e("BurnThread", "Thread flag: " + running + " BURN_THREAD_DELAY: " + burnThreadDelay);
				try {
					// An interrupt from burnReceiver lands here; it is caught so the loop goes on
					// to the next sweep.
					Thread.sleep(burnThreadDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.v("BurnThread", "Thread terminated");
		}
	};

	/**
	 * Per-sweep record of a due message; the worker always creates it with burnTime 0 and an empty
	 * number.
	 */
	static final class BurnMessage {
		String callerId;
		long burnTime;
		short messageType;
		String number;

		public BurnMessage(String callerId, short messageType, String number) {
			this.callerId = callerId;
			this.burnTime = 0;
			this.messageType = messageType;
			this.number = number;
		}
	}

	/**
	 * Removes every entry for the given number; removing while iterating is allowed by
	 * ConcurrentHashMap.
	 */
	public static void removeBurnTimerEntries(String number) {
		for (Map.Entry<String, BurnEntry> entry : burnTimerEntries.entrySet()) {
			if (entry.getValue().number.equals(number)) {
				burnTimerEntries.remove(entry.getKey());
			}
		}
	}
}
