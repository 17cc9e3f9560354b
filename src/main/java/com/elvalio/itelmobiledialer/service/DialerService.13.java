/*
 * Gathers the dialer's service-side work in one Android Service. Message delivery and seen times
 * are written to the message-status table and reported to the UI through broadcasts, URI
 * notifications and notifications. Signalling payloads are built as JSON and sent through one
 * static WebSocket manager. Calls are either placed through the service itself or handed to the
 * system dialer. Network and database work is moved off the caller through ThreadHelper, the
 * executor fields or new threads. Static fields such as instance, billingUrl and the call-through
 * flags are shared across the process, and AppContextHolder.context must be set before the class
 * loads.
 */
package com.elvalio.itelmobiledialer.service;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.api.ApiUtil;
import com.elvalio.itelmobiledialer.braodcast.LocalBroadcaster;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.database.CallLogEntry;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.call.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.dialogues.AlertDialogActivity;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowLauncher;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ChatWindowHelper;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.service.helper.ServiceHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.CallSessionManager;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.ThreadHelper;
import com.elvalio.itelmobiledialer.websocket.WebSocketSignallingManager;
import com.elvalio.itelmobiledialer.xdatabase.CompositeDb;
import com.elvalio.itelmobiledialer.xdatabase.GroupDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageStatusDatabase;
import com.elvalio.itelmobiledialer.xdatabase.XBroadcaster;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements several NetworkApi listener interfaces and CommandListener, so this one service
 * object can be registered as the callback for each of them.
 */
public class DialerService extends Service implements com.elvalio.itelmobiledialer.network.NetworkApi.DownloadListener, com.elvalio.itelmobiledialer.network.NetworkApi.ResultListener, com.elvalio.itelmobiledialer.network.NetworkApi.PictureSelectListener, com.elvalio.itelmobiledialer.network.NetworkApi.ValueListener, com.elvalio.itelmobiledialer.service.commander.CommandListener {

    FileRetryManager callHandler;
    com.elvalio.itelmobiledialer.service.model.BlockSyncManager billingManager;
    com.elvalio.itelmobiledialer.service.verification.VerificationManager callManager;
    ServiceHelper serviceHelper;
    private ExecutorService backgroundExecutor;
    ExecutorService executor;
    Handler handler;
    /**
     * Starts as null. connectSignalling passes it to the WebSocket manager, and dialCallThrough
     * calls postDelayed on it, which throws if it is still null at that point.
     */
    public ServiceHandler handler2 = null;
    public final class LocalBinder extends Binder {
        /**
         * Returns the static instance rather than the enclosing object, so it yields null until
         * instance has been assigned.
         */
        static DialerService getService() {
            return DialerService.instance;
        }
    }

    // Sends a directory search request for the given text and starts waiting for the answer
    public final class SearchContactTask implements Runnable {
        String query;

