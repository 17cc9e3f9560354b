/*
 * An Android service that ties the dialer's background signalling into the app. It restarts
 * registration on broadcasts, runs UDP directory searches on an executor, loads recent contacts in
 * an AsyncTask, and shows call notifications through a reusable Runnable. Incoming web socket JSON
 * is dispatched first on "rType" (responses) and then on "type" (events). The dispatch updates
 * shared static state such as WebSocketSignallingManager.numberSet and pendingNumbers, writes
 * presence to AppPrefs, and stores call logs and system messages through DataHelper.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.dialer.call.AVConferenceCallActivity;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.SubscriberEntry;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.service.commander.CommandListener;
import com.elvalio.itelmobiledialer.signalling.LastContacts;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AudioHelper;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.websocket.WebSocketSignallingManager;
import com.elvalio.itelmobiledialer.xdatabase.GroupDatabase;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialerService extends Service implements ProfileManager.DownloadListener, ProfileManager.ResultListener, ProfileManager.PictureSelectListener, ProfileManager.ValueListener, CommandListener {

    /**
     * getService is static, so it needs no binder object and reads the static instance field at
     * the moment of the call rather than one captured when the binder was made.
     */
    public final class LocalBinder extends Binder {
        static DialerService getService() {
            return instance;
        }
    }

    public static boolean callThroughActive = false;
    /**
     * Volatile covers only the reference; the list itself is cleared and refilled in place by the
     * type 212 handler in webSocketListener.
     */
    public static volatile ArrayList<String> pendingNumbers = new ArrayList<>();
    private static volatile WebSocketSignallingManager webSocketManager = null;
    /**
     * Used by contactSearchReceiver to run SearchContactRunnable, so it must be assigned before
     * that receiver gets a matching broadcast, or execute throws a NullPointerException.
     */
    ExecutorService executor;
    private int didAttempts;
    private boolean didSettingOk = false;
    boolean busy = false;

    Intent pendingIntent = null;
    private SubscriberEntry callTimer = new SubscriberEntry();
    /**
     * Reacts to any broadcast it is registered for without checking the action, calling
     * startRegistration each time.
     */
    private BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            DialerService.this.startRegistration();
        }
    };

    FileRetryManager callHandler;
    public ArrayList<String> pendingNumbers2 = new ArrayList<>();
    /**
     * Only the GET_CONTACT_SEARCH_LIST_ACTION action is handled; a missing query extra yields
     * null, which is passed on to the runnable unchanged.
     */
    private BroadcastReceiver contactSearchReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("GET_CONTACT_SEARCH_LIST_ACTION".equals(intent.getAction())) {
                String stringExtra = intent.getStringExtra("CONTACT_SEARCH_QUERY_NAME");
                DialerService.this.executor.execute(new SearchContactRunnable(stringExtra));
            }
        }
    };

    // Sends a directory search request over UDP and starts the thread that waits for its timeout.
    public final class SearchContactRunnable implements Runnable {
        String query;

        public SearchContactRunnable(String query) {
            this.query = query;
        }

        @Override
        public final void run() {
            // All search state lives on the single contactSearchTask of sipProvider, so each new
            // search overwrites the query, timeout task, search util and thread fields of the one
            // before it.
            ContactSearchTask searchTask = DialerService.this.sipProvider.contactSearchTask;
            String str = this.query;

            try {
                searchTask.query = str;
                Log.v("sendLabelRequest", "sendSearchContactRequest " + str);
                // Earlier results are cleared before the request goes out, so replies to this
                // query do not mix with those of a previous search.
                DirectorySearchActivity.searchResults.clear();
                // The timeout task is stamped with the current time, which marks when this search
                // began.
                searchTask.timeoutTask = searchTask.new TimeoutTask(System.currentTimeMillis());
                searchTask.searchUtil = new SearchContactUtil();
                searchTask.queryText = str;
                // buildRequest writes the request into this fixed 1000-byte buffer and returns how
                // many bytes it used; the packet sends only those first length bytes.
                byte[] buffer = new byte[1000];
                int length = searchTask.buildRequest(buffer, str);
                DatagramPacket packet = new DatagramPacket(buffer, length);
                packet.setSocketAddress(searchTask.udpClient.remoteAddress);
                searchTask.udpClient.send(packet);
                // The timeout thread starts only after send returns; if any earlier step throws,
                // the stack trace is printed and no thread starts, though fields set before the
                // failure keep their new values.
                searchTask.searchThread = new Thread(searchTask.timeoutTask);
                searchTask.searchThread.start();
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }
    }

    /**
     * Background job that reloads the last contacts and then wakes a thread waiting on
     * LastContacts.lock.
     */
    final class SubscribeTask extends AsyncTask {
        private SubscribeTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return subscribe();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns null, so the cast to Void cannot fail.
            super.onPostExecute((Void) result);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        private Void subscribe() {
            LastContacts.contacts = LastContacts.load(DialerService.this);
            Log.i("SubscribeThread", "lastContacts size : " + LastContacts.list.size());
            try {
                // notify must be called while holding the lock's monitor, or it throws
                // IllegalMonitorStateException; it wakes just one waiting thread. Both the normal
                // path and the catch return null.
                synchronized (LastContacts.lock) {
                    LastContacts.lock.notify();
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }
    }

    TagLogger messageQuoteLogger = new TagLogger("messageQuote");
    TagLogger fileDebugLogger = new TagLogger("fileDebugLogger");
    TagLogger progressLogger = new TagLogger("ProgressLogger");
    boolean connected = false;
    /**
     * Plain holder for a queued entry: two strings, a body, a code and flags, stored as given.
     */
    final class PendingEntry {
        String sender;
        String message;
        String body;
        int code;
        int flags;

        public PendingEntry(String sender, String message, String body, int code, int flags) {
            this.sender = sender;
            this.message = message;
            this.body = body;
            this.code = code;
            this.flags = flags;
        }
    }

    /**
     * Plain holder that pairs a sender and number with a call id, kind and flags.
     */
    final class PendingMessage {
        String callId;
        int kind;
        int flags;
        String sender, number;

        public PendingMessage(String sender, String number, String callId, int kind, int flags) {
            this.sender = sender;
            this.number = number;
            this.callId = callId;
            this.kind = kind;
            this.flags = flags;
        }
    }

    /**
     * Reusable task: setParams must fill the fields before run, otherwise showNotification
     * receives nulls and zeros; it can be given new values and run again.
     */
    final class CallRequest implements Runnable {
        String callId;
        String displayName;
        int callType;
        int burnTime;
        int codec;
        String from;
        boolean isVideo;


        public final void setParams(String from, String displayName, String callId, int callType, int codec, boolean isVideo,
                                    int burnTime) {
            this.from = from;
            this.displayName = displayName;
            this.callId = callId;
            this.callType = callType;
            this.codec = codec;
            this.isVideo = isVideo;
            this.burnTime = burnTime;
        }


        @Override
        public final void run() {
            showNotification(this.from, this.displayName, this.callId, this.callType, this.codec, this.isVideo, this.burnTime);
        }
    }

    ArrayList<PendingEntry> pendingEntries;
    AudioHelper audioHelper;
    TagLogger seenLogger = new TagLogger("seenSending");
    int retries = 0;
    public static boolean debugMode = false;
    public static boolean notificationsEnabled = true;
    /**
     * Read when the class loads, so AppContextHolder.context must already be set by the time
     * DialerService is first touched.
     */
    public static String billingUrl = AppContextHolder.context.getString(R.string.billingUrl);
    public static boolean isEnabled = true;

    /**
     * Handles web socket messages. A message with "rType" is a response, a message with only
     * "type" is an event, and one with neither is ignored. Any exception that escapes the branches
     * shows an "Invalid response" toast, logs the message and disconnects.
     */
    WebSocketSignallingManager.MessageListener webSocketListener = new WebSocketSignallingManager.MessageListener() {
        // Counts consecutive failed logins across messages; a successful login resets it to 0.
        int loginFailures = 0;


        @Override
        public final void showProgress() {
            Log.e("DialerService", "Connection error");
        }


        @Override
        public final void onError() {
            Log.e("DialerService", "Connection closed");
        }


        @Override
        public final void onMessage(JSONObject message) {
            Log.d("StartActivity", "Response in web socket : " + message);
            try {
                if (message.has("rType")) {
                    // Unknown rType values match no case, so the switch ends and nothing happens.
                    switch (message.getInt("rType")) {
                        case 0:
                            // Any status other than 200 is a failed login. Every failure
                            // disconnects, but the toast, clearing of numberSet and refresh
                            // command happen only once the count exceeds 10: failures 1 to 10 only
                            // disconnect, and the 11th also shows the toast.
                            if (message.getInt("sts") != 200) {
                                String description = message.has("desc") ? message.getString("desc") : null;
                                int failures = this.loginFailures + 1;
                                this.loginFailures = failures;
                                if (failures > 10) {
                                    ToastUtil.show("Login Failed" + (description == null ? "" : " : " + description));
                                    WebSocketSignallingManager.numberSet.clear();
                                    DialerService.this.sendServiceCommand("fetchRunningGroupCalls", "");
                                }
                                Log.e("DialerService", "Login Failed" + (description != null ? " : " + description : ""));
                                WebSocketSignallingManager.disconnect();
                                return;
                            }
                            Log.i("DialerService", "Login successfull");
                            this.loginFailures = 0;
                            // After a successful login the caller id is requested and running
                            // group calls are fetched before presence is stored.
                            DialerService.this.getCallerId();
                            DialerService.this.fetchRunningGroupCalls();
                            // Here "av" is stored as its raw string, while type 49 events map a
                            // numeric "av" to a status name.
                            if (message.has("av")) {
                                AppPrefs.setPresenceStatus(message.optString("av"));
                            }
                            if (message.has("nt")) {
                                AppPrefs.setPresenceNote(message.optString("nt"));
                                return;
                            }
                            return;
                        // The numeric gid is turned into a decimal string before it is added, e.g.
                        // 42 becomes "42", so it matches string group ids elsewhere.
                        case 200:
                            if (message.getInt("sts") == 200) {
                                WebSocketSignallingManager.numberSet.add("" + message.getLong("gid"));
                                return;
                            }
                            return;
                        // numberSet is rebuilt from scratch, keeping only groups whose local
                        // member count is exactly 1. If parsing fails partway, groups added before
                        // the failure stay, and the refresh command is still sent.
                        case 202:
                            if (message.getInt("sts") == 200) {
                                WebSocketSignallingManager.numberSet.clear();
                                try {
                                    JSONArray groups = message.getJSONArray("body");
                                    for (int index = 0; index < groups.length(); index++) {
                                        String groupId = ((JSONObject) groups.get(index)).getString("gid");
                                        if (DataHelper.getDefaultInstance().getGroupMemberCount(groupId) == 1) {
                                            WebSocketSignallingManager.numberSet.add(groupId);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                DialerService.this.sendServiceCommand("fetchRunningGroupCalls", "");
                                return;
                            }
                            return;
                    }
                } else if (!message.has("type")) {
                    return;
                } else {
                    // Event types handled are 49, 201, 205, 209, 212 and 250; any other type is
                    // ignored.
                    int type = message.getInt("type");
                    if (type != 49) {
                        if (type != 201) {
                            if (type == 205) {
                                ToastUtil.show(DialerService.this.getString(R.string.conference_call_terminated));
                                String groupId = message.getString("gid");
                                WebSocketSignallingManager.numberSet.remove(groupId);
                                DialerService.this.sendServiceCommand("fetchRunningGroupCalls", "");
                                // Duration stays 0 when body or its "dur" field is absent; it is
                                // multiplied by 1000 before formatting and storing, e.g. dur 90
                                // becomes 90000.
                                long duration = 0;
                                if (message.has("body") && message.getJSONObject("body").has("dur")) {
                                    duration = message.getJSONObject("body").getLong("dur");
                                }
                                boolean hasGroupKeys = DataHelper.getDefaultInstance().hasGroupKeys(groupId);
                                String formattedDuration = NetworkUtil.formatDuration(1000 * duration).toString();
                                // The message id joins the duration, the group id and a unique
                                // suffix, e.g. duration 90 and group "g1" give "90g1" followed by
                                // the suffix; the group-key flag is passed as 1 or 0.
                                DataHelper.getDefaultInstance().createSystemMessage((duration + groupId) + NetworkUtil.uniqueSuffix(), groupId, "Last conference call duration was: " + formattedDuration, hasGroupKeys ? 1 : 0, System.currentTimeMillis());
                                SubscriberEntry subscriberEntry = new SubscriberEntry();
                                Cursor query = GroupDatabase.readDatabase.query(true, "group_table", new String[]{"groupname"}, "groupid=?", new String[]{groupId}, null, null, null, null);
                                // The name is null when the cursor is null or empty; the cursor is
                                // closed once the name has been read.
                                String groupName = (query == null || !query.moveToFirst() || query.getCount() <= 0) ? null : query.getString(query.getColumnIndex("groupname"));
                                if (query != null) {
                                    query.close();
                                }
                                // The call log row stores the group name as number, the current
                                // time as a string in name, the duration in milliseconds as
                                // startTime, type 4 and the group id as accountId.
                                subscriberEntry.number = groupName;
                                subscriberEntry.name = "" + System.currentTimeMillis();
                                subscriberEntry.rate = 0.0d;
                                subscriberEntry.startTime = 1000 * duration;
                                subscriberEntry.isVerified = true;
                                subscriberEntry.lastSeenTime = System.currentTimeMillis();
                                subscriberEntry.endTime = 0L;
                                subscriberEntry.type = 4;
                                subscriberEntry.accountId = groupId;
                                DataHelper.getDefaultInstance().insertCallLog(subscriberEntry);
                                DialerService.this.audioHelper.reset();
                                return;
                            }
                            if (type != 209) {
                                // The list is replaced with every member except the current user.
                                // A message without "mems" is ignored. A missing "cid" throws
                                // after the list is already updated, which reaches the outer catch
                                // and disconnects.
                                if (type == 212) {
                                    if (message.has("mems")) {
                                        JSONArray members = message.getJSONArray("mems");
                                        DialerService.pendingNumbers.clear();
                                        for (int index = 0; index < members.length(); index++) {
                                            String member = ((JSONObject) members.get(index)).getString("mem");
                                            if (!AppPrefs.getUsername().equals(member)) {
                                                DialerService.pendingNumbers.add(member);
                                            }
                                        }
                                        String callId = message.getString("cid");
                                        DialerService.this.broadcastCallStarted(callId);
                                        return;
                                    }
                                    return;
                                } else if (type != 250) {
                                    return;
                                } else {
                                    // A message with a call id is handed whole to handleCall as a
                                    // string. One with only a group id resets audio and marks the
                                    // group only when its local member count is 1.
                                    if (message.has("cid")) {
                                        DialerService.this.handleCall(message.toString());
                                        return;
                                    } else if (message.has("gid")) {
                                        DialerService.this.audioHelper.reset();
                                        String groupId = message.getString("gid");
                                        if (DataHelper.getDefaultInstance().getGroupMemberCount(groupId) == 1) {
                                            WebSocketSignallingManager.numberSet.add(groupId);
                                            DialerService.this.sendServiceCommand("fetchRunningGroupCalls", "");
                                            return;
                                        }
                                        return;
                                    } else {
                                        return;
                                    }
                                }
                            } else {
                                // Video state change of a one-to-one call
                                try {
                                    // Applies only to one-to-one calls: there must be no gid and
                                    // there must be a cid. A missing "uid" throws here and is
                                    // caught locally, so it prints a trace without disconnecting;
                                    // a video value of -1 is not broadcast.
                                    if (!message.has("gid") && message.has("cid")) {
                                        String callId = message.getString("cid");
                                        String userId = message.getString("uid");
                                        if (message.has("video")) {
                                            int video = message.getInt("video");
                                            if (video != -1) {
                                                DialerService.this.broadcastVideoStatus(userId, callId, video);
                                            }
                                        }
                                    }
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                        } else if (message.has("gid")) {
                            String groupId = message.getString("gid");
                            // Video defaults to 1 when the event carries no "video" field.
                            int video = message.has("video") ? message.getInt("video") : 1;
                            WebSocketSignallingManager.numberSet.add(groupId);
                            DialerService.this.sendServiceCommand("fetchRunningGroupCalls", "");
                            // A call to the group is placed automatically only if resetState
                            // returns false and the call state is READY or INITIATING.
                            if (!AVConferenceCallActivity.resetState() && (SIPProvider.callState == CallState.READY || SIPProvider.callState == CallState.INITIATING)) {
                                DialerService.this.sendCallAction("makecall", groupId, "", false, video);
                            }
                            return;
                        } else {
                            return;
                        }
                    } else if (message.has("body")) {
                        JSONObject body = message.getJSONObject("body");
                        DialerService dialerService = DialerService.this;
                        try {
                            if (body.has("av")) {
                                int availability = body.getInt("av");
                                // Codes map 1 to away, 2 to busy, 3 to offline and 4 to
                                // donotdisturb; any other value, e.g. 0, becomes available.
                                AppPrefs.setPresenceStatus(availability != 1 ? availability != 2 ? availability != 3 ? availability != 4 ? "available" : "donotdisturb" : "offline" : "busy" : "away");
                            }
                            if (body.has("nt")) {
                                AppPrefs.setPresenceNote(body.getString("nt"));
                            }
                            // A "pup" of 1 requests the profile picture again, using the caller id
                            // and password.
                            if (body.has("pup") && body.getInt("pup") == 1) {
                                new ProfileManager(dialerService).requestProfileInfo(ProfileManager.profilePictureUrl, dialerService.getCallerId(), dialerService.getPassword(), null);
                            }
                            if (!body.has("cont")) {
                                return;
                            }
                            try {
                                // A block value of 0 removes the member from the block list and
                                // any other value adds it. A failure is caught here, so the block
                                // list broadcast is still sent and the outer handler does not
                                // disconnect.
                                if (body.getJSONObject("cont").getInt("block") == 0) {
                                    DataHelper.getInstance(dialerService).deleteBlockContact(body.getJSONObject("cont").getString("mem"));
                                } else {
                                    DataHelper.getInstance(dialerService).addBlockContact(body.getJSONObject("cont").getString("mem"));
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                            LocalBroadcastManager.getInstance(dialerService).sendBroadcast(new Intent("GET_BLOCK_CONTACT_LIST_ACTION"));
                            return;
                        } catch (Exception e3) {
                            e3.printStackTrace();
                            return;
                        }
                    } else {
                        return;
                    }
                }
            } catch (Exception e4) {
                // Failures caught inside inner branches never reach this handler; only errors
                // outside those inner try blocks lead to the toast and disconnect.
                ToastUtil.show("Invalid response: " + message.toString());
                Log.e("DialerService", "Invalid response from wss: " + message.toString());
                WebSocketSignallingManager.disconnect();
                e4.printStackTrace();
            }
        }
    };
}
