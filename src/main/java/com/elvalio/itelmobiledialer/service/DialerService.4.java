/*
 * Runs as the app's long-lived background service. onCreate builds helper managers, two thread
 * pools and a media session, registers local and system broadcast receivers, then calls
 * restartSipProvider and, when conditions allow, starts contact subscription and number
 * registration. onStartCommand reacts to intents carrying pause-registration or push extras by
 * queuing work on the four-thread executor, and onDestroy unregisters the same receivers and stops
 * services. Static fields such as instance, isRunning and callActive expose service state to other
 * code; instance is set in onCreate and cleared in onDestroy. Nested classes hold deferred call
 * data, queued message records, a directory search sent as a UDP datagram, and a background
 * contact load.
 */
package com.elvalio.itelmobiledialer.service;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.helper.MediaHelper;
import com.elvalio.itelmobiledialer.ims.LocationFetcher;
import com.elvalio.itelmobiledialer.ims.subscribe.client.SubscribeClient;
import com.elvalio.itelmobiledialer.permissions.groups.LocationPermissionChecker;
import com.elvalio.itelmobiledialer.permissions.PermissionChecker;
import com.elvalio.itelmobiledialer.permissions.PermissionRequester;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.service.burn.BurnMessageHelper$1;
import com.elvalio.itelmobiledialer.service.commander.CommandDispatcher;
import com.elvalio.itelmobiledialer.service.commander.CommandListener;
import com.elvalio.itelmobiledialer.service.gcmservice.GCMMessageReceiver;
import com.elvalio.itelmobiledialer.service.history.HistoryRequestSender;
import com.elvalio.itelmobiledialer.service.history.ListenerRegistry;
import com.elvalio.itelmobiledialer.service.registration.NumberRegistrar;
import com.elvalio.itelmobiledialer.signalling.ContactSubscriber;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.util.LocaleContextWrapper;
import com.elvalio.itelmobiledialer.util.AudioHelper;
import com.elvalio.itelmobiledialer.util.AppReset;
import com.elvalio.itelmobiledialer.util.LanguageSettings;
import com.elvalio.itelmobiledialer.video.VideoSupport;
import com.elvalio.itelmobiledialer.websocket.WebSocketSignallingManager;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * onCreate registers this object with CommandDispatcher and onDestroy clears it, so commands reach
 * the service only between those two calls.
 */