        public SearchContactTask(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            // The directory client is shared, so the fields set below replace whatever an earlier
            // search left on it.
            DirectoryClient client = DialerService.this.sipProvider.directoryClient;
            String searchText = query;
            try {
                client.currentQuery = searchText;
                Log.v("sendLabelRequest", "sendSearchContactRequest " + searchText);
                // The shared result list is cleared before the request goes out, so results from
                // an earlier search are not mixed with this one.
                DirectorySearchActivity.searchResults.clear();
                client.searchTask = client.new SearchTask(System.currentTimeMillis());
                client.searchContactUtil = new SearchContactUtil();
                client.lastQuery = searchText;
                byte[] buffer = new byte[1000];
                // The request is encoded into the 1000-byte buffer, and buildSearchRequest returns
                // how many bytes it used, so only that many are sent.
                int length = client.buildSearchRequest(buffer, searchText);
                DatagramPacket packet = new DatagramPacket(buffer, length);
                packet.setSocketAddress(client.transport.serverAddress);
                client.transport.send(packet);
                // The search thread starts only after the send succeeds. Any exception on the way
                // is printed, and the thread is then never started.
                client.searchThread = new Thread(client.searchTask);
                client.searchThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain holder for one message's number, text, call id, type and status.
     */
    final class QueuedMessage {
        String number;
        String message;
        String callId;
        int type;
        int status;

        public QueuedMessage(String number, String message, String callId, int type, int status) {
            this.number = number;
            this.message = message;
            this.callId = callId;
            this.type = type;
            this.status = status;
        }
    }

    /**
     * Plain holder with the same five fields as QueuedMessage.
     */
    final class PendingMessage {
        String number;
        String message;
        String callId;
        int type;
        int status;

        public PendingMessage(String number, String message, String callId, int type, int status) {
            this.number = number;
            this.message = message;
            this.callId = callId;
            this.type = type;
            this.status = status;
        }
    }

    /**
     * Reusable runnable: set stores the arguments and run forwards them to processMessage. A later
     * set call overwrites the values that a still-pending run would read.
     */
    final class MessageTask implements Runnable {
        String number;
        String message;
        String callId;
        int type;
        int status;
        int option;
        boolean flag;

        public void set(String number, String message, String callId, int type, int status, boolean flag, int option) {
            this.number = number;
            this.message = message;
            this.callId = callId;
            this.type = type;
            this.status = status;
            this.flag = flag;
            this.option = option;
        }

        @Override
        public void run() {
            DialerService.this.processMessage(number, message, callId, type, status, flag, option);
        }
    }

    /**
     * Reads a resource while the class loads, so AppContextHolder.context must already be set by
     * then.
     */
    public static String billingUrl = AppContextHolder.context.getString(R.string.billingUrl);

    public static volatile boolean isRunning = false;
    public static boolean autoSignup = true;
    public static boolean debugMode = false;
    public static boolean notificationsEnabled = true;
    public static boolean isEnabled = true;
    /**
     * Process-wide handle to the running service. LocalBinder, storeDeliveryStatus and
     * setMessageStatus read it.
     */
    public static DialerService instance = null;


    SIPProvider sipProvider;
    public SharedPreferences prefs;
    public static boolean callThroughActive = false;
    public static boolean autoAnswer = true;
    boolean busy = false;
    /**
     * Shared by every send helper below. Each helper checks it for null, so a send made before
     * connectSignalling assigns it is silently dropped.
     */
    private static volatile WebSocketSignallingManager webSocketManager;

    TagLogger confideChatLogger = new TagLogger("ConfideChat");
    TagLogger seenLogger = new TagLogger("seenSending");
    public static MediaSession mediaSession;
    /**
     * Single reused record. dialCallThrough overwrites it on each call-through, so it only ever
     * holds the most recent one.
     */
    private CallLogEntry callLogEntry = new CallLogEntry();

    /**
     * Records when a message reached a number, then marks the message itself with delivery status
     * 200 in the group or one-to-one store.
     */
    public static void storeDeliveryStatus(String callerId, String number, long messageTime) {
        Log.i("DialerService", "Dialer service > CallID: " + callerId + " number : " + number + " delivery time: " + messageTime);
        ContentValues cv = new ContentValues();
        cv.put("callerid", callerId);
        cv.put("number", number);
        cv.put("delivery_time", messageTime);
        // With CONFLICT_IGNORE the insert returns -1 when it is skipped, and only then does the
        // code fall back to updating delivery_time on the existing row.
        long rowId = MessageStatusDatabase.writeDb.insertWithOnConflict("message_status_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        Log.i("status", "CallID: " + callerId + " number : " + number + " delivery time: " + messageTime + " rowAffected: " + rowId);
        if(rowId == -1) {
            ContentValues updateCv = new ContentValues();
            updateCv.put("delivery_time",  messageTime);
            // After the update, rowId holds the number of rows changed rather than a row id. A
            // result of 0 therefore still passes the check below.
            rowId = MessageStatusDatabase.writeDb.updateWithOnConflict("message_status_table", updateCv, "callerid=? and number=?", new String[]{callerId, number},
                    SQLiteDatabase.CONFLICT_REPLACE);
        }

        // Listeners are told about the change in two ways: a named broadcast and a MESSAGE_STATUS
        // URI notification.
        if (rowId != -1) {
            XBroadcaster.broadcastChange("SEEN_DELIVERED_STATUS_UPDATED");
            XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_STATUS);
        }

        Log.i("DialerService", "CallID: " + callerId + " number : " + number + " delivery time: " + messageTime + " rowid: " + rowId);

        String gid = null;
        Cursor cMessage = CompositeDb.MessageQueries.queryMessagesByCaller(callerId);
        // Only the first row for the call id is read. A non-empty groupid on it sends the status
        // update to the group variant below; otherwise it goes to the one-to-one variant.
        if(cMessage != null && cMessage.moveToFirst()){
            cMessage.getInt(cMessage.getColumnIndex("is_confide"));
            gid = cMessage.getString(cMessage.getColumnIndex("groupid"));
            cMessage.getInt(cMessage.getColumnIndex("is_encrypted"));
        }
        // The cursor is closed whether or not a row was found.
        if (cMessage != null) cMessage.close();
        if(!TextUtils.isEmpty(gid))DataHelper.getInstance(instance).updateGroupMessageDeliveryStatus(callerId, 200);
        else DataHelper.getInstance(instance).updateMessageDeliveryStatus(callerId, 200);
    }

    public void onMessageSeenReceived(final String callId, String number, long messageTime) {
        seenLogger.log("Dialer service > onMessageSeenReceived CallID: " + callId + " number : " + number + " seen time: " + messageTime);

        // The burning-message visualization setting defaults to true when it has never been
        // stored.
        boolean visualizeBurning = PreferenceStore.getBoolean("visualization_of_burning_messages", true);
        String gid = null;
        int encType = 0;
        boolean isConfide = false;
        Cursor cMessage = CompositeDb.MessageQueries.queryMessagesByCaller(callId);
        // If no row exists, isConfide stays false, gid stays null and encType stays 0, so only
        // markSeen and nothing else runs.
        if(cMessage != null && cMessage.moveToFirst()){
            isConfide = cMessage.getInt(cMessage.getColumnIndex("is_confide")) == 1;
            gid = cMessage.getString(cMessage.getColumnIndex("groupid"));
            encType = cMessage.getInt(cMessage.getColumnIndex("is_encrypted"));
        }
        if (cMessage != null) cMessage.close();
            // Only messages flagged is_confide get UI feedback. An open chat with visualization
            // enabled gets the smoke animation broadcast; otherwise a notification is shown when
            // the unread count is above zero.
            if(isConfide) {

                 if (visualizeBurning && ChatWindowHelper.isChatOpen(
                        number, gid, encType)) {
                    LocalBroadcaster.send(new Intent("com.elvalio.itelmobiledialer.messageintent")
                            .putExtra("CALLER_ID", callId)
                            .putExtra("SMOKE_ANIMATION_INDICATION", true));
                    // Runs after the smoke animation has played
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            CompositeDb.UnreadCounter.getUnreadCount(callId);
                        }
                    }, 2800);
                } else if (CompositeDb.UnreadCounter.getUnreadCount(callId) > 0) {
                    // The notification text is the contact name, a space, then the localized
                    // has-seen string.
                    NotificationHelper.getInstance(this)
                            .showNotification(number, ContactDataHelper.getName(number) + " " + DialerService.this.getString(R.string.hasSeenYourMessage), null, encType, false, -1);
                }
            }
        // The seen time is stored whatever the confide flag or chat state.
        long rowId = MessageStatusDatabase.MessageStatusWriter.markSeen(callId, number, messageTime);
        Log.i("DialerService", "Dialer service > CallID: " + callId + " number : " + number + " seen time: " + messageTime+"rowid: "+rowId);

