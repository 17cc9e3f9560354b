/*
 * Keeps the dialer's long-lived Android service: static flags and a static instance that other
 * code reads, small holder and task types for calls, searches and pending messages, and a
 * broadcast receiver that turns intent extras into call, chat, file-transfer and group actions.
 * The receiver reads one Bundle per intent and tests its keys in a fixed if/else order, so it acts
 * only on the first key that matches. Requests go to the executor, to handler2, or straight to
 * sipProvider and its request handler, chat sender and file sender. File downloads and uploads
 * pass this service as the listener, so their results come back through the ProfileManager
 * listener interfaces it implements. When the provider is not registered or the network is down,
 * the first-send SMS branches store the text as a Conversation row through DataHelper instead of
 * sending it.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.database.Conversation;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.filetransfer.HttpFileTransfer;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.MessageTextHelper;
import com.elvalio.itelmobiledialer.ims.message.retry.RetryHandler;
import com.elvalio.itelmobiledialer.media.VideoPipeline;
import com.elvalio.itelmobiledialer.media.WebRTCEchoCanceller;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.service.commander.CommandListener;
import com.elvalio.itelmobiledialer.service.FileRetryManager;
import com.elvalio.itelmobiledialer.signalling.LastContacts;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.CallSessionManager;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.xdatabase.dao.GroupMessageDao;
import com.elvalio.itelmobiledialer.xdatabase.dao.MessageDao;

import java.io.File;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Implements the ProfileManager download, result, picture-select and value listener interfaces
 * plus CommandListener, which is why the receiver can hand DialerService.this to
 * HttpFileTransfer.download and HttpFileTransfer.upload as the callback target.
 */
