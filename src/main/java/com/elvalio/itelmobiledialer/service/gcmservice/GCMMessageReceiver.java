/*
 * Handles push messages that arrive as c2dm RECEIVE broadcasts, and the extra named type decides
 * what happens. Type "3" may show a joined notification for a number in the user's contacts and
 * then stops. Every other non-null type starts DialerService with a got_push extra under a wake
 * lock through startWakefulService, and type "0" also raises the static audioCallPending flag.
 * notifiedNumbers lives as long as the process and is shared by every broadcast, so a signup for
 * one number is handled at most once per process.
 */
package com.elvalio.itelmobiledialer.service.gcmservice;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ConfigUtil;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.xdatabase.ContactDatabase;

import java.util.ArrayList;

public class GCMMessageReceiver extends WakefulBroadcastReceiver {
    public static boolean audioCallPending = false;
    public static String pushTextKey = "push_text";
    public static String pushSenderKey = "push_sender";
    public static String pushCallIdKey = "push_callid";
    private static final ArrayList<String> notifiedNumbers = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action, or with no action, are ignored before any extra is
        // read.
        if (intent.getAction() == null || !intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
            return;

        String type = intent.getStringExtra("type");
        String fromNumber = intent.getStringExtra("number");
        String message = intent.getStringExtra("message");
        intent.getStringExtra("CallID");
        Log.d("GCM", "received message action " + type + " " + fromNumber + " " + message);

        // A message without a type extra neither notifies nor wakes the service.
        if (type == null) return;
        Log.d("GCMMessageListener", "GCM received message action " +
                (type.equals("1") ? "message" : "text") +
                " " + fromNumber + " " + message);

        if (type.equals("1")) {
            Log.i("GCMMessageListener", "GCM Got Push notification for Text Message from " + fromNumber);

        } else if (type.equals("0")) {
            Log.i("GCMMessageListener", "GCM Got Push notification for audio call from: " + fromNumber);
            audioCallPending = true;

        } else if (type.equals("3")) {
            Log.i("GCMMessageListener", "Got Push notification for new signup from: " + fromNumber);
            // The number is added to notifiedNumbers once the contact check passes, even if
            // showNotification finds no database row and shows nothing, so it is not tried again.
            if (!notifiedNumbers.contains(fromNumber)) {
                if (ConfigUtil.isContactNumber(context, fromNumber)) {
                    String fromName = ConfigUtil.getContactName(context, fromNumber);
                    if (fromName != null) {
                        // The id is the number's hash modulo 894289, so the same number always
                        // gets the same id: a hash of 1000000 gives 105711, and a negative hash
                        // gives a negative id. When the contact has no name, the next branch uses
                        // the unknown string instead.
                        showNotification(context, fromNumber.hashCode() % 894289, fromName, fromNumber,
                                String.format(context.getString(R.string.some_one_has_joined),
                                        fromName, context.getString(R.string.app_name)));
                    } else {
                        showNotification(context, fromNumber.hashCode() % 894289, context.getString(R.string.unknown), fromNumber,
                                String.format(context.getString(R.string.some_one_has_joined),
                                        context.getString(R.string.unknown), context.getString(R.string.app_name)));
                    }
                    notifiedNumbers.add(fromNumber);
                }
            }
            return;
        }

        // Types "0", "1" and any value other than "3" reach this point. The wake lock that
        // startWakefulService takes is held until the service side calls completeWakefulIntent
        // with this intent.
        Intent serviceIntent = new Intent(context, DialerService.class);
        serviceIntent.putExtra("got_push", "");
        startWakefulService(context, serviceIntent);
    }

    /**
     * Shows the joined notification only when ContactDatabase returns at least one row for the
     * number, and in that case first records the number as a subscriber through DataHelper. The
     * cursor is closed whenever it is non-null.
     */
    private static void showNotification(Context context, int notifId, String from_name, String from_number, String text) {
        context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);

        Cursor dataCursor = ContactDatabase.queryByProcessedNumbers(new String[]{from_number});
        if (dataCursor != null) {
            if (dataCursor.moveToFirst() && dataCursor.getCount() > 0) {
                DataHelper.getInstance(context).addSubscriber(from_number);
                NotificationHelper.getInstance(context)
                        .showJoinedNotification(notifId, from_name, from_number, text);
            }
            dataCursor.close();
        }
    }

}