        // Only group messages go on to updateMessageSeenStatus.
        if(!TextUtils.isEmpty(gid)) updateMessageSeenStatus(gid, callId);
    }
    /**
     * isTP chooses the group update path, the same split that storeDeliveryStatus derives from the
     * groupid column.
     */
    public static void setMessageStatus(String callId, short status, boolean isTP) {

        Log.e("setMessage callId=", callId);
        if(isTP) DataHelper.getInstance(instance).updateGroupMessageDeliveryStatus(callId, status);
        else DataHelper.getInstance(instance).updateMessageDeliveryStatus(callId, status);
        Log.i("kim", "statuschanged " + status);
    }



    /**
     * Empty input or the literal text null falls back to the billingUrl resource, and every
     * endpoint below is then rebuilt from the new base.
     */
    public static void setBillingUrl(String url) {
        if (TextUtils.isEmpty(url) || url.equals("null")) url = AppContextHolder.context.getString(R.string.billingUrl);
        billingUrl = url;
        // A slash is inserted only when the base lacks one. For example, a base of abc and a base
        // of abc/ both give abc/profilePictureHandler.do.
        com.elvalio.itelmobiledialer.network.NetworkApi.profilePictureUrl = billingUrl + (billingUrl.endsWith("/") ? "" : "/") + "profilePictureHandler.do";
        com.elvalio.itelmobiledialer.network.NetworkApi.downloadAttachmentUrl = billingUrl + (billingUrl.endsWith("/") ? "" : "/") + "api/downloadAttachment.jsp";
        com.elvalio.itelmobiledialer.network.NetworkApi.uploadDownloadUrl = billingUrl + (billingUrl.endsWith("/") ? "" : "/") + "UploadDownloadFile.do";
        com.elvalio.itelmobiledialer.network.NetworkApi.signupPinCountryUrl = billingUrl + (billingUrl.endsWith("/") ? "" : "/") + "api/signupPin.jsp?type=country";
        com.elvalio.itelmobiledialer.network.NetworkApi.countryUrl = billingUrl + (billingUrl.endsWith("/") ? "" : "/") + "api/country.jsp";
        com.elvalio.itelmobiledialer.network.NetworkApi.clientCallHistoryUrl = billingUrl + (billingUrl.endsWith("/") ? "" : "/") + "api/v2/clientCallHistory.jsp?";
        com.elvalio.itelmobiledialer.network.NetworkApi.countryForwardingUrl = billingUrl + (billingUrl.endsWith("/") ? "" : "/") + "api/v2/countryComForwardingDID.jsp?";

        // Runs after the fallback, so ApiUtil always receives the resolved base and never the
        // empty or null text.
        ApiUtil.configureApi(billingUrl);
    }