public class DialerService
        extends Service
        implements MediaHelper.DownloadListener,
        MediaHelper.ResultListener,
        MediaHelper.PictureSelectListener,
        MediaHelper.ValueListener,
        CommandListener {

    /**
     * Created in onCreate only on API 21 or later, and released in onDestroy under the same check;
     * being static, each new onCreate replaces it.
     */
    public static MediaSession mediaSession;

    /**
     * onDestroy calls the static disconnect only when this reference is non-null.
     */
    private static volatile WebSocketSignallingManager webSocketManager;
    /**
     * Filled from the package info in onCreate; it stays unchanged if the lookup throws
     * NameNotFoundException.
     */
    public static String appVersion;
    /**
     * Read while the class loads, so AppContextHolder.context must already be set before any code
     * first touches DialerService; otherwise class loading fails.
     */
    public static String billingUrl = AppContextHolder.context.getString(com.countrycom.bubbletone.R.string.billingUrl);

    public static boolean isFowardingSelected = false;

    /**
     * Set true in onCreate and false in onDestroy; volatile so threads outside the main thread see
     * the latest value.
     */
    public static volatile boolean isRunning = false;
    /**
     * Reset to false in onDestroy.
     */
    public static volatile boolean callActive = false;
    public static boolean debugMode = false;

    public static boolean notificationsEnabled = true;

    public static boolean isEnabled = true;

    /**
     * Parsed with Integer.parseInt from a string resource in onCreate, so a non-numeric resource
     * makes onCreate throw NumberFormatException.
     */
    public static int appType = 0;
    /**
     * Set in onCreate and set to null in onDestroy; LocalBinder.getService returns it, so a client
     * that calls getService after onDestroy gets null.
     */
    public static DialerService instance = null;
    public static Object lock = new Object();
    /**
     * Read in both onCreate and onDestroy to decide whether the history receiver is registered and
     * later unregistered, so both must see the same value for the pair to match.
     */
    public static boolean imEnabled = true;

    /**
     * volatile covers only the reference; it gives no thread safety to the list's own add and
     * remove calls.
     */
    public static volatile ArrayList<String> pendingNumbers = new ArrayList<String>();

    /**
     * Reset to false at the start of each onCreate.
     */
    public static boolean isIncoming = false;
    /**
     * Set true by outgoingCallReceiver.
     */
    public static boolean isOutgoingCall = false;
    /**
     * One reusable CallRequest created in onCreate; each setParams overwrites the previous values,
     * so calling it again before run replaces the earlier call's data.
     */
    public CallRequest deferredCall;
    com.elvalio.itelmobiledialer.service.FileRetryManager callHandler;
    com.elvalio.itelmobiledialer.service.block.ContactBlockHandler billingManager;
    com.elvalio.itelmobiledialer.service.verification.VerificationManager callManager;
    AudioManager audioManager;
    ArrayList<PendingMessage> contactRecords;
    ArrayList<PendingEntry> pendingEntries;
    com.elvalio.itelmobiledialer.service.history.HistoryFetcher commandHandler;
    Handler handler;
    com.elvalio.itelmobiledialer.service.burn.BurnMessageHelper burnTimerManager;
    /**
     * onBind hands this same binder to every client.
     */
    private final IBinder binder = new LocalBinder();
    private com.elvalio.itelmobiledialer.service.history.MainHistoryManager connectionController;
    /**
     * Fixed pool of six threads created in onCreate.
     */
    private ExecutorService backgroundExecutor;
    private HashMap<String, String> commandParams;
    private HashMap<String, String> extraMap;
    SIPProvider sipProvider;
    AudioHelper audioHelper;
    /**
     * Saved through AppPrefs.setLastOnlineTime in onDestroy; onCreate first stores 0 there.
     */
    private long lastActivityTime;

    /**
     * Bound to the looper of the HandlerThread started in onCreate, so the delayed history request
     * posted from handleGcmPush runs on that thread, not the main one.
     */
    public ServiceHandler handler2 = null;
    /**
     * Passed to TelephonyManager.listen in onCreate and removed with listen(..., 0) in onDestroy,
     * each time only if PermissionRequester reports the permission granted.
     */
    private CallStateListener phoneListener = new CallStateListener((byte) 0);


    boolean busy = false;



    /**
     * Written from the location callback; volatile so reader threads see the newest fix, and null
     * when the last fetch returned no location.
     */
    public volatile LatLng location = null;

    /**
     * Starts at 0, so the first updateLocation call always passes the 25-second throttle.
     */
    private long lastLocationTime = 0L;
    /**
     * Fixed pool of four threads created in onCreate; it runs the file cleanup, the
     * pause-registration task and push handling, and is shut down in onDestroy.
     */
    ExecutorService executor;

    /**
     * Registered in onCreate for the app's outgoing-call action; it only sets the flag and never
     * clears it.
     */
    BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialerService.isOutgoingCall = true;
        }
    };
    /**
     * Opened as "DialerPref" in onCreate before cleanUpFileMessages is queued, so that task and
     * loadRecordingSetting can read it.
     */
    public SharedPreferences prefs;
    /**
     * Registered for the device shutdown broadcast, so device shutdown runs shutdownServices.
     */
    private BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            shutdownServices();

        }
    };

    /**
     * setParams must be called before run, because run passes exactly the stored fields to
     * showNotification.
     */
    final class CallRequest implements Runnable {
        String from;
        String displayName;
        String callId;
        int callType;
        int codec;
        boolean isVideo;
        int burnTime;

        public final void setParams(String from, String displayName, String callId, int callType, int codec, boolean isVideo, int burnTime) {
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

    /**
     * Plain holder; instances belong in the pendingEntries list created in onCreate.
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
     * Plain holder; instances belong in the contactRecords list created in onCreate.
     */
    final class PendingMessage {
        String sender;
        String number;
        String body;
        int code;
        int flags;

        public PendingMessage(String sender, String number, String body, int code, int flags) {
            this.sender = sender;
            this.number = number;
            this.body = body;
            this.code = code;
            this.flags = flags;
        }
    }

    /**
     * Sends one directory search for content and arms its timeout; sipProvider must already be
     * set, since its search handler is read before the try block.
     */
    public final class SearchContactRunnable implements Runnable {
        String content;

        public SearchContactRunnable(String content) {
            this.content = content;
        }

        @Override
        public final void run() {
            ContactSearchHandler searchHandler = DialerService.this.sipProvider.contactSearchHandler;
            String query = this.content;
            try {
                searchHandler.searchQuery = query;
                Log.v("sendLabelRequest", "sendSearchContactRequest ".concat(String.valueOf(query)));
                // The shared result list is cleared before sending, so results from an earlier
                // query do not mix with this one.
                DirectorySearchActivity.searchResults.clear();
                // The timeout task captures the current time here, so the timeout counts from
                // before the request is built and sent.
                searchHandler.timeoutTask = searchHandler.new TimeoutTask(System.currentTimeMillis());
                searchHandler.searchContactUtil = new SearchContactUtil();
                searchHandler.lastSearchQuery = query;
                // buildSearchRequest writes into this 1000-byte buffer and returns how many bytes
                // it used; the datagram then carries only that length.
                byte[] buffer = new byte[1000];
                int length = searchHandler.buildSearchRequest(buffer, query);
                DatagramPacket packet = new DatagramPacket(buffer, length);
                packet.setSocketAddress(searchHandler.connection.serverAddress);
                searchHandler.connection.send(packet);
                // Started here after a successful send. If building or sending throws, the catch
                // block starts it instead so the search still ends.
                searchHandler.timeoutThread = new Thread(searchHandler.timeoutTask);
                searchHandler.timeoutThread.start();
            } catch (Exception e) {
                e.printStackTrace();
                // If the failure came before timeoutTask was created at the start of this search,
                // no timeout thread is started.
                if (searchHandler != null && searchHandler.timeoutTask != null) {
                    searchHandler.timeoutThread = new Thread(searchHandler.timeoutTask);
                    searchHandler.timeoutThread.start();
                }
            }
        }
    }

    /**
     * Loads contacts on a background thread, then wakes a thread waiting on
     * ContactSubscriber.lock.
     */
    final class SubscribeTask extends AsyncTask<Void, Void, Void> {
        private SubscribeTask() {
        }

        SubscribeTask(byte unused) {
            this();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        private Void subscribeContacts() {
            // currentContacts is assigned before the notify, so the woken waiter sees the fresh
            // list.
            ContactSubscriber.currentContacts = ContactSubscriber.loadContacts(DialerService.this);
            Log.i("SubscribeThread", "lastContacts size : " + ContactSubscriber.lastContacts.size());

            try {
                // notify must be called while holding the lock's monitor, else it throws
                // IllegalMonitorStateException; it wakes only one waiting thread, and any failure
                // here is swallowed.
                synchronized (ContactSubscriber.lock) {
                    ContactSubscriber.lock.notify();
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected final Void doInBackground(Void... params) {
            return this.subscribeContacts();
        }

        @Override
        protected final void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * getService returns the static instance rather than the enclosing object, so it reflects
     * whatever onCreate or onDestroy last set.
     */
    public final class LocalBinder extends Binder {
        static DialerService getService() {

            return DialerService.instance;
        }
    }

    @Override
    public void onCreate() {
        Log.d("DialerService", "Push from dialerservice :" + System.currentTimeMillis());
        // Clears the stored last online time at start; onDestroy later writes lastActivityTime in
        // its place.
        AppPrefs.setLastOnlineTime(0L);
        this.connectionController = new com.elvalio.itelmobiledialer.service.history.MainHistoryManager(this);
        appType = Integer.parseInt(this.getString(com.countrycom.bubbletone.R.string.app_type));
        this.executor = Executors.newFixedThreadPool(4);
        this.backgroundExecutor = Executors.newFixedThreadPool(6);
        MediaHelper.moveMediaFiles(this);
        CommandDispatcher.setListener(this);
        this.audioHelper = AudioHelper.getInstance();
        isIncoming = false;
        isRunning = true;
        // instance and isRunning are set before the receivers are registered and before
        // restartSipProvider, so callbacks during startup already find the service.
        instance = this;

        // MediaSession exists only from API 21, and onDestroy releases it under the same check.
        if (Build.VERSION.SDK_INT >= 21) {
            Log.d("BluetoothTest", "Initiating Media Session");
            mediaSession = new MediaSession(this, "TAG");
            mediaSession.setCallback(new DialerService$11(this));
            mediaSession.setFlags(1);
            mediaSession.setActive(true);
        }

        this.commandParams = new HashMap<>();
        this.extraMap = new HashMap<>();
        this.deferredCall = new CallRequest();

        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A dedicated looper thread backs handler2 so its delayed work does not occupy the main
        // thread.
        HandlerThread handlerThread = new HandlerThread("ServiceStartArguments", 10);
        handlerThread.start();
        this.handler2 = new ServiceHandler(handlerThread.getLooper());
        // new Handler() binds to the calling thread's looper, which during onCreate is the main
        // thread.
        this.handler = new Handler();
        this.prefs = this.getSharedPreferences("DialerPref", 0);
        // The same PermissionChecker condition guards the search and block receivers below;
        // onDestroy repeats it before unregistering them.
        if (PermissionChecker.with(this).isGranted()) {
            (new SubscribeTask((byte) 0)).execute(new Void[0]);
        }

        if (PermissionRequester.with(this).isGranted()) {
            ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE)).listen(this.phoneListener, 32);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(this.commandReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        if (imEnabled) {
            com.elvalio.itelmobiledialer.service.history.HistoryFetcher historyFetcher = new com.elvalio.itelmobiledialer.service.history.HistoryFetcher(this);
            this.commandHandler = historyFetcher;
            IntentFilter historyFilter = new IntentFilter();
            historyFilter.addAction("SEND_IM_MAIN_HISTORY_REQUEST_ACTION");
            historyFilter.addAction("SEND_IM_USER_HISTORY_REQUEST_ACTION");
            LocalBroadcastManager.getInstance(historyFetcher.context).registerReceiver(historyFetcher.historyReceiver, historyFilter);
        }

        if (PermissionChecker.with(this).isGranted()) {
            IntentFilter searchFilter = new IntentFilter();
            searchFilter.addAction("GET_CONTACT_SEARCH_LIST_ACTION");
            LocalBroadcastManager.getInstance(this).registerReceiver(this.contactSearchReceiver, searchFilter);
            // The block handler is kept in billingManager so onDestroy can unregister its
            // receiver.
            com.elvalio.itelmobiledialer.service.block.ContactBlockHandler blockHandler = this.billingManager = new com.elvalio.itelmobiledialer.service.block.ContactBlockHandler(this);
            IntentFilter blockFilter = new IntentFilter();
            blockFilter.addAction("CONTACT_BLOCK_ACTION");
            blockFilter.addAction("CONTACT_UNBLOCK_ACTION");
            blockFilter.addAction("GET_BLOCK_CONTACT_LIST_ACTION");
            LocalBroadcastManager.getInstance(AppContextHolder.getInstance().context).registerReceiver(blockHandler.blockReceiver, blockFilter);
        }

        // These two receivers use the context's registerReceiver rather than
        // LocalBroadcastManager, and onDestroy unregisters them the same way.
        this.registerReceiver(this.outgoingCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));
        this.registerReceiver(this.homeReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        com.elvalio.itelmobiledialer.service.verification.VerificationManager verificationManager = new com.elvalio.itelmobiledialer.service.verification.VerificationManager(this);
        this.callManager = verificationManager;
        verificationManager.logger.log("registerPhoneAndEmailVerificationReceiver");
        IntentFilter verificationFilter = new IntentFilter();
        verificationFilter.addAction("PHONE_OR_EMAIL_VERIFICATION_FIRST_ACTION");
        verificationFilter.addAction("PHONE_OR_EMAIL_VERIFICATION_SECOND_ACTION");
        LocalBroadcastManager.getInstance(verificationManager.context).registerReceiver(verificationManager.verificationReceiver, verificationFilter);
        // Called only after the local receivers are registered.
        this.restartSipProvider();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(this.networkChangeReceiver, filter);
        filter = new IntentFilter();
        filter.addAction("android.intent.action.TIME_SET");
        filter.addAction("android.intent.action.TIMEZONE_CHANGED");
        this.registerReceiver(this.timeChangeReceiver, filter);
        // File cleanup runs on the executor so database work stays off the main thread.
        this.executor.execute(this::cleanUpFileMessages);
        // When video is unsupported, the flag is cleared and a toast tells the user instead of
        // loading video settings.
        if (VideoSupport.isSupported()) {
            VideoSupport.VIDEO_SUPPORT_CHECKED = true;
            VideoSupport.loadSettings(this.prefs);
        } else {
            VideoSupport.VIDEO_SUPPORT_CHECKED = false;
            ToastUtil.show(AppContextHolder.context.getString(com.countrycom.bubbletone.R.string.video_calling_is_not_supported));
        }

        this.burnTimerManager = new com.elvalio.itelmobiledialer.service.burn.BurnMessageHelper(this);
        LocalBroadcastManager.getInstance(this.burnTimerManager.context).registerReceiver(this.burnTimerManager.burnTimerReceiver, new IntentFilter("BURN_TIMER_CHANGE_ACTION"));
        // The burn helper's async task starts only after its receiver is registered.
        new BurnMessageHelper$1(this.burnTimerManager).execute(new Void[0]);
        this.callHandler = new com.elvalio.itelmobiledialer.service.FileRetryManager(this);
        LocalBroadcastManager.getInstance(this.callHandler.context).registerReceiver(this.callHandler.retryReceiver, new IntentFilter("FILE_RETRY_CHANGE_ACTION"));
        // Pending file transfers are retried right after the retry receiver is registered.
        this.callHandler.retryPendingFiles();
        this.contactRecords = new ArrayList<>();
        this.pendingEntries = new ArrayList<>();
        AppReset.reset();
        this.loadRecordingSetting();
        // Registration runs only when both caller id and password are non-empty; both getters must
        // return non-null or length() throws.
        if (this.getCallerId().length() > 0 && this.getPassword().length() > 0) {
            NumberRegistrar.register();
        }

        this.audioManager = (AudioManager) this.getApplicationContext().getSystemService(AUDIO_SERVICE);

        if (AppPrefs.isReadyToSendSubscribe()) {
            Log.w("Test", "Starting from dialerservice");
            SubscribeClient.getInstance(this).start();
        }
        // Clears the static pending-request collection as the last startup step.
        WebSocketSignallingManager.pendingRequests.clear();
    }

    // Marks unfinished file transfers as failed and removes incoming files that failed while receiving.
    private void cleanUpFileMessages() {
        // Runs only when a stored username and password are both non-empty.
        if (this.prefs.getString("username", "").length() > 0 && this.prefs.getString("password", "").length() > 0) {
            DataHelper dataHelper = DataHelper.getInstance(this);
            Log.v("DataHelper", "updatePendingFileLogAtStart");
            try {
                ContentValues values = new ContentValues();
                // The same status value is written by all six updates below.
                values.put("deliverystatus", Short.valueOf((short) 404));
                SQLiteDatabase database = dataHelper.dbHelper.getWritableDatabase();
                database.update("messages", values,
                        "messagecontent like 'sendFILE:{{{%' and deliverystatus = 150", null);
                database.update("group_messages", values,
                        "messagecontent like 'sendFILE:{{{%' and deliverystatus = 150", null);
                database.update("messages", values,
                        "messagecontent like 'senderSendFILESender:{{{%'   and deliverystatus = 100", null);
                database.update("group_messages", values,
                        "messagecontent like 'senderSendFILESender:{{{%'   and deliverystatus = 100", null);
                database.update("messages", values,
                        "messagecontent like 'senderSendFILESender:{{{%'   and deliverystatus = -1", null);
                database.update("group_messages", values,
                        "messagecontent like 'senderSendFILESender:{{{%'   and deliverystatus = -1", null);
                // notifyChange lets observers of MESSAGES_URI reload after the status updates.
                dataHelper.context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            dataHelper = DataHelper.getInstance(this);
            Log.v("DataHelper", "deleteFailedFileWhileReceiving");
            // A separate try block, so a failure in the updates above does not skip this delete.
            try {
                dataHelper.dbHelper.getWritableDatabase().delete("messages",
                        "messagecontent like '[file]:%' and deliverystatus=404 and messagetype = 1", null);
                Log.d("DataHelper", "all failed files while receiving");
                dataHelper.context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * On API 24 or later the base context is wrapped with the saved language; older versions get
     * the base unchanged. This runs before onCreate, so resources read there use the wrapped
     * context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        String language = LanguageSettings.getLanguage();
        if (Build.VERSION.SDK_INT >= 24) {
            super.attachBaseContext(LocaleContextWrapper.wrap(base, language));
        } else {
            super.attachBaseContext(base);
        }

    }

    /**
     * Defaults to false when the preference key is missing.
     */
    public final void loadRecordingSetting() {
        SIPProvider.recordAllCalls = this.prefs.getBoolean("recording_of_all_calls", false);
    }

    /**
     * Throttled to one request per 25 seconds: with the last request at 100000 ms, a call at
     * 120000 gives 20000 and is skipped, while one at 125000 gives 25000 and fetches. The
     * timestamp is set before the async request, so calls made while one is pending are skipped
     * too.
     */
    public final void updateLocation() {
        if (LocationPermissionChecker.with(this).isGranted()) {
            if (System.currentTimeMillis() - this.lastLocationTime >= 25000L) {
                this.lastLocationTime = System.currentTimeMillis();
                LocationFetcher.Callback listener = new LocationFetcher.Callback() {
                    @Override
                    public final void onLocationResult(Location result) {
                        if (result != null) {
                            DialerService.this.location = new LatLng(result.getLatitude(), result.getLongitude());
                            Log.w("DialerService", "MyLocation: Lat:" + DialerService.this.location.latitude + " Long: " + DialerService.this.location.longitude);
                        } else {
                            DialerService.this.location = null;
                            Log.e("DialerService", "MyLocation: is null");
                        }

                    }
                };
                (new LocationFetcher()).requestLocation(this, listener);
            }

        }
    }

    /**
     * A null intent or one without extras does nothing; when both extras are present, both tasks
     * are queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            if (intent.hasExtra("stop_registration_and_unpublish")) {
                this.executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            Log.i("DialerService", "PauseRegistration pausing registration now...");
                            DialerService.access$5100(DialerService.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            if (intent.hasExtra("got_push")) {
                final String pushFrom = intent.getStringExtra("push_from");
                this.executor.execute(() -> handleGcmPush(pushFrom, intent));
                // The wakeful intent is completed right after queuing, before the push work runs;
                // handleGcmPush takes its own wake lock for that work.
                GCMMessageReceiver.completeWakefulIntent(intent);
            }
        }

        return 1;
    }

    private void handleGcmPush(String pushFrom, Intent intent) {
        try {
            PowerManager.WakeLock wakeLock = ((PowerManager) this.getSystemService("power")).newWakeLock(6, "GCM:");
            wakeLock.acquire();
            // Re-registration with 60 and the presence publish happen only when a provider exists,
            // its address and port are valid, and it is not stopped.
            if (this.sipProvider != null && !SIPProvider.getInstance().isSwitchIpIntAndPortInvalid() && !SIPProvider.isStopped) {
                Log.i("DialerService", "GOT_PUSH sending registration");
                this.sipProvider.register(60);
                this.sipProvider.publishPresence(AppPrefs.getPresenceStatus(), AppPrefs.getPresenceNote());
            }

            // A paused registration that can resume is resumed; otherwise a missing or stopped
            // provider is restarted.
            if (this.sipProvider != null && this.sipProvider.isRegistrationPaused() && this.sipProvider.canResumeRegistration()) {
                Log.i("DialerService", "GOT_PUSH resuming registration");
                this.sipProvider.resumeRegistration();
            } else if (this.sipProvider == null || !this.sipProvider.isRunning()) {
                Log.i("DialerService", "GOT_PUSH restarting SIPProvider");
                this.restartSipProvider();
            }

            wakeLock.release();
            if (!TextUtils.isEmpty(pushFrom)) {
                boolean isGroup = intent.getBooleanExtra("push_from_group", false);
                Log.w("DialerService", "Got push message from FCM_PUSH, from: " + pushFrom + " isGroup: " + isGroup);
                // The history request is delayed 500 ms on the handler2 thread, and only when the
                // push named a sender.
                this.handler2.postDelayed(() -> requestPushedMessages(pushFrom, isGroup), 500L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void requestPushedMessages(String pushFrom, boolean isGroup) {
        HistoryRequestSender.send(this, pushFrom, isGroup, -1L);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onDestroy() {
        // Persists the last activity time that onCreate reset to 0.
        AppPrefs.setLastOnlineTime(this.lastActivityTime);
        this.connectionController.active = false;
        ListenerRegistry.removeListener(this.connectionController.listener);
        isRunning = false;
        callActive = false;
        // true also removes the foreground notification.
        this.stopForeground(true);
        if (webSocketManager != null) {
            WebSocketSignallingManager.disconnect();
        }
        instance = null;
        if (Build.VERSION.SDK_INT >= 21) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        if (PermissionRequester.with(this).isGranted()) {
            ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE)).listen(this.phoneListener, 0);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.commandReceiver);
        LocalBroadcastManager.getInstance(this.burnTimerManager.context).unregisterReceiver(this.burnTimerManager.burnTimerReceiver);
        this.burnTimerManager.active = false;
        LocalBroadcastManager.getInstance(this.callHandler.context).unregisterReceiver(this.callHandler.retryReceiver);
        this.callHandler.active = false;
        // Same permission condition as onCreate; the try block keeps a failed unregister from
        // stopping the remaining teardown.
        if (PermissionChecker.with(this).isGranted()) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(this.contactSearchReceiver);
                LocalBroadcastManager.getInstance(this.billingManager.context).unregisterReceiver(this.billingManager.blockReceiver);
            } catch (Exception e) {
                Log.e("DialerService", "mContactListReceiver unregisterReceiver");
            }
        }

        this.callManager.logger.log("unRegisterPhoneAndEmailVerificationReceiver");
        LocalBroadcastManager.getInstance(this.callManager.context).unregisterReceiver(this.callManager.verificationReceiver);
        if (imEnabled) {
            LocalBroadcastManager.getInstance(this.commandHandler.context).unregisterReceiver(this.commandHandler.historyReceiver);
        }

        this.unregisterReceiver(this.networkChangeReceiver);
        this.unregisterReceiver(this.timeChangeReceiver);
        this.unregisterReceiver(this.homeReceiver);
        this.unregisterReceiver(this.outgoingCallReceiver);
        // Services are shut down after the receivers are removed, then the executor stops
        // accepting tasks; shutdown lets already queued tasks finish.
        this.shutdownServices();
        this.executor.shutdown();

        // Tells local listeners the service is stopping before the command listener is cleared.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("contact_manager_service_stop_action"));
        CommandDispatcher.clearListener();

        super.onDestroy();
    }

    /**
     * Shuts down and calls stopSelf when the app's task is removed; the resulting onDestroy calls
     * shutdownServices again, so it runs twice on this path.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        System.out.println("onTaskRemoved called");
        super.onTaskRemoved(rootIntent);
        this.shutdownServices();
        this.stopSelf();
    }
}