public class DialerService extends Service implements ProfileManager.DownloadListener,
        ProfileManager.ResultListener, ProfileManager.PictureSelectListener, ProfileManager.ValueListener,
        CommandListener {
    public static boolean installed = false;
    public static boolean debugMode = false;
    public static boolean isEnabled = true;
    public static boolean imEnabled = true;
    /**
     * Static handle to the running service. LocalBinder.getService returns it,
     * DataHelper.getInstance is given it for database work, and the STOP_SERVICE command stops it.
     * It is null until it is assigned, so those uses need the service to be set up first.
     */
    public static DialerService instance = null;
    public static Object lock = new Object();
    public static boolean notificationsEnabled = true;
    /**
     * Declared volatile so a value written on one thread is visible to reads on other threads
     * without a lock.
     */
    public static volatile boolean callInProgress = false;
    CallManager callManager;
    FileRetryManager fileRetryManager;
    AudioManager audioManager;
    Handler handler;
    ArrayList<PendingEntry> pendingEntries;
    /**
     * Runs the sign-up, voice-call, PIN verification, call-forward and status-change runnables
     * away from the receiver. It must exist before any of those commands arrive, because the
     * receiver calls execute on it without a null check.
     */
    ExecutorService executor;
    SIPProvider sipProvider;
    /**
     * Target for the logout runnable. It starts null, so it has to be assigned before a
     * log_out_request command is received.
     */
    public ServiceHandler handler2 = null;
    boolean busy = false;
    TagLogger confideChatLogger = new TagLogger("ConfideChat");
    // Request code 103: log out
    Runnable logoutRunnable = new Runnable() {
        @Override
        public final void run() {
            // The logout request is skipped when no provider exists, so a logout that arrives
            // before the provider is created does nothing.
            if (sipProvider != null) {
                sipProvider.requestHandler.sendRequest(103, "");
            }
        }
    };
    // Request code 102: voice call verification
    Runnable voiceCallRunnable = new Runnable() {
        @Override
        public final void run() {
            // Unlike the logout runnable, this one has no null check, so sipProvider must already
            // exist when a voicecall command runs it.
            sipProvider.requestHandler.sendRequest(102, null);
        }
    };
    /**
     * Handed to showRunningCallNotification by the showRunningCallNotification command. Its
     * initializer leaves it null, and it stays null until something assigns it.
     */
    Intent runningCallIntent = null;
    /**
     * Logs the fileupload broadcast and its array before the array is checked.
     */
    TagLogger fileDebugLogger = new TagLogger("fileDebugLogger");
    /**
     * When true, a GET_REGISTRATION_STATUS command also calls onStunProcessed after it reports the
     * registration state.
     */
    boolean connected = false;

    /**
     * Chooses the transport for sendFile. Every sendFile call in the receiver passes
     * FILE_SENDING_USING_HTTP.
     */
    public enum FileSendingType {
        FILE_SENDING_USING_RTP,
        FILE_SENDING_USING_HTTP
    }

    /**
     * Holds one search query and, when run, starts a directory search through the provider's
     * request handler. It reads sipProvider when it runs, not when it is built, so the provider
     * must exist at run time.
     */
    public final class ContactSearchRunnable implements Runnable {
        String query;

        public ContactSearchRunnable(String query) {
            this.query = query;
        }

        @Override
        public final void run() {
            // Stores the query in both searchQuery and lastQuery before sending. A fresh
            // SearchContactUtil replaces any earlier one, so helper state from a previous search
            // is not reused.
            RequestHandler requestHandler = sipProvider.requestHandler;
            String searchQuery = query;
            try {
                requestHandler.searchQuery = searchQuery;
                Log.v("sendLabelRequest", "sendSearchContactRequest " + searchQuery);
                // Empties the shared result list first, so it only collects entries that arrive
                // after this request.
                DirectorySearchActivity.searchResults.clear();
                // Stamps the timeout task with the current time and starts its thread before the
                // packet goes out, so the timing starts ahead of the send.
                requestHandler.timeoutTask = requestHandler.new TimeoutTask(System.currentTimeMillis());
                requestHandler.contactUtil = new SearchContactUtil();
                requestHandler.lastQuery = searchQuery;
                requestHandler.timeoutThread = new Thread(requestHandler.timeoutTask);
                requestHandler.timeoutThread.start();

                // Build Search Packet
                byte[] searchResultBuf = new byte[1000];
                int requestSize = requestHandler.buildSearchRequest(searchResultBuf, searchQuery);
                DatagramPacket requestPacket = new DatagramPacket(searchResultBuf, requestSize);
                // Addresses the packet to the socket client's server address and sends it through
                // that same client.
                requestPacket.setSocketAddress(requestHandler.socketClient.serverAddress);
                requestHandler.socketClient.send(requestPacket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain holder for a sender, message, body, code and flags, filled only through the
     * constructor. The service keeps a list of these in pendingEntries.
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
     * Plain holder for a sender, number, call id, kind and flags, filled only through the
     * constructor.
     */
    final class PendingMessage {
        String sender;
        String number;
        String callId;
        int kind;
        int flags;

        public PendingMessage(String sender, String number, String callId, int kind, int flags) {
            this.sender = sender;
            this.number = number;
            this.callId = callId;
            this.kind = kind;
            this.flags = flags;
        }
    }

    /**
     * Reusable call request: set stores the arguments and run forwards them unchanged to
     * sendCallRequest. Because the fields persist between runs, set must be called before each
     * run. Running the same instance twice repeats the last stored request.
     */
    final class CallRequestTask implements Runnable {
        String command;
        String number;
        String extra;
        int code;
        int status;
        int videoStatus;
        boolean isConference;

        public final void set(String command, String number, String extra, int code, int status,
                boolean isConference, int videoStatus) {
            this.command = command;
            this.number = number;
            this.extra = extra;
            this.code = code;
            this.status = status;
            this.isConference = isConference;
            this.videoStatus = videoStatus;
        }

        @Override
        public final void run() {
            sendCallRequest(command, number, extra, code, status, isConference, videoStatus);
        }
    }

    /**
     * Loads the recent-contacts list on an AsyncTask background thread and then wakes one thread
     * waiting on LastContacts.lock. Its constructor is private, so only code inside DialerService
     * can create it.
     */
    final class SubscribeTask extends AsyncTask<Void, Object, Void> {
        private SubscribeTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Delegates to loadLastContacts and returns its null result, since the task produces
            // no value.
            return loadLastContacts();
        }

        /**
         * The post-execute and pre-execute hooks add nothing beyond the base AsyncTask behaviour.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        private Void loadLastContacts() {
            // LastContacts.load replaces currentContacts, while the log line reports the size of
            // lastContactList, a separate static list.
            LastContacts.currentContacts = LastContacts.load(DialerService.this);
            Log.i("SubscribeThread", "lastContacts size : " + LastContacts.lastContactList.size());
            try {
                // Calls notify while holding LastContacts.lock, as Java requires. It wakes at most
                // one waiter, and any exception here is swallowed so the task still finishes.
                synchronized (LastContacts.lock) {
                    LastContacts.lock.notify();
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Binder whose getService returns the static instance rather than a reference kept by the
     * binder. It therefore yields null whenever instance is null.
     */
    public static final class LocalBinder extends Binder {
        static DialerService getService() {
            return DialerService.instance;
        }
    }

    // Dispatches the commands that the app sends to this service as broadcast extras.
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {

        // Reads the intent's extras and acts on the first key found in the if/else chain below. An
        // intent with no extras is ignored, and an intent carrying two command keys runs only the
        // earlier branch. Most branches run directly inside onReceive; only a few hand work to the
        // executor or handler2.
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle b = intent.getExtras();
            if (b != null) {
                // Matches requesttype without regard to case, so "SignUp" and "signup" both start
                // sign-up. An unknown or null value does nothing.
                if (b.containsKey("requesttype")) {

                    String requestType = b.getString("requesttype");

                    if (requestType != null) {

                        if (requestType.equalsIgnoreCase("signup")) {
                            // These four requests run on the executor, so the receiver returns
                            // without waiting for the network request.
                            executor.execute(signUpRunnable);
                        } else if (requestType.equalsIgnoreCase("voicecall")) {
                            executor.execute(voiceCallRunnable);
                        } else if (requestType.equalsIgnoreCase("pinverification")) {
                            executor.execute(pinVerificationRunnable);
                        } else if (requestType.equalsIgnoreCase("didForwardCallRunnable")) {
                            executor.execute(callForwardRunnable);
                        } else if (requestType.equalsIgnoreCase("log_out_request")) {
                            // Logout alone is posted to handler2 instead of the executor, so it
                            // runs on that handler's thread.
                            handler2.post(logoutRunnable);
                        }
                    }
                } else if (b.containsKey("force_update_groups_after_backup_restore")) {
                    updateAllGroups();
                } else if (b.containsKey("FORCE_UPDATE_GROUP_INFO")) {

                    // Refreshes only the group whose id is this key's value, unlike the
                    // backup-restore key above, which refreshes every group.
                    String groupId = b.getString("FORCE_UPDATE_GROUP_INFO");
                    updateGroupInfo(groupId);
                } else if (b.containsKey("STOP_SIPPROVIDER")) {
                    // Each of these keys maps to one service method with no further checks in the
                    // receiver. The call-forwarding add/change key carries the new forwarding
                    // number as its value.
                    stopSipProvider();
                } else if (b.containsKey("login_request")) {
                    sendLoginRequest();
                } else if (b.containsKey("call_forwarding_query_request")) {

                    queryCallForwardingStatus();
                } else if (b.containsKey("call_forwarding_add_or_change_request")) {

                    String number = b.getString("call_forwarding_add_or_change_request");
                    setCallForwarding(number);
                } else if (b.containsKey("call_forwarding_disable_request")) {

                    cancelCallForwarding();
                } else if (b.containsKey("shownumber")) {
                    String queryNumber = b.getString("shownumber");
                    showNumber(queryNumber);
                } else if (b.containsKey("transfercall")) {

                    // The key's value is the transfer target, and callID names the call to
                    // transfer.
                    String number = b.getString("transfercall");
                    String callId = b.getString("callID");
                    transferCall(number, callId);
                } else if (b.containsKey("addcall")) {
                    String number = b.getString("addcall");
                    // isPaidCall is false when missing, because Bundle.getBoolean returns false
                    // for an absent key.
                    boolean isPaid = b.getBoolean("isPaidCall");
                    addCall(number, isPaid);
                } else if (b.containsKey("callswitch")) {
                    switchCall();
                } else if (b.containsKey("callmerge")) {
                    mergeCalls();
                } else if (b.containsKey("audiovideoswitch")) {
                    String number = b.getString("audiovideoswitch");
                    String callId = b.getString("callID");
                    // Toggles the media. A session whose media type is 0 is switched to video; any
                    // other value switches it back to audio.
                    if (CallSessionManager.getMediaType(callId) == 0) {
                        switchToVideo(number, callId);
                    } else {
                        switchToAudio(number, callId);
                    }

                } else if (b.containsKey("callswitchupdate")) {
                    String amount = b.getString("callswitchupdate");
                    String callId = b.getString("callID");
                    int callType = b.getInt("videostatus");

                    // Resends the amount and the videostatus int, which defaults to 0 when absent,
                    // with this user's caller id for the named call.
                    resendCallInfo(getCallerId(), amount, callId, callType);
                } else if (b.containsKey("sendp2pinfo")) {
                    String number = b.getString("sendp2pinfo");
                    String callId = b.getString("callid");
                    String callInfo = b.getString("p2p_info");
                    // Forwards the p2p info as a SIP message from this user's caller id to the
                    // given number and call id.
                    sendSipMessage(getCallerId(), number, callId, callInfo);
                } else if (b.containsKey("startcall")) {
                    String number = b.getString("startcall");
                    // dialNumber takes a media kind and a paid flag. startcall passes 0 and false,
                    // startvideocall passes 1 and false, and startpaidcall passes 0 and true.
                    dialNumber(number, 0, false);
                } else if (b.containsKey("startcallnew")) {
                    String number = b.getString("startcallnew");
                    String callId = b.getString("callid");
                    // The "new" variants carry a call id from the extras. The paid one passes true
                    // as the last argument to startCallNew, and the free one passes false.
                    startCallNew(number, callId, false);
                } else if (b.containsKey("startvideocall")) {
                    String number = b.getString("startvideocall");
                    dialNumber(number, 1, false);
                } else if (b.containsKey("startvideocallnew")) {
                    String number = b.getString("startvideocallnew");
                    String callId = b.getString("callid");
                    startVideoCallNew(number, callId);
                } else if (b.containsKey("startpaidcall")) {
                    String number = b.getString("startpaidcall");
                    dialNumber(number, 0, true);
                } else if (b.containsKey("startpaidcallnew")) {
                    String number = b.getString("startpaidcallnew");
                    String callId = b.getString("callid");
                    startCallNew(number, callId, true);
                } else if (b.containsKey("send183forcallid")) {
                    String callId = b.getString("send183forcallid");
                    send183ForCallId(callId);
                } else if (b.containsKey("callivr")) {
                    // Each special extension is a byte array held by the provider. An empty array
                    // means nothing is dialed; otherwise the array is turned into a String with
                    // the platform default charset and dialed as a voice call that is not paid.
                    if (SIPProvider.getInstance().IVR_EXTENSION.length != 0) {
                        String ivr_ext = new String(SIPProvider.getInstance().IVR_EXTENSION);
                        dialNumber(ivr_ext, 0, false);
                    }

                } else if (b.containsKey("callvoicemail")) {
                    if (SIPProvider.getInstance().VOICE_MAIL_EXTENSION.length != 0) {
                        String voicemail_ext = new String(SIPProvider.getInstance().VOICE_MAIL_EXTENSION);
                        dialNumber(voicemail_ext, 0, false);
                    }
                } else if (b.containsKey("callsupport")) {
                    if (SIPProvider.getInstance().SUPPORT_EXTENSION.length != 0) {
                        String support_ext = new String(SIPProvider.getInstance().SUPPORT_EXTENSION);
                        dialNumber(support_ext, 0, false);
                    }
                } else if (b.containsKey("makevideoconferencecall")) {
                    String groupid = b.getString("makevideoconferencecall");
                    int videoStatus = b.getInt("videoStatus");
                    // Dials the group id as a conference through makeCall, with an empty extra
                    // string and the videoStatus from the extras, which is 0 if absent.
                    makeCall("makecall", groupid, "", true, videoStatus);
                } else if (b.containsKey("fetchRunningGroupCalls")) {
                    // getCallerId is called here, but its return value is not used.
                    getCallerId();
                    fetchRunningGroupCalls();
                } else if (b.containsKey("acceptcall")) {
                    acceptCall(b.getString("acceptcall"));
                } else if (b.containsKey("rejectcall")) {
                    rejectCall();
                } else if (b.containsKey("start_retry_handler")) {
                    Log.w("Test", "Starting from dashboard");
                    // Starts the shared retry handler for this service's context.
                    RetryHandler.getInstance(DialerService.this).start();
                } else if (b.containsKey("sendsms")) {
                    Log.e("sending sms to user ", "from dialer service");
                    String[] otherNumbersWithCountryCode = b.getStringArray("to1");
                    // A missing recipient array ends the command before anything is built or
                    // stored.
                    if (otherNumbersWithCountryCode == null) return;
                    String message = b.getString("compose");

                    // The sent text is the user's caller id, a newline, then the body. The SMS
                    // branches all build the same prefix.
                    String messageToSend = getCallerId() + "\n" + message;
                    String groupId = b.getString("groupid");
                    String to = "";
                    // Formats each recipient against the caller id, joins them with commas, then
                    // cuts the trailing comma. With two recipients the string becomes "A,B," and
                    // then "A,B". The array needs at least one entry for that cut to work.
                    for (int i = 0; i < otherNumbersWithCountryCode.length; i++) {
                        to = to + NetworkUtil.formatNumber(otherNumbersWithCountryCode[i],
                                getCallerId()) + ",";
                    }

                    String toNumberString = to.substring(0, to.length() - 1);
                    Log.e(" toNumberString", "sendsms " + toNumberString);
                    // Sends at once only when a provider exists, it is registered and the network
                    // is up. The chat id joins the recipient string, the current time and a unique
                    // suffix, and 0L means no future delay.
                    if (sipProvider != null && SIPProvider.isRegistered
                            && otherNumbersWithCountryCode != null && NetworkUtil.isNetworkAvailable(DialerService.this)) {
                        String chatId = toNumberString + System.currentTimeMillis() + NetworkUtil.uniqueSuffix();
                        Log.e(" toNumberString", "sendsms " + chatId);
                        sipProvider.chatSender.sendSms(toNumberString, messageToSend, 0L, groupId, chatId, false);

                    } else {
                        // Otherwise nothing is sent. The message is stored locally as a
                        // Conversation row with a generated id of the same form, zero delay and
                        // lastMessageId 0.
                        Conversation conversation = new Conversation();
                        conversation.number = toNumberString;
                        conversation.time = System.currentTimeMillis();
                        conversation.message = messageToSend;
                        conversation.lastMessageId = 0;
                        conversation.callerId = toNumberString + System.currentTimeMillis() + NetworkUtil.uniqueSuffix();
                        conversation.futureTimeDifference = 0L;
                        conversation.groupId = groupId;
                        DataHelper.getInstance(instance).saveMessage(conversation);
                    }
                } else if (b.containsKey("backup")) {
                    String back = b.getString("backup");
                    // Runs only when the value is "found" and both the provider and the network
                    // are available. Otherwise the backup preference is left in place.
                    if (back.equals("found") && sipProvider != null
                            && NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                        // Asks the server for fresh info on every distinct group stored locally,
                        // passing each row's is_encrypted value.
                        Cursor cursor = DataHelper.getDefaultInstance().getDistinctGroups();
                        if (cursor.moveToFirst()) {
                            do {
                                String groupId =
                                        cursor.getString(cursor.getColumnIndex("groupid"));
                                int isEncrypted = cursor.getInt(cursor.getColumnIndex("is_encrypted"));
                                sipProvider.requestGroupInfo(groupId, isEncrypted);
                            } while (cursor.moveToNext());
                        }
                        // Closes the cursor and removes the "backup" preference only after every
                        // group has been requested. commit writes the change synchronously.
                        cursor.close();
                        context.getSharedPreferences("DialerPref", 0).edit().remove("backup").commit();
                    }
                } else if (b.containsKey("sendsmsretry")) {
                    // Retry keeps the chat id from the original send (the "callerid" extra) and
                    // passes true as the retry flag. Unlike a first send, nothing is stored when
                    // the provider is unregistered, and the network is not checked.
                    String[] otherNumbersWithCountryCode = b.getStringArray("to1");
                    String message = b.getString("compose");
                    String messageToSend = getCallerId() + "\n" + message;

                    String groupId = b.getString("groupid");
                    if (otherNumbersWithCountryCode != null) {
                        String to = "";
                        for (int i = 0; i < otherNumbersWithCountryCode.length; i++) {
                            to = to + NetworkUtil.formatNumber(otherNumbersWithCountryCode[i],
                                    getCallerId()) + ",";
                        }
                        String toNumberString = to.substring(0, to.length() - 1);
                        String chatId = b.getString("callerid");
                        Log.e(" smsretryto", toNumberString);
                        if (sipProvider != null && SIPProvider.isRegistered
                                && otherNumbersWithCountryCode != null) {
                            Log.e(" smsretrycaller", "  " + chatId);
                            sipProvider.chatSender.sendSms(toNumberString, messageToSend, 0L, groupId, chatId, true);
                        }
                    }

                } else if (b.containsKey("sendsmsfromgroup")) {
                    // Group sends keep the trailing comma, so recipients "A" and "B" become
                    // "A,B,". Otherwise the send-or-store logic matches sendsms.
                    String[] otherNumbersWithCountryCode = b.getStringArray("to1");
                    String message = b.getString("compose");

                    String messageToSend = getCallerId() + "\n" + message;
                    String groupId = b.getString("groupid");
                    String to = "";
                    for (int i = 0; i < otherNumbersWithCountryCode.length; i++) {
                        to = to + NetworkUtil.formatNumber(otherNumbersWithCountryCode[i],
                                getCallerId()) + ",";
                    }

                    String toNumberString = to;
                    Log.e(" toNumberString", "sendsmsfromgroup " + toNumberString);
                    if (sipProvider != null && SIPProvider.isRegistered
                            && otherNumbersWithCountryCode != null && NetworkUtil.isNetworkAvailable(DialerService.this)) {
                        String chatId = toNumberString + System.currentTimeMillis() + NetworkUtil.uniqueSuffix();
                        Log.e(" toNumberString", " sendsmsfromgroup" + chatId);
                        sipProvider.chatSender.sendSms(toNumberString, messageToSend, 0L, groupId, chatId, false);

                    } else {
                        Conversation conversation = new Conversation();
                        conversation.number = toNumberString;
                        conversation.time = System.currentTimeMillis();
                        conversation.message = messageToSend;
                        conversation.lastMessageId = 0;
                        conversation.callerId = toNumberString + System.currentTimeMillis() + NetworkUtil.uniqueSuffix();
                        conversation.futureTimeDifference = 0L;
                        conversation.groupId = groupId;
                        DataHelper.getInstance(instance).saveMessage(conversation);
                    }
                } else if (b.containsKey("sms_staus_req")) {
                    // Each non-null id triggers one status query. Null entries are skipped, and a
                    // null array sends nothing.
                    String[] query_ids = b.getStringArray("query_ids");

                    Log.e("futu pending", "  " + (query_ids != null ? query_ids.length : 0));
                    if (query_ids != null) {
                        for (int i = 0; i < query_ids.length; i++) {
                            if (query_ids[i] != null) {
                                Log.e("futu pending", "  " + query_ids.length + "  " + query_ids[i]);
                                if (query_ids[i] != null) {
                                    sipProvider.chatSender.querySmsStatus(query_ids[i]);
                                }
                            }
                        }
                    }
                } else if (b.containsKey("sendfuturesms")) {
                    Log.d("ChatWindow", "sendFutureTextSMS broadcast received");
                    // Same flow as sendsms, but future_time_diff (0 when absent) is sent as the
                    // delay and is also stored on the offline Conversation.
                    String[] otherNumbersWithCountryCode = b.getStringArray("to1");
                    String message = b.getString("compose");

                    String messageToSend = getCallerId() + "\n" + message;
                    long timeDifference = b.getLong("future_time_diff");
                    String groupId = b.getString("groupid");
                    String to = "";
                    for (int i = 0; i < otherNumbersWithCountryCode.length; i++) {
                        to = to + NetworkUtil.formatNumber(otherNumbersWithCountryCode[i],
                                getCallerId()) + ",";
                    }

                    String toNumberString = to.substring(0, to.length() - 1);
                    Log.e(" toNumberString", "sendfuturesms" + toNumberString);
                    if (sipProvider != null && SIPProvider.isRegistered
                            && otherNumbersWithCountryCode != null && NetworkUtil.isNetworkAvailable(DialerService.this)) {
                        String chatId = toNumberString + System.currentTimeMillis() + NetworkUtil.uniqueSuffix();
                        Log.d("ChatWindow", "sendFutureTextSMS broadcast received :toNumbersString = " + toNumberString + "\ncomposeStr=" + messageToSend + "\ntimeDiff=" + timeDifference + "\ngroupId=" + groupId + "\ngenreateCallerId" + chatId);
                        Log.d("ChatWindow", "sendFutureTextSMS broadcast received and calling sipper");
                        sipProvider.chatSender.sendSms(toNumberString, messageToSend, timeDifference, groupId, chatId, false);

                    } else {
                        Conversation conversation = new Conversation();
                        conversation.number = toNumberString;
                        conversation.time = System.currentTimeMillis();
                        conversation.message = messageToSend;
                        conversation.lastMessageId = 0;
                        conversation.callerId = toNumberString + System.currentTimeMillis() + NetworkUtil.uniqueSuffix();
                        conversation.futureTimeDifference = timeDifference;
                        conversation.groupId = groupId;
                        DataHelper.getInstance(instance).saveMessage(conversation);
                    }
                } else if (b.containsKey("sendfuturesmsretry")) {
                    // Future retry reuses the original chat id and sends only when registered and
                    // online; otherwise it does nothing and stores nothing.
                    String[] otherNumbersWithCountryCode = b.getStringArray("to1");
                    String message = b.getString("compose");
                    String messageToSend = getCallerId() + "\n" + message;
                    long timeDifference = b.getLong("future_time_diff");

                    String groupId = b.getString("groupid");
                    String chatId = b.getString("callerid");
                    if (otherNumbersWithCountryCode != null) {
                        String to = "";
                        for (int i = 0; i < otherNumbersWithCountryCode.length; i++) {
                            to = to + NetworkUtil.formatNumber(otherNumbersWithCountryCode[i],
                                    getCallerId()) + ",";
                        }
                        String toNumberString = to.substring(0, to.length() - 1);
                        Log.e(" toNumberString", " sendfuturesmsretry" + toNumberString);
                        if (sipProvider != null && SIPProvider.isRegistered
                                && otherNumbersWithCountryCode != null && NetworkUtil.isNetworkAvailable(DialerService.this)) {
                            sipProvider.chatSender.sendSms(toNumberString, messageToSend, timeDifference, groupId, chatId, true);
                        }
                    }
                } else if (b.containsKey("editfuturesms")) {
                    // The array needs at least six entries. Element 1 gets the caller-id prefix
                    // before sending. The call takes elements 2, 0 and 1, then elements 4 and 3
                    // parsed as longs, then element 5 parsed as an int.
                    String[] values = b.getStringArray("editfuturesms");
                    String groupId = b.getString("groupid");

                    if (sipProvider != null && SIPProvider.isRegistered && NetworkUtil.isNetworkAvailable(DialerService.this)) {
                        values[1] = getCallerId() + "\n" + values[1];
                        sipProvider.chatSender.editFutureSms(values[2], values[0], values[1],
                                Long.parseLong(values[4]), Long.parseLong(values[3]),
                                Integer.parseInt(values[5]), groupId);

                    } else {
                        // Without a registered provider and a network, the edit is not sent and a
                        // toast reports that there is no data connection.
                        ToastUtil.showMessage(AppContextHolder.context.getString(com.countrycom.bubbletone.R.string.no_data_connection));
                    }
                } else if (b.containsKey("deletefuturesms")) {
                    String value = b.getString("deletefuturesms");
                    // Passes the key's value straight to the chat sender, so sipProvider must
                    // already exist.
                    sipProvider.chatSender.deleteFutureSms(value);
                } else if (b.containsKey("startsms")) {
                    b.getString("startsms");
                    startSms();
                } else if (b.containsKey("creategroup")) {
                    String[] group = b.getStringArray("creategroup");
                    // The array needs four entries, the fourth being an integer string. A
                    // non-numeric value makes parseInt throw NumberFormatException.
                    sipProvider.createGroup(group[0],
                            group[1],
                            group[2], Integer.parseInt(group[3]));
                } else if (b.containsKey("startims")) {
                    String Imsi = b.getString("startims");
                    startIms(Imsi);
                } else if (b.containsKey("outgoingmessagequote")) {
                    Log.d("messageQuote",
                            "broad case onReceive: OUT_GOING_QUOTE_TEXT_MESSAGE_SINGLE");
                    String[] messageData = b.getStringArray("outgoingmessagequote");
                    // false marks a one-to-one quote; the group branch below passes true.
                    MessageSender2.getInstance().sendQuotedMessage(messageData, false);
                } else if (b.containsKey("outgoinggroupmessagequote")) {
                    Log.d("messageQuote",
                            "broad case onReceive: OUT_GOING_QUOTE_TEXT_MESSAGE_GROUP");
                    String[] messageData = b.getStringArray("outgoinggroupmessagequote");
                    MessageSender2.getInstance().sendQuotedMessage(messageData, true);
                } else if (b.containsKey("outgoingmessage")) {
                    // isCnf becomes 1 only when element 4 equals "isConfide" exactly. It decides
                    // between a normal send and a burn message.
                    int isCnf = 0;
                    String[] messageData = b.getStringArray("outgoingmessage");

                    if (messageData != null && messageData.length >= 5 &&
                            messageData[4] != null && messageData[4].equals("isConfide")) {
                        isCnf = 1;
                    }
                    if (messageData != null && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        // BURN_MESSAGE_TIME, read from DialerPref with default 0, arms a one-shot
                        // burn timer. A confide message or a timer of 0 or less sends normally.
                        // With a timer of 30, sendBurnMessage gets 30L and the preference is reset
                        // to 0 with commit, so only this message burns.
                        int burnTime = DialerService.this.getSharedPreferences("DialerPref", 0)
                                .getInt("BURN_MESSAGE_TIME", 0);
                        if (isCnf == 1 || burnTime <= 0) {
                            sipProvider.sendMessage(messageData[0], messageData[1], false,
                                    Integer.parseInt(messageData[3]), isCnf);
                        } else {
                            sipProvider.sendBurnMessage(messageData[0], messageData[1], false,
                                    (long) burnTime, Integer.parseInt(messageData[3]));
                            DialerService.this.getSharedPreferences("DialerPref", 0).edit()
                                    .putInt("BURN_MESSAGE_TIME", 0).commit();
                        }
                    }
                } else if (b.containsKey("editmessage")) {
                    String[] messageData = b.getStringArray("editmessage");
                    // Edits need at least six entries and a non-empty element 0. Confide is read
                    // from element 6 without regard to case. Parse errors in elements 3 to 5 are
                    // caught and printed, and the edit is dropped.
                    if (messageData != null && messageData.length >= 6 && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        try {
                            int isCnf = messageData.length >= 7 &&
                                    "isConfide".equalsIgnoreCase(messageData[6]) ? 1 : 0;
                            Log.d("Orin", "Sending edit message request e2e: " + messageData[5]);
                            sipProvider.editMessage(messageData[0], messageData[1],
                                    messageData[2], Integer.parseInt(messageData[3]),
                                    Long.parseLong(messageData[4]), false,
                                    Integer.parseInt(messageData[5]), isCnf, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else if (b.containsKey("outgoingfuturemessage")) {
                    Log.e("sending outgoing ", "future message");
                    String[] messageData = b.getStringArray("outgoingfuturemessage");
                    // Future messages need at least five entries. Element 2 is parsed as a long,
                    // element 4 is cast to short, and element 3 is parsed as an int. A positive
                    // burn timer is passed and then reset with apply, which writes asynchronously,
                    // unlike the commit used by outgoingmessage.
                    if (messageData != null && messageData.length >= 5 && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        try {
                            int burnTime = DialerService.this.getSharedPreferences("DialerPref", 0)
                                    .getInt("BURN_MESSAGE_TIME", 0);
                            if (burnTime > 0) {
                                sipProvider.sendFutureMessage(messageData[0], messageData[1],
                                        Long.parseLong(messageData[2]), false, (short) Integer.parseInt(messageData[4]), burnTime, Integer.parseInt(messageData[3]));
                                DialerService.this.getSharedPreferences("DialerPref", 0).edit()
                                        .putInt("BURN_MESSAGE_TIME", 0).apply();
                            } else {
                                sipProvider.sendFutureMessage(messageData[0], messageData[1],
                                        Long.parseLong(messageData[2]),
                                        false,
                                        (short) Integer.parseInt(messageData[4]), 0L, Integer.parseInt(messageData[3]));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else if (b.containsKey("editfuturemessage")) {
                    String[] messageData = b.getStringArray("editfuturemessage");
                    // Needs seven entries. The original end-to-end type is looked up from element
                    // 2 before editFutureMessage is called with element 5 as an int and element 6
                    // as the last int.
                    if (messageData != null && messageData.length >= 7 && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        try {
                            short orignalFileType =
                                    DataHelper.getInstance(instance).getMessageE2eType(messageData[2]);
                            sipProvider.editFutureMessage(messageData[0], messageData[1], messageData[2],
                                    Long.parseLong(messageData[3]),
                                    Long.parseLong(messageData[4]), Integer.parseInt(messageData[5]), false, orignalFileType, Integer.parseInt(messageData[6]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                } else if (b.containsKey("deletefuturemessage")) {
                    String[] messageData = b.getStringArray("deletefuturemessage");
                    // Deletion reuses editFutureMessage. It needs six entries, passes -1 where the
                    // edit branch passes element 5, and takes the last int from element 5 instead
                    // of element 6.
                    if (messageData != null && messageData.length >= 6 && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        try {
                            short orignalFileType =
                                    DataHelper.getInstance(instance).getMessageE2eType(messageData[2]);
                            sipProvider.editFutureMessage(messageData[0], messageData[1], messageData[2],
                                    Long.parseLong(messageData[3]),
                                    Long.parseLong(messageData[4]), -1, false, orignalFileType, Integer.parseInt(messageData[5]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                } else if (b.containsKey("outgoingfile")) {
                    String[] messageData = b.getStringArray("outgoingfile");
                    ToastUtil.log("outgoingfile");
                    ToastUtil.logArray(messageData);
                    // Element 0 must be longer than one character. Only the path before the
                    // ":::::" caption separator is checked on disk: that file must exist, be
                    // readable and be non-empty. The whole of element 1, caption included, still
                    // goes to sendFile.
                    if (messageData != null && messageData[0] != null &&
                            messageData[0].length() > 1) {
                        File file = new File(messageData[1].split(":::::")[0]);

                        if (file.exists() && file.canRead() && file.length() > 0) {
                            sipProvider.fileSender.sendFile(messageData[0], messageData[1]);
                        } else {
                            ToastUtil.showError(AppContextHolder.context.getString(com.countrycom.bubbletone.R.string.invalid_file_can_not_send));
                        }
                    }
                } else if (b.containsKey("fileupload")) {
                    Log.d("Orin", "File Transfer  DialerService");
                    String[] messageData = b.getStringArray("fileupload");

                    fileDebugLogger.log("broadcast received at dialer service for fileupload");
                    fileDebugLogger.logArray(messageData);
                    // An array that is null or has fewer than five entries shows the invalid-file
                    // error and stops.
                    if (messageData == null || messageData.length < 5) {
                        ToastUtil.showError(AppContextHolder.context.getString(com.countrycom.bubbletone.R.string.invalid_file_can_not_send));
                        return;
                    }
                    String callerId = null;
                    String filePath = null;
                    String groupID = null;
                    String number = null;
                    String fileUniqueId = null;
                    // isConfide starts set and is cleared unless element 5 is "isConfide";
                    // isCaptionConfide is set only when element 5 is "isCaptionConfide". Element 5
                    // holds one value, so at most one of them ends up non-empty.
                    String isConfide = "isConfide";
                    String isCaptionConfide = "";
                    if (messageData[0] != null) {
                        callerId = messageData[0];
                    }
                    if (messageData[1] != null) {
                        groupID = messageData[1];
                    }
                    if (messageData[2] != null) {
                        filePath = messageData[2];
                    }
                    if (messageData[3] != null) {
                        number = messageData[3];
                    }
                    if (messageData[4] != null) {
                        fileUniqueId = messageData[4];
                    }

                    if (messageData.length > 5 && messageData[5] != null &&
                            messageData[5].equals("isConfide")) {
                        Log.e("sending confide ", "file from broadcast part");
                    } else {
                        isConfide = "";
                    }

                    if (messageData.length > 5 && messageData[5] != null &&
                            messageData[5].equals("isCaptionConfide")) {
                        isCaptionConfide = "isCaptionConfide";
                        Log.e("sending confide ", "file from broadcast part with caption");
                    }

                    // The caller id, group id, path and number are required. The unique id from
                    // element 4 may stay null.
                    if (callerId == null || groupID == null || filePath == null ||
                            number == null) {
                        return;
                    }

                    Log.e("HTTPFileMessage: ", filePath + "  compressing");
                    // The file path may carry a caption after the ":::::" separator
                    String caption = "";
                    // A caption may follow the separator: "/sdcard/a.jpg:::::hello" gives path
                    // "/sdcard/a.jpg" and caption "hello". For "/sdcard/a.jpg:::::", split drops
                    // the trailing empty part, so only the path is kept and the caption stays "".
                    if (filePath.contains(":::::")) {
                        String[] paths1 = filePath.split(":::::");
                        if (paths1.length > 1) {
                            caption = paths1[1];
                            filePath = paths1[0];
                        } else {
                            filePath = paths1[0];
                        }
                    }

                    // A path that is empty after the split stops here. For example, ":::::hello"
                    // gives an empty path with caption "hello".
                    if (TextUtils.isEmpty(filePath)) return;

                    // The three calls differ only in the last sendFile argument. Caption-confide
                    // is checked first, and every call uses HTTP.
                    if (!isCaptionConfide.equals("")) {

                        Log.e("sending confide ", "file from broadcast part with caption send file method called method called");
                        sendFile(FileSendingType.FILE_SENDING_USING_HTTP, callerId,
                                groupID, filePath, caption, number,
                                fileUniqueId, isCaptionConfide);

                    } else if (!isConfide.equals("")) {
                        sendFile(FileSendingType.FILE_SENDING_USING_HTTP, callerId, groupID, filePath,
                                caption, number, fileUniqueId, isConfide);
                    } else {
                        sendFile(FileSendingType.FILE_SENDING_USING_HTTP, callerId, groupID, filePath, caption,
                                number, fileUniqueId, "");
                    }
                } else if (b.containsKey("fileredownloaduploaded")) {

                    String[] messageData = b.getStringArray("fileredownloaduploaded");
                    // This re-download needs four entries. callerId and groupID default to ""
                    // rather than null, so the null check below only stops on a missing path or
                    // number.
                    if (messageData == null || messageData.length < 4) {
                        ToastUtil.showError(AppContextHolder.context.getString(com.countrycom.bubbletone.R.string.invalid_file_can_not_send));
                        return;
                    }
                    String callerId = "";
                    String filePath = null;
                    String groupID = "";
                    String number = null;
                    if (messageData[0] != null) {
                        callerId = messageData[0];
                    }
                    if (messageData[1] != null) {
                        groupID = messageData[1];
                    }
                    if (messageData[2] != null) {
                        filePath = messageData[2];
                    }
                    if (messageData[3] != null) {
                        number = messageData[3];
                    }

                    Log.d("Orin",
                            "ReDownloading sent file in DialerService.CallerID: " + number +
                                    " FilePath: " + filePath + " groupID: " + groupID + " number: " +
                                    callerId);
                    getSharedPreferences("DialerPref", 0).getString("username", "");
                    getSharedPreferences("DialerPref", 0).getString("password", "");

                    if (callerId == null || groupID == null || filePath == null ||
                            number == null) {
                        return;
                    }
                    // For groupID "-1", isGroup is false, yet the id is not empty, so the group
                    // file-path update below is the one used.
                    boolean isGroup = groupID != null && groupID.length() > 0 && !groupID.equals("-1");

                    // Creates a fresh local file from the server path. The message row, keyed by
                    // number, is pointed at that file before the download starts.
                    File newFile = ProfileManager.createFreshFile(DialerService.this, filePath);
                    if (TextUtils.isEmpty(groupID)) {
                        DataHelper.getInstance(DialerService.this)
                                .updateMessageFilePath(number, newFile.getAbsolutePath());
                    } else {
                        DataHelper.getInstance(DialerService.this)
                                .updateGroupMessageFilePath(number, newFile.getAbsolutePath());
                    }

                    // The listener passed here only logs the outcome. The trailing false and 1 are
                    // passed as given.
                    HttpFileTransfer.download(filePath, newFile, number, isGroup,
                            new ProfileManager.DownloadListener() {
                                @Override
                                public void OnDownloadFinished(String CallerID,
                                        Boolean isSuccessful,
                                        boolean isGroupFile,
                                        boolean isUpload) {
                                    Log.d("Orin",
                                            "ReDownloading sent file finishedCallerID: isSuccessful: " +
                                                    isSuccessful);
                                }
                            }, DialerService.this, false, 1);


                } else if (b.containsKey("filedownloadretry")) {
                    String[] messageData = b.getStringArray("filedownloadretry");
                    // A null or short array shows an error toast and writes delivery status 404
                    // against a null id before returning.
                    if (messageData == null || messageData.length < 5) {
                        ToastUtil.showError(AppContextHolder.context.getString(com.countrycom.bubbletone.R.string.error_file_path_not_resolved));

                        DataHelper.getInstance(instance)
                                .updateGroupMessageDeliveryStatus(null, 404);
                        return;
                    }
                    String callerId = null;
                    String filePath = null;
                    String groupID = null;
                    String number = null;
                    String fileUniqueId = null;
                    boolean isVideocall = false;

                    if (messageData[0] != null) {
                        callerId = messageData[0];
                    }
                    if (messageData[1] != null) {
                        groupID = messageData[1];
                    }
                    if (messageData[2] != null) {
                        filePath = messageData[2];
                    }
                    if (messageData[3] != null) {
                        number = messageData[3];
                    }

                    if (messageData[4] != null) {
                        fileUniqueId = messageData[4];
                    }
                    // Element 5 equal to "1", ignoring case, marks a video-call file. That
                    // switches the trailing download arguments from false and 1 to true and 3.
                    if (messageData.length >= 6 && messageData[5] != null &&
                            messageData[5].equalsIgnoreCase("1")) {
                        isVideocall = true;
                    }

                    getCallerId();
                    getPassword();
                    TagLogger skipLogger = new TagLogger("fileDLSkip");
                    if (callerId == null || groupID == null || filePath == null ||
                            number == null) {
                        return;
                    }

                    Cursor cursor;

                    // A non-empty group id looks the number up among group messages; otherwise it
                    // is looked up among one-to-one messages.
                    if (groupID != null && groupID.length() != 0) {
                        cursor = GroupMessageDao.Reader.findByCallerId(number);
                    } else {
                        cursor = MessageDao.Reader.findByCallerId(number);
                    }
                    // Skip the download if the file is already on the device
                    if (cursor != null && cursor.moveToFirst()) {
                        try {
                            String path =
                                    cursor.getString(cursor.getColumnIndex("file_path"));
                            if (new File(path).exists()) {
                                skipLogger.log(
                                        "skipping for caller id " + number +
                                                " with path = " + path);
                                cursor.close();
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    if (cursor != null) cursor.close();
                    String caption;
                    // split with limit -1 keeps trailing empty parts, so "a.jpg:::::" yields
                    // caption "" and paths[1] is always present.
                    if (filePath.contains(":::::")) {
                        String[] paths = filePath.split(":::::", -1);
                        caption = paths[1];
                        filePath = paths[0];
                    } else {
                        caption = "";
                    }
                    // Sets the delivery status for the unique id to 150 before the download
                    // begins, in the group or single table as the group id decides.
                    if (groupID != null && groupID.length() != 0) {
                        DataHelper.getInstance(instance)
                                .updateGroupMessageDeliveryStatus(fileUniqueId, 150);
                    } else {
                        DataHelper.getInstance(instance)
                                .updateMessageDeliveryStatus(fileUniqueId, 150);
                    }

                    // Takes the server URL from the stored server path for the number, cut at the
                    // caption separator, and creates a fresh local file for it.
                    String url = MessageTextHelper.getServerFilePath(number).split(":::::")[0];
                    File newFile = ProfileManager.createFreshFile(DialerService.this, url);
                    boolean isGroup = !TextUtils.isEmpty(groupID);
                    // Passes this service as both callback arguments, so download progress and
                    // results come back through its listener methods.
                    HttpFileTransfer.download(url,
                            newFile, fileUniqueId, isGroup,
                            DialerService.this,
                            DialerService.this, isVideocall, isVideocall ? 3 : 1);

                    // Also writes status 150 against the number, in the group table regardless of
                    // the message kind.
                    DataHelper.getInstance(instance)
                            .updateGroupMessageDeliveryStatus(number, 150);
                    Log.w("OrinHTTPFileMessage: ",
                            "caption: " + caption + " Local filepath:" + filePath +
                                    "  Server filepath:" + url + " callerID: " + number +
                                    " groupID: " + groupID
                    );
                    Log.i("printing abs filepath", newFile.getAbsolutePath());
                    // Stores the new local path against the unique id: in the group table for a
                    // non-empty group id, and by caller id otherwise.
                    if (!groupID.equals(null) && !groupID.equals(""))
                        DataHelper.getDefaultInstance()
                                .updateGroupMessageFilePath(fileUniqueId, newFile.getAbsolutePath());
                    else
                        DataHelper.getDefaultInstance()
                                .updateFilePathByCallerId(newFile.getAbsolutePath(), fileUniqueId);


                } else if (b.containsKey("fileuploadretry")) {
                    Log.d("Orin", "File Transfer RetryDialerService");
                    String[] messageData = b.getStringArray("fileuploadretry");
                    // A null array or one with fewer than five entries ends the retry silently.
                    if (messageData == null) return;
                    if (messageData.length < 5) {
                        return;
                    }
                    String callerId = null;
                    String filePath = null;
                    String groupID = null;
                    String number = null;
                    if (messageData[0] != null) {
                        callerId = messageData[0];
                    }
                    if (messageData[1] != null) {
                        groupID = messageData[1];
                    }
                    if (messageData[2] != null) {
                        filePath = messageData[2];
                    }
                    if (messageData[3] != null) {
                        number = messageData[3];
                    }
                    // A non-null element 4 replaces element 3 as the number passed to upload.
                    if (messageData[4] != null) {
                        number = messageData[4];
                    }

                    getSharedPreferences("DialerPref", 0).getString("username", "");
                    getSharedPreferences("DialerPref", 0).getString("password", "");

                    if (callerId == null || groupID == null || filePath == null ||
                            number == null) {
                        return;
                    }
                    Log.e("HTTPFileMessage: ", "Retry: " + filePath);

                    String caption = "";
                    // Splits off the caption the same way as the first upload: "x.jpg:::::note"
                    // gives path "x.jpg" and caption "note".
                    if (filePath.contains(":::::")) {
                        String[] paths = filePath.split(":::::");
                        caption = paths[1];
                        filePath = paths[0];
                    }
                    Log.d("OrinHTTPFileMessage: ",
                            "Retry: caption: " + caption + "  filepath:" + filePath);
                    // The upload index parsed here is always 0.
                    int index = Integer.parseInt("0");
                    HttpFileTransfer.upload(callerId, groupID, filePath,
                            caption, number, index, "", null,
                            DialerService.this, DialerService.this);


                } else if (b.containsKey("ReDownloadGroupProfilePic")) {
                    String[] messageData = b.getStringArray("ReDownloadGroupProfilePic");
                    // Both the group id and the profile name are required; anything shorter or
                    // null returns without downloading.
                    if (messageData == null) return;
                    if (messageData.length < 2) {
                        return;
                    }
                    String groupID = null;
                    String profileName = null;

                    if (messageData[0] != null) {
                        groupID = messageData[0];
                    }

                    if (messageData[1] != null) {
                        profileName = messageData[1];
                    }
                    if (groupID == null ||
                            profileName == null) {
                        return;
                    }

                    downloadGroupProfilePic(groupID, profileName);
                } else if (b.containsKey("outgoinggroupmessage")) {
                    String[] messageData = b.getStringArray("outgoinggroupmessage");
                    if (messageData != null && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        // isCnf is 1 when element 4 is "isConfide" in any case.
                        int isCnf = 0;
                        if (messageData.length >= 5 &&
                                "isConfide".equalsIgnoreCase(messageData[4])) {
                            isCnf = 1;
                        }

                        int burnTime = DialerService.this.getSharedPreferences("DialerPref", 0)
                                .getInt("BURN_MESSAGE_TIME", 0);
                        // For a group, a positive timer on a non-confide message is reset to 0
                        // with commit before sendBurnMessage is called. Confide messages and zero
                        // timers send normally and leave the preference untouched.
                        if (burnTime > 0 && isCnf != 1) {
                            DialerService.this.getSharedPreferences("DialerPref", 0).edit()
                                    .putInt("BURN_MESSAGE_TIME", 0).commit();
                            sipProvider.sendBurnMessage(messageData[0], messageData[1], true, (long) burnTime,
                                    Integer.parseInt(messageData[3]));
                        } else {
                            sipProvider.sendMessage(messageData[0], messageData[1], true,
                                    Integer.parseInt(messageData[3]), isCnf);
                        }
                    }
                } else if (b.containsKey("editgroupmessage")) {
                    String[] messageData = b.getStringArray("editgroupmessage");
                    // Same checks and argument order as editmessage, but the group flag passed to
                    // editMessage is true.
                    if (messageData != null && messageData.length >= 6 && messageData[0] != null &&
                            messageData[0].length() != 0) {
                        try {
                            int isCnf = messageData.length >= 7 &&
                                    "isConfide".equalsIgnoreCase(messageData[6]) ? 1 : 0;
                            sipProvider.editMessage(messageData[0], messageData[1],
                                    messageData[2], Integer.parseInt(messageData[3]),
                                    Long.parseLong(messageData[4]), true,
                                    Integer.parseInt(messageData[5]), isCnf, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else if (b.containsKey("outgoingfuturegroupmessage")) {
                    String[] messageData = b.getStringArray("outgoingfuturegroupmessage");

                    // Same as outgoingfuturemessage with the group flag true. A positive burn
                    // timer is reset with apply after the send.
                    if (messageData != null && messageData.length >= 5 && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        try {
                            int burnTime = DialerService.this.getSharedPreferences("DialerPref", 0)
                                    .getInt("BURN_MESSAGE_TIME", 0);
                            if (burnTime > 0) {
                                sipProvider.sendFutureMessage(messageData[0], messageData[1],
                                        Long.parseLong(messageData[2]), true,
                                        (short) Integer.parseInt(messageData[4]), burnTime,
                                        Integer.parseInt(messageData[3]));
                                DialerService.this.getSharedPreferences("DialerPref", 0).edit()
                                        .putInt("BURN_MESSAGE_TIME", 0).apply();
                            } else {
                                sipProvider.sendFutureMessage(messageData[0], messageData[1],
                                        Long.parseLong(messageData[2]),
                                        true,
                                        (short) Integer.parseInt(messageData[4]), 0L,
                                        Integer.parseInt(messageData[3]));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (b.containsKey("editfuturegroupmessage")) {
                    String[] messageData = b.getStringArray("editfuturegroupmessage");
                    // Needs seven entries. The end-to-end type comes from getGroupMessageE2eType
                    // on element 2, and the group flag is true.
                    if (messageData != null && messageData.length >= 7 && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        try {
                            short isEncrypted =
                                    DataHelper.getInstance(instance).getGroupMessageE2eType(messageData[2]);
                            sipProvider.editFutureMessage(messageData[0], messageData[1], messageData[2],
                                    Long.parseLong(messageData[3]),
                                    Long.parseLong(messageData[4]), Integer.parseInt(messageData[5]), true, isEncrypted, Integer.parseInt(messageData[6]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else if (b.containsKey("deletefuturegroupmessage")) {
                    String[] messageData = b.getStringArray("deletefuturegroupmessage");
                    // Group deletion mirrors deletefuturemessage: six entries, -1 in the
                    // edit-index slot, and the last int from element 5.
                    if (messageData != null && messageData.length >= 6 && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        try {
                            short isEncrypted =
                                    DataHelper.getInstance(instance).getGroupMessageE2eType(messageData[2]);
                            sipProvider.editFutureMessage(messageData[0], messageData[1], messageData[2],
                                    Long.parseLong(messageData[3]),
                                    Long.parseLong(messageData[4]), -1, true, isEncrypted, Integer.parseInt(messageData[5]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else if (b.containsKey("changegroupname")) {
                    String[] messageData = b.getStringArray("changegroupname");
                    if (messageData != null && messageData[0] != null &&
                            messageData[0].length() != 0) {
                        // Builds the new name from element 1, the marker "_:::*:::_", and the
                        // currently stored group name. For example, "Team" with stored name "Old"
                        // becomes "Team_:::*:::_Old".
                        String name = String.format("%s%s%s", messageData[1], "_:::*:::_",
                                DataHelper.getInstance(instance).getGroupName(messageData[0]));
                        sipProvider.changeGroupName(messageData[0], name,
                                messageData[2], Integer.parseInt(messageData[3]));
                    }
                } else if (b.containsKey("addgroupmember")) {

                    String[] messageData = b.getStringArray("addgroupmember");
                    // Needs a non-empty element 0 and four entries, the last parsed as an int.
                    if (messageData != null && messageData[0] != null &&
                            messageData[0].length() != 0)
                        sipProvider.addGroupMember(messageData[0], messageData[1],
                                messageData[2], Integer.parseInt(messageData[3]));
                } else if (b.containsKey("removegroupmember")) {

                    String[] messageData = b.getStringArray("removegroupmember");
                    if (messageData != null && messageData[0] != null &&
                            messageData[0].length() != 0)
                        sipProvider.removeGroupMember(messageData[0], messageData[1],
                                messageData[2], Integer.parseInt(messageData[3]));
                } else if (b.containsKey("group_profile_pic_upload")) {
                    String[] messageData = b.getStringArray("group_profile_pic_upload");
                    // Both the group id and the file path must be non-empty. The upload uses an
                    // empty caller id, the fixed id string "group_profile_pic_caller_id", and
                    // index 0.
                    if (messageData != null && messageData[0] != null &&
                            messageData[0].length() != 0 && messageData[1] != null &&
                            messageData[1].length() != 0) {
                        String groupId = messageData[0];
                        String file_path = messageData[1];
                        Log.e("file_path", " " + groupId + "  " + file_path);
                        getSharedPreferences("DialerPref", 0).getString("password", "");
                        HttpFileTransfer.upload("",
                                groupId, file_path, "", "group_profile_pic_caller_id",
                                0, "", null, DialerService.this,
                                DialerService.this);
                    }
                } else if (b.containsKey("leavegroup")) {

                    // Leaving uses the same removeGroupMember call as removing a member, with the
                    // array's first four elements.
                    String[] messageData = b.getStringArray("leavegroup");
                    if (messageData != null && messageData[0] != null &&
                            messageData[0].length() != 0)
                        sipProvider.removeGroupMember(messageData[0], messageData[1],
                                messageData[2], Integer.parseInt(messageData[3]));
                } else if (b.containsKey("changestatus")) {
                    // Queues the status change only when a provider exists and is registered.
                    if (sipProvider != null && SIPProvider.isRegistered) {
                        executor.execute(statusChangeRunnable);
                    }

                } else if (b.containsKey("typing")) {
                    String number = b.getString("typing");
                    // isGroup defaults to false and e2e to 0 when absent.
                    boolean isGroup = b.getBoolean("isGroup", false);
                    int type = b.getInt("e2e", 0);
                    broadcastTypingMessage(getCallerId(), number, isGroup, type);
                } else if (b.containsKey("seen")) {
                    String groupId = b.getString("seen");
                    String callerId = b.getString("callID");
                    boolean isGroup = b.getBoolean("isGroup", false);
                    sendSeenReceipt(groupId, callerId, isGroup);
                } else if (b.containsKey("get_rate_duration")) {
                    String number = b.getString("get_rate_duration");
                    if (number != null) {
                        getRateDuration(number);
                    }
                } else if (b.containsKey("from_call")) {
                    String openCategory = b.getString("from_call");
                    // Handles the in-call sub-actions; an unknown value does nothing. Speaker
                    // changes also set WebRTCEchoCanceller.audioRouteChanged, and mute is held in
                    // the static VideoPipeline.muted flag.
                    if ("reject".equals(openCategory)) {
                        rejectCall();
                    } else if ("start_speaker".equals(openCategory)) {
                        audioManager.setSpeakerphoneOn(true);
                        WebRTCEchoCanceller.audioRouteChanged = true;
                    } else if ("stop_speaker".equals(openCategory)) {
                        audioManager.setSpeakerphoneOn(false);
                        WebRTCEchoCanceller.audioRouteChanged = true;
                    } else if ("start_mute".equals(openCategory)) {
                        VideoPipeline.muted = true;
                    } else if ("stop_mute".equals(openCategory)) {
                        VideoPipeline.muted = false;
                    }
                } else if (b.containsKey("send_dtmf")) {
                    String tone = b.getString("send_dtmf");
                    String callerId = b.getString("callid");
                    CallSession callSession =
                            CallSessionManager.getInstance().getSession(callerId);
                    if (callSession != null) {
                        // Only the first character of the tone is sent, so the tone must be
                        // non-empty. An unknown call id gives no session, and nothing is sent.
                        callSession.rtpSession.dtmfSender.sendDigit(tone.charAt(0));
                    }
                } else if (b.containsKey("restart_sip_provider")) {
                    restartSipProvider();
                } else if (b.containsKey("start_registration")) {
                    startRegistration();
                } else if (b.containsKey("GET_REGISTRATION_STATUS")) {
                    // Re-reports registration: onRegistrationChanged gets the current flag, and
                    // the status text shows registered or registering to match.
                    onRegistrationChanged(SIPProvider.isRegistered);
                    showRegistrationStatus(
                            SIPProvider.isRegistered ? getString(com.countrycom.bubbletone.R.string.registered) : getString(
                                    com.countrycom.bubbletone.R.string.registering));
                    if (connected) {
                        onStunProcessed();
                    }
                } else if (b.containsKey("broadcast_received")) {
                    Log.i("Tamsin",
                            "Received broadcast message in Dialer Service...");
                    // savingStatus defaults to 0 when absent.
                    int status = b.getInt("savingStatus");
                    String call_id = b.getString("call_id");
                    b.getString("fromUser");
                    Log.i("Tamsin", "status = " + status);
                    Log.i("Tamsin", "call_id = " + call_id);
                    updateCallSavingStatus(call_id, status);
                } else if (b.containsKey("CALL_RECORDING_IMMEDIATE_START_ACTION")) {
                    // Start goes through the provider instance, while stop uses a static method,
                    // so stopping does not need sipProvider.
                    sipProvider.startCallRecording();
                } else if (b.containsKey("CALL_RECORDING_IMMEDIATE_STOP_ACTION")) {
                    SIPProvider.stopCallRecording();
                } else if (b.containsKey("STOP_SERVICE")) {
                    // Stops the service through the static instance; a null instance means nothing
                    // happens.
                    if (DialerService.instance != null) {
                        DialerService.instance.stopSelf();
                        Log.i("DialerPref", "service stopped");
                    }
                } else if (b.containsKey("PAUSE_REGISTER_UNREGISTER_DIALER")) {
                    // Registration is not paused while AppPrefs reports that picture selection is
                    // in progress.
                    if (!AppPrefs.isEnterPicSelection()) {
                        pauseRegistration();
                    }
                    Log.w("DialerService", "pauseRegistrationAndUnregisterDialer");
                } else if (b.containsKey("RESUME_REGISTER_UNREGISTER_DIALER")) {
                    // Resuming goes through onScreenOn.
                    onScreenOn();
                    Log.w("DialerService", "screenONAndOnResume");
                } else if (b.containsKey("stop_ringing")) {
                    boolean value = true;
                    // "1" in any case gives true and any other string gives false. A missing or
                    // null value throws inside the try, so value stays true.
                    try {
                        value = b.getString("stop_ringing").equalsIgnoreCase("1");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setSpeakerMode(value);
                } else if (b.containsKey("apprtc.SEND_WS_MESSAGE")) {
                    sendWsMessage(b.getString("apprtc.SEND_WS_MESSAGE"));
                } else if (b.containsKey("initializeMediaRecording")) {
                    initializeMediaRecording();
                } else if (b.containsKey("sendinterterminalmessage")) {
                    String messageBody = b.getString("sendinterterminalmessage");
                    sendInterTerminalMessage(messageBody);
                } else if (b.containsKey("showRunningCallNotification")) {
                    String type = b.getString("showRunningCallNotification");
                    // Passes the type, an empty string and the stored runningCallIntent.
                    showRunningCallNotification(type, "", runningCallIntent);
                }
            }
        }
    };
}
