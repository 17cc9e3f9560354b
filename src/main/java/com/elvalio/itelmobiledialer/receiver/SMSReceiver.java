/*
 * Copies each incoming SMS into the app's messages table and notifies observers of
 * DataHelper.MESSAGES_URI. It rebuilds the text from the broadcast's PDUs and sets the
 * notification flag from the hidden-chat lookup. It skips a message already stored with the same
 * time, number and text, and writes new rows with replace. Exceptions are caught and printed, so a
 * malformed broadcast does not crash the receiver.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.DataHelper;

public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Context applicationContext = context.getApplicationContext();
            SharedPreferences sharedPreferences = applicationContext
                    .getSharedPreferences("DialerPref", Context.MODE_PRIVATE);

            DataHelper dataHelper = DataHelper.getInstance(context);

            // Any other action does nothing. A null action throws, and the outer handler catches
            // it.
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                Object[] pdus = (Object[]) bundle.get("pdus");
                // A long SMS arrives as several PDUs, one per part.
                SmsMessage messages[] = new SmsMessage[pdus.length];
                int notificationFlag = 0;
                for (int i = 0; i < pdus.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
                // The mute lookup (the hidden-chat check) gets the address with plus signs removed.
                String displayOriginatingAddress = messages[0].getDisplayOriginatingAddress();
                // a muted sender gets no notification
                if (dataHelper.isChatHidden(
                        displayOriginatingAddress.replaceAll("[+]", ""), 0,
                        displayOriginatingAddress, false)) {
                    notificationFlag = 0;
                } else {
                    notificationFlag = 1;
                }

                // Sender, timestamp and the hidden-chat check all come from the first part.
                String address = messages[0].getOriginatingAddress();

                long messageTime = messages[0].getTimestampMillis();
                StringBuffer messageCotent = new StringBuffer();

                // Appending every part's body rebuilds the full text of a multipart message.
                for (int i = 0; i < messages.length; i++) {
                    messageCotent.append(messages[i].getDisplayMessageBody());
                }
                // The duplicate check uses the same number that is written below: "+15551234567"
                // becomes "15551234567", and "Text Number" is used when the address is null.
                boolean exists = dataHelper.messageExists(messageTime, address != null ? address.replaceAll("[+]", "") : "Text Number",
                        messageCotent.toString());
                long smsId = -1;
                if (!exists) {
                    try {
                        ContentValues values = new ContentValues();
                        values
                                .put("number", address != null ? address.replaceAll("[+]", "")
                                        : "Text Number");
                        values.put("date", messageTime);
                        // 1 when the chat is not hidden, 0 when it is.
                        values.put("notification", notificationFlag);
                        values.put("messagecontent", messageCotent.toString());
                        values.put("messagetype", Short.valueOf((short) 4));
                        // Appending the current time to the address gives each stored message its
                        // own callerid, even from the same sender.
                        values.put("callerid", address + System.currentTimeMillis());
                        values.put("deliverystatus", Short.valueOf((short) 200));
                        values.put("received", System.currentTimeMillis());
                        SQLiteDatabase sqLiteDatabaseObj = dataHelper.dbHelper.getWritableDatabase();
                        // replace inserts the row, or replaces a row that conflicts on a unique
                        // constraint. It returns the row ID, or -1 on error.
                        smsId = sqLiteDatabaseObj.replace("messages", null,
                                values);
                        Log.d("message inserted", smsId + "");
                        // Observers registered on this URI are told that the messages table
                        // changed.
                        dataHelper.context.getContentResolver()
                                .notifyChange(DataHelper.MESSAGES_URI, null);
                    } catch (Exception q) {
                        q.printStackTrace();
                    }
                }
            }
        } catch (Exception q) {
            q.printStackTrace();
        }
    }
}