    long lastRestartTime = 0L;

    // Sends the message twice, a short while apart
    public void sendSipMessage(final String str, final String str2, final String str3, final String str4) {
        // Runs on a new thread because of the 320 ms sleep between the two sends. A null
        // sipProvider means neither send happens.
        new Thread(new Runnable() {
            public void run() {
                if (sipProvider != null) {
                    sipProvider.sendMessage(str, str2, str3, str4);
                    try {
                        Thread.sleep(320);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sipProvider.sendMessage(str, str2, str3, str4);
                }
            }
        }).start();
    }
    /**
     * The candidate text reaches the call screen only while that activity reports it is running;
     * otherwise it is dropped.
     */
    public void sendP2PInfo(String callerId, String p2pInfo) {
        Log.i("DialerService", "changeP2PInfo: number: " + callerId + " info: " + p2pInfo);
        if (CallFrameGUIActivityAppRTC.isRunning) {
            Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
            intent.putExtra("apprtc.ICE_CANDIDATE",p2pInfo);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public void sendCandidateCallId(String str, String info) {
        // The call id and info are packed as a two-element array under the send_candidate_callid
        // key.
        broadcastDialerArray("send_candidate_callid", new String[]{str, info});
    }

    /**
     * The message must be JSON object text. Unparsable text makes new JSONObject throw inside the
     * try, so nothing is sent and the error is only printed.
     */
    public void sendInterTerminalMessage(String message) {
        // Returns at once unless SIPProvider reports WebSocket IM as available.
        if (!SIPProvider.getInstance().isWSIMAvailable()) return;

        try {
            Map<String, Object> json = new HashMap<>();
            json.put("type", 49);
            json.put("uid", getCallerId());
            json.put("imei", WebSocketSignallingManager.getImei());
            json.put("body", new JSONObject(message));
            JSONObject jsonObjectp = new JSONObject(json);

            // The send is handed to ThreadHelper. If the socket manager is still null when the
            // task runs, the payload is dropped.
            ThreadHelper.execute(() -> sendSignal(jsonObjectp));
            return;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static void sendSignal(JSONObject jsonObjectp) {
        if (webSocketManager != null) webSocketManager.send(jsonObjectp);
    }

    private static void sendSignalCopy(JSONObject object) {
        if (webSocketManager != null) webSocketManager.send(object);
    }

    /**
     * Sends a type 202 payload that carries only the uid and IMEI, under the same WebSocket IM
     * availability check.
     */
    public void fetchRunningGroupCalls() {
        if (!SIPProvider.getInstance().isWSIMAvailable()) return;

        try {
            Map<String, Object> json = new HashMap<>();
            json.put("type", 202);
            json.put("uid",  getCallerId());
            json.put("imei", WebSocketSignallingManager.getImei());
            JSONObject jsonObjectp = new JSONObject(json);

            ThreadHelper.execute(() -> sendCheckInPayload(jsonObjectp));
            return;

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    private static void sendCheckInPayload(JSONObject jsonObjectp) {
        if (webSocketManager != null) webSocketManager.send(jsonObjectp);
    }

    /**
     * Unlike the other builders, uid here is the number argument rather than getCallerId.
     */
    private static void sendGroupMembers(String number, String gidStr, ArrayList<String> members) {
        if (!SIPProvider.getInstance().isWSIMAvailable()) return;

        try {
            Map<String, Object> json = new HashMap<>();
            json.put("type", 207);
            json.put("uid", number);
            json.put("imei", WebSocketSignallingManager.getImei());
            // gidStr must be decimal text. Otherwise Long.parseLong throws NumberFormatException,
            // the catch prints it, and nothing is sent.
            json.put("gid", Long.parseLong(gidStr));

            JSONArray arr = new JSONArray();
            // Each member becomes its own object in the body array. For example, members a and b
            // give [{"mem":"a"},{"mem":"b"}].
            for (String member : members) {
                JSONObject memObj = new JSONObject();
                memObj.put("mem", member);
                arr.put(memObj);
            }
            json.put("body", arr);
            JSONObject jsonObjectp = new JSONObject(json);

            ThreadHelper.execute(() -> sendGroupPayload(jsonObjectp));
            return;

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    private static void sendGroupPayload(JSONObject jsonObjectp) {
        if (webSocketManager != null) webSocketManager.send(jsonObjectp);
    }

    public void startWebSocket() {
        // Both stored credentials must be non-empty. connectSignalling checks them again on the
        // worker thread, after it has confirmed the network.
        if (TextUtils.isEmpty(getCallerId()) || TextUtils.isEmpty(getPassword())) return;
        ThreadHelper.execute(() -> { connectSignalling(); });
    }

    // Connects and logs in, or only logs in when the socket is already connected
    private void connectSignalling() {
        // Without a network the method returns at once, and nothing here retries.
        if (NetworkUtil.isConnected(DialerService.this)) {
            if (TextUtils.isEmpty(getCallerId()) || TextUtils.isEmpty(getPassword())) return;

            // getInstance runs on every attempt, and its result replaces the static manager that
            // all the send helpers use.
            webSocketManager = WebSocketSignallingManager.getInstance(handler2, webSocketListener, getCallerId(), getPassword());
            try {
                // A NEW or CLOSED socket needs the IMEI stored and a full connect to the IM server
                // address. A CONNECTED socket only needs a login. Any other state does nothing.
                if (WebSocketSignallingManager.getConnectionState() == WebSocketSignallingManager.WebSocketConnectionState.NEW || WebSocketSignallingManager.getConnectionState() == WebSocketSignallingManager.WebSocketConnectionState.CLOSED) {
                    WebSocketSignallingManager.setImei(NetworkUtil.getDeviceId(DialerService.this));
                    webSocketManager.connect(SIPProvider.getInstance().imServerInfo.toString());

                    Log.w("DialerService", "in video call manager connect loggin in");
                }
                else if(WebSocketSignallingManager.getConnectionState() == WebSocketSignallingManager.WebSocketConnectionState.CONNECTED){
                    webSocketManager.login(getCallerId(), NetworkUtil.getDeviceId(DialerService.this), getPassword());
                    Log.w("DialerService", "in video call manager connect sending only login");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void refreshGroups() {
        // Runs on the executor field, which must already be set. sipProvider is checked when the
        // task runs, not when it is queued.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (sipProvider == null) return;
                ArrayList<String> groups = new ArrayList<>();
                // The first argument true makes the query distinct, so each group id is requested
                // once even if it appears on several rows.
                Cursor cGroup = GroupDatabase.readDatabase.query(true, "group_table", new String[]{"groupid"}, null, null, null, null, null, null);
                if (cGroup != null && cGroup.moveToFirst() && cGroup.getCount() > 0) {
                    do {
                        String gidstr = cGroup.getString(cGroup.getColumnIndex("groupid"));
                        groups.add(gidstr);
                    } while (cGroup.moveToNext());
                }
                // The cursor is closed before any request is made, so the network calls below do
                // not hold it open.
                if (cGroup != null) cGroup.close();
                // Each group gets its own requestGroupInfo call with argument 1, the same call
                // that syncGroup makes for a single group.
                for (String gid : groups) sipProvider.requestGroupInfo(gid, 1);
            }
        });
    }

    public void syncGroup(String gidstr) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (sipProvider == null) return;
                sipProvider.requestGroupInfo(gidstr, 1);
            }
        });
    }


    /**
     * Only a 403 whose Reason header yields non-empty text= content opens a dialog. That dialog is
     * also asked to send a logout event.
     */
    public void handleSipError(int errorCode, String sipError) {
        ByteArray sipErrorBA = new ByteArray(sipError);
        ByteArray message = new ByteArray(400);
        int index = sipErrorBA.iTelStrstr("Reason: ");
        if (index > 0) sipErrorBA.getStrValueUptoSlashR("text=", message, 300);
        if (!message.isEmpty() && errorCode == 403) {
            String messageStr = message.toString();
            // Surrounding quotes are removed, so "imei not allowed" in quotes becomes imei not
            // allowed, which is swapped for the localized already-logged-in text. A message that
            // is just one quote ends up empty.
            if (messageStr.startsWith("\"")) messageStr = messageStr.substring(1);
            if (messageStr.length() > 1 && messageStr.endsWith("\"")) messageStr = messageStr.substring(0, messageStr.lastIndexOf("\""));

            Intent intent = new Intent(DialerService.this, AlertDialogActivity.class);
            if (messageStr.equalsIgnoreCase("imei not allowed")) intent.putExtra("message", getString(R.string.already_logged_in_another_device));
            else intent.putExtra("message", messageStr);

            intent.putExtra("sendLogoutEvent", true);
            // NEW_TASK is required to start an activity from a Service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
    public void sendConferenceExit() {
        // The exit extra is sent with an empty string as its value.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvalio.dialer.broadcastfromdialer.video.conference").putExtra("exit", ""));
    }


    private static void updateCallTime(long callTime) {
        // Skipped when no default DataHelper instance exists.
        if (DataHelper.getDefaultInstance() != null)  DataHelper.getDefaultInstance().setLastExitTime(callTime);
    }

    private void sendHoldRequest(String id, int action) {
        JSONObject json = buildHoldRequest(id, action);
        // Nothing is sent when no call session matches the id.
        if (json != null) {
            ThreadHelper.execute(() -> sendJson(json));
        }
    }

    private JSONObject buildHoldRequest(String callId, int action) {
        CallSession callInfo = CallSessionManager.getExistingInstance().getSession(callId);
        if (callInfo == null) return null;

        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("type", 209);
        jsonMap.put("uid", AppPrefs.getUsername());
        // The to and ftag fields come from the session's answer and contact buffers. Below, video
        // and mic are fixed at -1 and hold carries the action.
        jsonMap.put("to", callInfo.answerBuffer.toString());
        jsonMap.put("ftag", callInfo.contactBuffer.toString());
        jsonMap.put("cid", callId);
        jsonMap.put("imei", NetworkUtil.getDeviceId(this));
        JSONObject json = new JSONObject(jsonMap);

        try {
            // These keys are added after construction because JSONObject.put declares
            // JSONException, and the catch only prints it.
            json.put("video", -1);
            json.put("mic", -1);
            json.put("hold", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    private static void sendJson(JSONObject json) {
        if (webSocketManager != null) webSocketManager.send(json);
    }

    static void scheduleBackgroundTask(DialerService service) {
        // Requires service.executor to be set. runBackgroundTask then runs on that executor, not
        // on the caller's thread.
        service.executor.execute(() -> service.runBackgroundTask());
    }

    // Places the call only when a network is available and, if so set, only over Wi-Fi
    static void placeCallIfAllowed(DialerService service, String number, int callType, boolean isVideo) {
        try {
            // There are three outcomes: no network shows the network dialog text, Wi-Fi-only mode
            // without Wi-Fi shows the Wi-Fi error, and otherwise placeCall runs. The Wi-Fi-only
            // preference defaults to false.
            if (NetworkUtil.isConnected(service)) {
                if (service.prefs.getBoolean("calls_and_data_only_in_wifi_networks", false)) {
                    if (NetworkUtil.isWifiConnected(service)) {
                        service.placeCall(number, callType, isVideo);
                        return;
                    }
                    service.showErrorMessage(service.getString(R.string.wifi_error_message));
                    return;
                }
                service.placeCall(number, callType, isVideo);
                return;
            }
            service.showErrorMessage(service.getString(R.string.network_dialog_content));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    // Hands the call to the system dialer when call-through is enabled
    static void dialCallThrough(DialerService service, String number) {
        // When CALLTHROUGH is off, the method does nothing.
        if (SIPProvider.getInstance().CALLTHROUGH) {
            service.callLogEntry.number = number;
            service.callLogEntry.time = System.currentTimeMillis();
            service.callLogEntry.callType = 3;
            // These static flags are process-wide: callThroughActive is set and autoAnswer is
            // cleared for every later reader.
            callThroughActive = true;
            autoAnswer = false;
            Intent intent = new Intent("android.intent.action.DIAL");
            // The number is formatted against the stored username, which defaults to an empty
            // string.
            Uri uri = Uri.parse("tel:" + NetworkUtil.formatNumber(number, service.prefs.getString("username", "")));
            // The outgoing-call broadcast goes out at once, while the dialer activity starts 300
            // ms later on handler2.
            service.sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall"));
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    service.startActivity(intent);
                }
            }, 300L);
        }
    }

    static void stopForegroundService(DialerService service) {
        // cleanUp runs on backgroundExecutor alongside the foreground teardown below, so the two
        // are not ordered against each other.
        service.backgroundExecutor.execute(() -> service.cleanUp());
        try {
            // Notifications are removed both before and after stopForeground. Any exception in
            // this block is ignored.
            service.removeNotifications();
            service.stopForeground(true);
            service.removeNotifications();
        } catch (Exception e) {}
    }

    static void openChatIfIdle(DialerService service, String number) {
        // The chat window opens only in the INITIATING or READY call state; any other state does
        // nothing.
        if (SIPProvider.callState == CallState.INITIATING || SIPProvider.callState == CallState.READY) {
            ChatWindowLauncher.open(service, number, false, false, false);
        }
    }
}
