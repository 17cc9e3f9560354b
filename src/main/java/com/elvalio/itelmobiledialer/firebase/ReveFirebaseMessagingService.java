/*
 * Handles incoming Firebase data messages and picks an action from the type key. Text and call
 * pushes (types 1, 0 and 2) and unknown types only fill a DialerService intent. Type 3 shows a
 * one-time join notification for a known contact, type 4 saves a server-sent message and notifies
 * about it, and type 100 ends the process. The intent is started for every non-null type except 3
 * and 100, unless an exception occurs, and at most once per second per service instance. Static
 * lists dedupe signups and server messages for the life of the process, and new tokens go to
 * PreferenceStore.
 */
package com.elvalio.itelmobiledialer.firebase;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.countrycom.bubbletone.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.MessageEntry;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ChatWindowHelper;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.gcmservice.GCMMessageReceiver;
import com.elvalio.itelmobiledialer.util.ConfigUtil;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.xdatabase.ContactDatabase;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

public class ReveFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Numbers that already got a join notification; the list is static and never cleared, so each
     * number is announced at most once per process.
     */
    private static final ArrayList<String> notifiedSignups = new ArrayList<>();
    /**
     * CallID values of saved type-4 messages, so a repeated push is neither stored nor notified
     * twice; the list is never cleared.
     */
    private static final ArrayList<String> receivedMessageIds = new ArrayList<>();
    /**
     * Time of the last startService call in milliseconds. Pushes within 1000 ms of it skip
     * starting DialerService, but their type-specific work still runs.
     */
    long lastServiceStart = 0L;
    TagLogger logger = new TagLogger("fcm");

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        Log.d("onMessageReceived", "Push from onMessageReceived :" + System.currentTimeMillis());
        this.logger.log("From: " + message.getFrom());
        // Pushes with an empty data payload are only logged.
        if (message.getData().size() > 0) {
            this.logger.log("Data Payload: " + message.getData().toString());
            try {
                String type = message.getData().get("type");
                // Type 100 falls to the else branch, which exits the process; a missing type does
                // nothing further.
                if (type == null || !type.equals("100")) {
                    String from = message.getData().get("number");
                    String messageText = message.getData().get("message");
                    String callerId = message.getData().get("CallID");
                    this.logger.log("received message action type: " + type + "\nfrom: " + from + "\nmessage: " + messageText + "\ncallerId: " + callerId);
                    if (type != null) {
                        this.logger.log("FCM received message action = " + (type.equals("1") ? "message" : "text") + " " + from + " " + messageText);
                        Intent serviceIntent = new Intent(this, DialerService.class);
                        serviceIntent.putExtra("got_push", "");
                        int pushCase;
                        // Maps the wire type to an internal case: 1 is text (0), 2 and 0 are calls
                        // (1 and 2), 3 is signup, 4 is a server message, and anything else is -1,
                        // which only starts the service.
                        switch (type) {
                            case "0":
                                pushCase = 2;
                                break;
                            case "1":
                                pushCase = 0;
                                break;
                            case "2":
                                pushCase = 1;
                                break;
                            case "3":
                                pushCase = 3;
                                break;
                            case "4":
                                pushCase = 4;
                                break;
                            default:
                                pushCase = -1;
                                break;
                        }
                        switch (pushCase) {
                            case 0:
                                this.logger.log("FCM Got Push notification for Text Message from " + String.valueOf(from));
                                serviceIntent.putExtra("push_from", from);
                                serviceIntent.putExtra("push_from_group", false);
                                // CallID parts are separated by the literal {{}}, and the first
                                // part that contains grpID= turns the push into a group push.
                                // Example: abc{{}}grpID=77 sets push_from to 77 and
                                // push_from_group to true. A missing CallID throws here, and the
                                // outer catch then skips the service start.
                                String[] params = callerId.split("\\{\\{\\}\\}");
                                for (String part : params) {
                                    if (part.contains("grpID=")) {
                                        serviceIntent.putExtra("push_from", part.replace("grpID=", ""));
                                        serviceIntent.putExtra("push_from_group", true);
                                        break;
                                    }
                                }
                                break;
                            case 1:
                            case 2:
                                this.logger.log("FCM Got Push notification for audio call from: " + String.valueOf(from));
                                // Cases 1 and 2 differ only in their wire type; both just set this
                                // static flag before the service start below.
                                GCMMessageReceiver.audioCallPending = true;
                                break;
                            case 3:
                                this.logger.log("FCM Got Push notification for new signup from: " + String.valueOf(from));
                                if (!notifiedSignups.contains(from) && ConfigUtil.hasContact(this, from)) {
                                    String name = ConfigUtil.getContactName(this, from);
                                    if (name != null) {
                                        // hashCode can be negative, so the notification id ranges
                                        // from -894288 to 894288; a given number always maps to
                                        // the same id.
                                        showSignupNotification(this, from.hashCode() % 894289, name, from,
                                                String.format(Locale.ENGLISH, getString(R.string.some_one_has_joined), name, getString(R.string.app_name)));
                                    } else {
                                        showSignupNotification(this, from.hashCode() % 894289, getString(R.string.unknown), from,
                                                String.format(getString(R.string.some_one_has_joined), getString(R.string.unknown), getString(R.string.app_name)));
                                    }
                                    notifiedSignups.add(from);
                                }
                                // Returning here means signup pushes never start DialerService or
                                // update lastServiceStart.
                                return;
                            case 4:
                                String source;
                                MessageEntry inSMS = new MessageEntry();
                                // The one-argument decode uses the platform default charset and
                                // throws on a malformed percent escape, which lands in the outer
                                // catch.
                                String decoded = URLDecoder.decode(messageText);
                                inSMS.content = decoded;
                                boolean hasFileMarker = false;
                                // A body that contains file:{{ and ends with }} is cut to the text
                                // before the first file:{{, e.g. dir/a.jpgfile:{{meta}} becomes
                                // dir/a.jpg; any other body keeps the decoded text.
                                if (decoded.contains("file:{{")) {
                                    if (decoded.endsWith("}}")) {
                                        hasFileMarker = true;
                                    }
                                    if (hasFileMarker) {
                                        String serverPath = inSMS.content.split("file:\\{\\{")[0];
                                        Log.d("Kvale", "Server file Path of the uploaded file: " + String.valueOf(serverPath));
                                        inSMS.content = serverPath;
                                    }
                                }
                                // An empty or missing sender falls back to a fixed source name.
                                if (TextUtils.isEmpty(from)) {
                                    source = "Skytalk";
                                } else {
                                    source = from;
                                }
                                inSMS.number = source;
                                inSMS.deliveryStatus = 3210;
                                inSMS.time = System.currentTimeMillis();
                                inSMS.type = 1;
                                if (ChatWindowHelper.isChatWindowActive(from, from, 0)) {
                                    inSMS.status = 0;
                                } else {
                                    inSMS.status = 1;
                                }
                                inSMS.mimeType = MimeType.Server;
                                inSMS.callerId = callerId;
                                inSMS.groupId = "";
                                if (!receivedMessageIds.contains(inSMS.callerId)) {
                                    receivedMessageIds.add(inSMS.callerId);
                                    DataHelper.getInstance(this).saveMessage(inSMS, true);
                                    NotificationHelper.getInstance(this).showMessageNotification(inSMS.number, inSMS.content, inSMS.groupId, 0, false, inSMS.broadcastId);
                                }
                                break;
                        }
                        if (System.currentTimeMillis() - this.lastServiceStart > 1000) {
                            this.lastServiceStart = System.currentTimeMillis();
                            startService(serviceIntent);
                        }
                    }
                } else {
                    System.exit(0);
                }
            } catch (Exception e) {
                this.logger.log("Exception: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);
        // Stores the refreshed token through PreferenceStore under the same key name that
        // FCMRegistrationIntentService writes.
        PreferenceStore.putString("gcm_registration_id", token);
    }

    /**
     * Adds the number as a subscriber and shows the join notification only when ContactDatabase
     * finds it among the processed numbers. The cursor is closed in finally even if either call
     * throws.
     */
    private static void showSignupNotification(Context context, int notificationIdx, String name, String number, String message) {
        context.getSharedPreferences("DialerPref", MODE_PRIVATE);
        Cursor cursor = ContactDatabase.queryByProcessedNumbers(new String[]{number});
        try {
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                DataHelper.getInstance(context).addSubscriber(number);
                NotificationHelper.getInstance(context).showJoinNotification(notificationIdx, name, number, message);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onDestroy() {
        this.logger.log("onDestroy");
        super.onDestroy();
    }
}
