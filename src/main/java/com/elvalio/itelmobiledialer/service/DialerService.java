package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.service.burn.BurnMessageHelper;
import com.elvalio.itelmobiledialer.service.commander.CommandListener;
import com.elvalio.itelmobiledialer.service.history.HistoryFetcher;
import com.elvalio.itelmobiledialer.service.history.MainHistoryManager;
import com.elvalio.itelmobiledialer.service.model.BlockSyncManager;
import com.elvalio.itelmobiledialer.service.verification.CallManager;
import com.elvalio.itelmobiledialer.signalling.LastContacts;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.AudioHelper;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.websocket.PresenceMapper;
import com.elvalio.itelmobiledialer.websocket.WebSocketSignallingManager;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import org.json.JSONObject;

public class DialerService extends Service implements ProfileManager.DownloadListener, ProfileManager.ResultListener,
        ProfileManager.PictureSelectListener, ProfileManager.ValueListener, CommandListener {

    /**
     * Sends a directory search request for the given query and starts the search timeout thread.
     */
    public final class SearchContactRunnable implements Runnable {
        String query;

        public SearchContactRunnable(String searchQuery) {
            query = searchQuery;
        }

        @Override
        public final void run() {
            ContactSearchTask search = DialerService.this.sipProvider.contactSearch;
            String searchQuery = query;
            try {
                search.lastQuery = searchQuery;
                Log.v("sendLabelRequest", "sendSearchContactRequest " + searchQuery);

                // Earlier results are cleared before the new request, so a failure below leaves an
                // empty list.
                DirectorySearchActivity.results.clear();

                // The timeout gets its start time before the packet is sent, so the wait counts
                // from here.
                search.timeout = search.new SearchTimeout(System.currentTimeMillis());

                search.contactUtil = new SearchContactUtil();

                search.currentQuery = searchQuery;

                // buildRequest fills this 1000-byte buffer and returns how many bytes to send.
                byte[] data = new byte[1000];
                int dataLen = search.buildRequest(data, searchQuery);
                DatagramPacket socketPacket = new DatagramPacket(data, dataLen);
                socketPacket.setSocketAddress(search.udp.address);
                search.udp.send(socketPacket);
                // The timeout thread starts only after a successful send. If building or sending
                // throws, no timeout runs and the exception is only printed.
                search.searchThread = new Thread(search.timeout);
                search.searchThread.start();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    final class PendingMessage {
        String sender;
        String number;
        String callId;
        int kind;
        int flags;

        /**
         * The text argument is stored in number and messageID in kind.
         */
        public PendingMessage(String senderID, String text, String ID, int messageID, int flag) {
            sender = senderID;
            number = text;
            callId = ID;
            kind = messageID;
            flags = flag;
        }
    }

    final class PendingEntry {
        String message;
        String sender;
        String body;
        int code;
        int flags;

        public PendingEntry(String message, String sender, String body, int code, int flagsField) {
            this.message = message;
            this.sender = sender;
            this.body = body;
            this.code = code;
            this.flags = flagsField;
        }
    }

    /**
     * Holds the parameters of an incoming call request and hands them to the service when run.
     */
    final class CallRequest implements Runnable {
        String from;
        String displayName;
        String callId;
        int callType;
        int codec;
        int burnTime;
        boolean isVideo;

        public final void setParams(String fromStr, String displayNameStr, String callIDStr, int callTypeVal, int cora,
                                    boolean isVideoCall, int burnTimeVal) {
            from = fromStr;
            displayName = displayNameStr;
            callId = callIDStr;
            callType = callTypeVal;
            codec = cora;
            isVideo = isVideoCall;
            burnTime = burnTimeVal;
        }

        @Override
        public final void run() {
            // Uses whatever setParams stored last, so the parameters must be set before this
            // runnable is posted.
            DialerService.this.showNotification(from, displayName, callId, callType, codec, isVideo, burnTime);
        }
    }

    /**
     * Loads the last contacts and wakes up the thread waiting on them.
     */
    final class SubscribeTask extends AsyncTask {
        private SubscribeTask() {
        }

        SubscribeTask(byte instantTask) {
            this();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return subscribe();
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute((Void) result);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        private Void subscribe() {
            // Runs on the AsyncTask background thread; the load finishes before any waiter is
            // woken.
            LastContacts.contacts = LastContacts.load(DialerService.this);
            Log.i("SubscribeThread", "lastContacts size : " + LastContacts.list.size());
            try {
                synchronized (LastContacts.lock) {
                    // notify must be called while holding the lock's monitor, and it wakes only
                    // one thread waiting on it.
                    LastContacts.lock.notify();
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Binder class to provide service object as a means of communication with
     * activities.
     */
    public static final class LocalBinder extends Binder {
        /**
         * Returns the static instance, which is null until it has been assigned.
         */
        static DialerService getService() {
            return DialerService.instance;
        }
    }

    public static MediaSession mediaSession;
    private static volatile WebSocketSignallingManager webSocketSignallingManager;
    public static String sharedString;
    /**
     * Read during class initialisation, so AppContextHolder.context must be set before
     * DialerService is first used; otherwise class loading fails.
     */
    public static String billingUrl = AppContextHolder.context.getString(com.countrycom.bubbletone.R.string.billingUrl);
    public static boolean initialFlag = false;
    public static volatile boolean pendingState = false;
    public static volatile boolean busyState = false;
    public static int intervalValue = 120;
    public static boolean optionEnabled = true;
    public static boolean featureEnabled = true;
    public static boolean modeActive = false;
    public static boolean settingEnabled = true;
    public static boolean checkEnabled = true;
    public static boolean updatesAllowed = true;
    public static boolean autoEnabled = true;
    public static boolean overrideActive = false;
    public static int counter = 0;
    public static DialerService instance = null;
    public static volatile boolean readyState = true;
    public static volatile boolean activeState = false;
    public static Object lock = new Object();
    public static int stateCode = 0;
    public static boolean flagSet = false;
    public static boolean defaultFlag = true;
    /**
     * volatile covers only the list reference; adding or removing ids from several threads still
     * needs outside locking.
     */
    public static volatile ArrayList<String> pendingIds = new ArrayList<>();
    public static boolean loaded = false;
    public static volatile boolean running = false;
    public static boolean intentReceived = false;
    public static boolean disabled = false;
    public static boolean enabled = true;
    DialerController controller;
    BlockSyncManager billingManager;
    CallManager callManager;
    AudioManager audioManager;
    HistoryFetcher historyFetcher;
    Handler handler;
    private Timer didTimer;
    private long lastEventTime;
    private String currentNumber;
    private NotificationHelper notificationHelper;
    public CallRequest callRequest;
    public String pendingNumber;
    ArrayList<PendingEntry> pendingEntries;
    ArrayList<PendingMessage> contactRecords;
    private int didAttempts;
    private HashMap<String, String> commandParams;
    private HashMap<String, String> extraParams;
    private MainHistoryManager connectionController;
    ExecutorService executor;
    private ExecutorService backgroundExecutor;
    SIPProvider sipProvider;
    public SharedPreferences prefs;
    AudioHelper audioHelper;
    BurnMessageHelper burnMessageHelper;
    public ServiceHandler serviceHandler = null;
    private final IBinder binder = new LocalBinder();
    private CallStateListener phoneListener = new CallStateListener((byte) 0);
    boolean busy = false;
    private ProviderUpdater registrationTask = new ProviderUpdater();
    private ArrayList<String> cachedList = null;
    TagLogger tagLogger = new TagLogger("DemoMessenger");
    public volatile LatLng lastLocation = null;
    private long lastCheckTime = 0L;
    long lastSyncTime = 0L;
    BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only records that a broadcast arrived.
            DialerService.intentReceived = true;
        }
    };
    public BroadcastReceiver timeSyncReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // onReceive runs on the main thread, where a network call for NTP time would throw, so
            // the work goes to the executor.
            DialerService.this.executor.execute(this::syncTime);
        }

        private void syncTime() {
            if (NetworkUtil.isNetworkAvailable(DialerService.this)) {
                long timerInfo = NetworkUtil.getNtpTime();
                // Zero or negative results are skipped and leave the previous adjustment in place.
                if (timerInfo > 0L) {
                    AppPrefs.setTimeAdjustment(timerInfo);
                    TagLogger.debug("SntpClient", "Time difference: " + AppPrefs.getTimeAdjustment());
                }
            }
        }
    };
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    DialerService.this.executor.execute(this::updateTime);
                    DialerService.this.executor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                // A missing provider is rebuilt first. The second check covers a
                                // restart that still left it null.
                                if (DialerService.this.sipProvider == null) {
                                    DialerService.this.restartSipProvider();
                                }
                                if (DialerService.this.sipProvider != null) {
                                    SIPProvider provider = DialerService.this.sipProvider;
                                    ByteArray array = new ByteArray(NetworkUtil.getLocalAddress());
                                    // Re-register only when the local address has changed
                                    if (SIPProvider.localAddress != null && !SIPProvider.localAddress.equals(array)) {
                                        SIPProvider.localAddress = array;
                                        provider.reRegister(1);
                                        provider.registrationHandler.restart();
                                    }
                                }
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This runs for every broadcast that reaches the receiver, not only connectivity
            // changes, and also after a caught exception.
            ToastUtil.debug("getData url: unregistered time for network :"
                    + PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0L));
        }

        private void updateTime() {
            if (NetworkUtil.isNetworkAvailable(DialerService.this)) {
                long timerInfo = NetworkUtil.getNtpTime();
                // Any non-zero result is stored here, negative ones included, while syncTime keeps
                // only positive values.
                if (timerInfo != 0L) {
                    AppPrefs.setTimeAdjustment(timerInfo);
                    TagLogger.debug("SntpClient", "Time difference: " + AppPrefs.getTimeAdjustment());
                }
                return;
            }
            // Remember when the network was lost, once
            if (PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0L) == 0L) {
                PreferenceStore.putLong("FROM_TIME_FOR_MISSED_CALL",
                        System.currentTimeMillis() + AppPrefs.getTimeAdjustment());
            }
        }
    };
    Runnable keepAliveTask = new Runnable() {
        @Override
        public final void run() {
            // Command 100 goes out at once if the provider exists. Otherwise the provider is
            // restarted and one retry follows 1000 ms later. If it is still null, the user sees an
            // error and nothing is sent.
            if (DialerService.this.sipProvider != null) {
                DialerService.this.sipProvider.contactSearch.sendCommand(100, null);
                return;
            }
            DialerService.this.restartSipProvider();
            DialerService.this.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (DialerService.this.sipProvider != null) {
                        DialerService.this.sipProvider.contactSearch.sendCommand(100, null);
                        return;
                    }
                    ToastUtil.showMessage("Sorry! Service is misbehaving.");
                }
            }, 1000L);
        }
    };
    Runnable tempPinTask = new Runnable() {
        @Override
        public final void run() {
            // Same restart-and-retry-once pattern as keepAliveTask. The PIN is read at send time,
            // so a change made during the 1 s delay is used, and an absent TEMP_PIN sends an empty
            // string.
            if (DialerService.this.sipProvider == null) {
                DialerService.this.restartSipProvider();
                DialerService.this.handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (DialerService.this.sipProvider != null) {
                            DialerService.this.sipProvider.contactSearch.sendCommand(101, DialerService.this.prefs.getString("TEMP_PIN", ""));
                            return;
                        }
                        ToastUtil.showMessage("Sorry! Service is misbehaving.");
                    }
                }, 1000L);
                return;
            }
            DialerService.this.sipProvider.contactSearch.sendCommand(101, DialerService.this.prefs.getString("TEMP_PIN", ""));
        }
    };
    Runnable cancelTask = new Runnable() {
        @Override
        public final void run() {
            // Unlike the keep-alive and PIN tasks, a missing provider just drops the cancel
            // command, with no restart.
            if (DialerService.this.sipProvider != null) {
                DialerService.this.sipProvider.contactSearch.sendCommand(103, "");
            }
        }
    };
    Runnable logoutTask = new Runnable() {
        @Override
        public final void run() {
            DialerService.this.sipProvider.contactSearch.sendCommand(102, null);
        }
    };
    Runnable versionReportTask = new Runnable() {
        @Override
        public final void run() {
            String status = AppPrefs.getPresenceStatus();
            String note = AppPrefs.getPresenceNote();
            try {
                // Credentials are set before the message is built. Any exception after this leaves
                // them set and skips the inter-terminal message.
                DialerService.this.sipProvider.setCredentials(status, note);
                // The message body is a JSON object with the note under "nt" and the mapped
                // presence code under "av".
                HashMap<String, String> map = new HashMap<>();
                map.put("nt", note);
                map.put("av", PresenceMapper.toPresenceCode(status));
                DialerService.this.sendInterTerminalMessage(new JSONObject(map).toString());
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    };
    private boolean didSettingOk = false;
    /**
     * Repeatedly sends the DID forward call packet until a request arrives or the
     * second attempt, and reports failure if the setting is not confirmed within a minute.
     */
    public Runnable didForwardTask = new Runnable() {
        @Override
        public final void run() {
            Log.d("DIDTEST", "RUN");
            DialerService.sendDidForwardCall(DialerService.this);
            DialerService.isDidSettingOk(DialerService.this);
            DialerService.isDidForwardReady(DialerService.this);
            Timer sendTimer = new Timer();
            // Runs at once and then every 2 s. Starting from 0, the first tick raises didAttempts
            // to 1 and sends the packet; the second tick, 2 s later, raises it to 2, calls
            // sendDidForwardCall and cancels this timer. So without a request, one packet goes out
            // from this loop.
            sendTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public final void run() {
                    DialerService.this.didAttempts++;
                    // A set busy flag also ends the loop on the next tick, before the attempt
                    // count is reached.
                    if (DialerService.this.didAttempts != 2 && !DialerService.this.busy) {
                        DialerService.this.sipProvider.contactSearch.sendDidForwardCallPacket();
                        Log.d("DIDTEST", "else sipProvider.signupManager.sendDIDForwardCallPacket()");
                        ToastUtil.debug("sendDIDForwardCallPacket : else");
                        return;
                    }
                    DialerService.sendDidForwardCall(DialerService.this);
                    sendTimer.cancel();
                    Log.d("DIDTEST", "if : i: " + DialerService.this.didAttempts);
                    Log.d("DIDTEST", "if gotDIDCallRequest: " + DialerService.this.busy);
                    ToastUtil.debug("sendDIDForwardCallPacket :timer cancel");
                }
            }, 0L, 2000L);
            // Assigning a new Timer does not cancel one already held in didTimer; that earlier
            // timer still fires.
            DialerService.this.didTimer = new Timer();
            // Fires once after 60 000 ms, whether or not the packet loop has ended. It clears
            // didEnabled and reports failure only when didSettingOk is still false. With no
            // sipProvider it does nothing.
            DialerService.this.didTimer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    if (DialerService.this.sipProvider != null) {
                        DialerService.this.sipProvider.didEnabled = false;
                        if (!DialerService.this.didSettingOk) {
                            Log.d("DIDTEST", "didSettingFailed: " + DialerService.this.didSettingOk);
                            DialerService.this.broadcastDidForwardResult(false);
                        }
                    }
                }
            }, 60000L);
        }
    };
}
