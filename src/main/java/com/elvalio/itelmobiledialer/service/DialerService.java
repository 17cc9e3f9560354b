package com.elvalio.itelmobiledialer.service;
import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.countrycom.bubbletone.R;
import com.elvalio.api.fileApi.FileApiError;
import com.elvalio.api.fileApi.listener.TransferListener;
import com.elvalio.itelmobiledialer.api.ApiClient;
import com.elvalio.itelmobiledialer.api.ApiUtil;
import com.elvalio.itelmobiledialer.api.ImageDownloader;
import com.elvalio.itelmobiledialer.api.MessageSender;
import com.elvalio.itelmobiledialer.asyncloading.FileDownloadTask;
import com.elvalio.itelmobiledialer.braodcast.LocalBroadcaster;
import com.elvalio.itelmobiledialer.braodcast.SignalBroadcaster;
import com.elvalio.itelmobiledialer.calllog.CallHistoryErrorListener;
import com.elvalio.itelmobiledialer.calllog.CallHistoryRequest;
import com.elvalio.itelmobiledialer.calllog.CallHistoryResponseListener;
import com.elvalio.itelmobiledialer.calllog.CallLogFetcher;
import com.elvalio.itelmobiledialer.calllog.MissedCallHistoryListener;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.data.NameFormatter;
import com.elvalio.itelmobiledialer.data.PhotoCache;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.data.RegistrationFlags;
import com.elvalio.itelmobiledialer.database.CallLogEntry;
import com.elvalio.itelmobiledialer.database.Conversation;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.MessageEntry;
import com.elvalio.itelmobiledialer.database.SubscriberEntry;
import com.elvalio.itelmobiledialer.dialer.call.AVConferenceCallActivity;
import com.elvalio.itelmobiledialer.dialer.call.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.call.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.dialogues.AlertDialogActivity;
import com.elvalio.itelmobiledialer.e2eencryption.E2EKeyRequester;
import com.elvalio.itelmobiledialer.e2eencryption.E2ERequestSender;
import com.elvalio.itelmobiledialer.e2eencryption.GroupEncryption;
import com.elvalio.itelmobiledialer.ims.ChatHeadService;
import com.elvalio.itelmobiledialer.ims.LocationFetcher;
import com.elvalio.itelmobiledialer.ims.b.MessageRecord;
import com.elvalio.itelmobiledialer.ims.b.a.RetryScheduler;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowLauncher;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.DialerEventBus;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.DialerServiceEvent;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.EventParams;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ChatWindowHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.MessageTextHelper;
import com.elvalio.itelmobiledialer.ims.media.MediaTypeUtil;
import com.elvalio.itelmobiledialer.ims.progress.ProgressDisplay;
import com.elvalio.itelmobiledialer.ims.retry.FileRetryHelper;
import com.elvalio.itelmobiledialer.media.VideoPipeline;
import com.elvalio.itelmobiledialer.media.WebRTCEchoCanceller;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.newMessaging.MessageProcessor;
import com.elvalio.itelmobiledialer.notification.NotificationKeys;
import com.elvalio.itelmobiledialer.permissions.PermissionChecker;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.permissions.PermissionRequester;
import com.elvalio.itelmobiledialer.permissions.groups.LocationPermissionChecker;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.queue.SipSessionManager;
import com.elvalio.itelmobiledialer.service.FileRetryManager;
import com.elvalio.itelmobiledialer.service.burn.BurnLoadTask;
import com.elvalio.itelmobiledialer.service.burn.BurnMessageHelper;
import com.elvalio.itelmobiledialer.service.commander.Command;
import com.elvalio.itelmobiledialer.service.commander.CommandDispatcher;
import com.elvalio.itelmobiledialer.service.commander.CommandListener;
import com.elvalio.itelmobiledialer.service.gcmservice.GCMMessageReceiver;
import com.elvalio.itelmobiledialer.service.history.HistoryFetcher;
import com.elvalio.itelmobiledialer.service.history.HistoryRequestSender;
import com.elvalio.itelmobiledialer.service.history.ListenerRegistry;
import com.elvalio.itelmobiledialer.service.history.MainHistoryManager;
import com.elvalio.itelmobiledialer.service.model.BlockSyncManager;
import com.elvalio.itelmobiledialer.service.registration.NumberRegistrar;
import com.elvalio.itelmobiledialer.service.verification.CallManager;
import com.elvalio.itelmobiledialer.signalling.InCallRetransmissionThread;
import com.elvalio.itelmobiledialer.signalling.LastContacts;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.CallSessionManager;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.AppReset;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.util.AudioHelper;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ChatHeadUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.ConfigUtil;
import com.elvalio.itelmobiledialer.util.FilePathUtil;
import com.elvalio.itelmobiledialer.util.FileUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.LanguageSettings;
import com.elvalio.itelmobiledialer.util.LocaleContextWrapper;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.SipStatus;
import com.elvalio.itelmobiledialer.util.ThreadHelper;
import com.elvalio.itelmobiledialer.video.VideoCompressor;
import com.elvalio.itelmobiledialer.video.VideoSupport;
import com.elvalio.itelmobiledialer.websocket.PresenceMapper;
import com.elvalio.itelmobiledialer.websocket.WebSocketSignallingManager;
import com.elvalio.itelmobiledialer.xdatabase.CompositeDb;
import com.iceteck.silicompressorr.SiliCompressor;
import com.elvalio.itelmobiledialer.xdatabase.ConfideDb;
import com.elvalio.itelmobiledialer.xdatabase.GroupDatabase;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageStatusDatabase;
import com.elvalio.itelmobiledialer.xdatabase.XBroadcaster;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android service that keeps the signalling session and reacts to its events. It is also the
 * callback target for profile downloads, results, picture selection and values, and for service
 * commands.
 */
public class DialerService extends Service implements ProfileManager.DownloadListener, ProfileManager.ResultListener,
        ProfileManager.PictureSelectListener, ProfileManager.ValueListener, CommandListener {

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

    /**
     * Used as the Context for every DataHelper.getInstance call in the group handlers below, so
     * those handlers depend on it being set.
     */
    public static DialerService instance = null;
    /** Each call's last status, for a call screen that opens after it was sent. */
    public static final Map<String, String> callStatuses = new ConcurrentHashMap<>();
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
    // Read and set by the call screens, the RTP session and the profile screen.
    public static int mediaButtonEventCount = 0;
    public static boolean bluetoothScoStarted = false;
    public static boolean offerG729Fallback = false;
    // The all-calls-in-app gate: no service without a purchased number.
    public static boolean serviceAvailable = false;
    public static boolean isSimRedirectionMode = false;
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
    ArrayList<PendingMessage> pendingChatHeads;
    private int didAttempts;

    private HashMap<String, String> commandParams;
    private HashMap<String, String> extraParams;
    private MainHistoryManager mainHistoryManager;

    ExecutorService executor;
    private ExecutorService backgroundExecutor;


    SIPProvider sipProvider;

    public SharedPreferences prefs;
    AudioHelper audioHelper;
    BurnMessageHelper burnMessageHelper;
    public ServiceHandler serviceHandler = null;
    private final IBinder binder = new LocalBinder();
    /**
     * The same listener object must be passed to listen(..., 0) in onDestroy to stop call-state
     * callbacks, so it is kept as a field.
     */
    private CallStateListener phoneListener = new CallStateListener();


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
                long ntpTime = NetworkUtil.getNtpTime();
                // Zero or negative results are skipped and leave the previous adjustment in place.
                if (ntpTime > 0L) {
                    AppPrefs.setTimeAdjustment(ntpTime);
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
                                    String localAddress = NetworkUtil.getLocalAddress();
                                    // Re-register only when the local address has changed
                                    if (SIPProvider.localIp != null && !SIPProvider.localIp.equals(localAddress)) {
                                        SIPProvider.localIp = localAddress;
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
                long ntpTime = NetworkUtil.getNtpTime();
                // Any non-zero result is stored here, negative ones included, while syncTime keeps
                // only positive values.
                if (ntpTime != 0L) {
                    AppPrefs.setTimeAdjustment(ntpTime);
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
    Runnable signupTask = new Runnable() {
        @Override
        public final void run() {
            // Command 100 goes out at once if the provider exists. Otherwise the provider is
            // restarted and one retry follows 1000 ms later. If it is still null, the user sees an
            // error and nothing is sent.
            if (DialerService.this.sipProvider != null) {
                DialerService.this.sipProvider.contactSearchTask.sendCommand(ContactSearchTask.SIGNUP, null);
                return;
            }
            DialerService.this.restartSipProvider();
            DialerService.this.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (DialerService.this.sipProvider != null) {
                        DialerService.this.sipProvider.contactSearchTask.sendCommand(ContactSearchTask.SIGNUP, null);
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
            // Same restart-and-retry-once pattern as signupTask. The PIN is read at send time,
            // so a change made during the 1 s delay is used, and an absent TEMP_PIN sends an empty
            // string.
            if (DialerService.this.sipProvider == null) {
                DialerService.this.restartSipProvider();
                DialerService.this.handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (DialerService.this.sipProvider != null) {
                            DialerService.this.sipProvider.contactSearchTask.sendCommand(ContactSearchTask.PIN, DialerService.this.prefs.getString("TEMP_PIN", ""));
                            return;
                        }
                        ToastUtil.showMessage("Sorry! Service is misbehaving.");
                    }
                }, 1000L);
                return;
            }
            DialerService.this.sipProvider.contactSearchTask.sendCommand(ContactSearchTask.PIN, DialerService.this.prefs.getString("TEMP_PIN", ""));
        }
    };
    Runnable cancelTask = new Runnable() {
        @Override
        public final void run() {
            // Unlike the keep-alive and PIN tasks, a missing provider just drops the cancel
            // command, with no restart.
            if (DialerService.this.sipProvider != null) {
                DialerService.this.sipProvider.contactSearchTask.sendCommand(ContactSearchTask.CANCEL, "");
            }
        }
    };
    Runnable logoutTask = new Runnable() {
        @Override
        public final void run() {
            DialerService.this.sipProvider.contactSearchTask.sendCommand(ContactSearchTask.VOICE_CALL, null);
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
                DialerService.this.sipProvider.publishPresence(status, note);
                // The message body is a JSON object with the note under "nt" and the mapped
                // presence code under "av".
                HashMap<String, String> map = new HashMap<>();
                map.put("nt", note);
                map.put("av", String.valueOf(PresenceMapper.toPresenceCode(status)));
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
            // A new run starts from no attempts, no confirmed setting and no request seen.
            DialerService.this.didAttempts = 0;
            DialerService.this.didSettingOk = false;
            DialerService.this.busy = false;
            Timer sendTimer = new Timer();
            // Runs at once and then every 2 s. Starting from 0, the first tick raises didAttempts
            // to 1 and sends the packet; the second tick, 2 s later, raises it to 2, resets it
            // and cancels this timer. So without a request, one packet goes out
            // from this loop.
            sendTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public final void run() {
                    DialerService.this.didAttempts++;
                    // A set busy flag also ends the loop on the next tick, before the attempt
                    // count is reached.
                    if (DialerService.this.didAttempts != 2 && !DialerService.this.busy) {
                        DialerService.this.sipProvider.contactSearchTask.sendDidForwardCallPacket();
                        Log.d("DIDTEST", "else sipProvider.signupManager.sendDIDForwardCallPacket()");
                        ToastUtil.debug("sendDIDForwardCallPacket : else");
                        return;
                    }
                    DialerService.this.didAttempts = 0;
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
    public static boolean installed = false;

    public static boolean debugMode = false;

    public static boolean isEnabled = true;
    public static boolean imEnabled = true;

    public static boolean notificationsEnabled = true;
    public static volatile boolean callInProgress = false;
    FileRetryManager fileRetryManager;

    public ServiceHandler backgroundHandler = null;


    TagLogger confideChatLogger = new TagLogger("ConfideChat");
    // Request code 103: log out
    Runnable logoutRunnable = new Runnable() {
        @Override
        public final void run() {
            if (sipProvider != null) {
                sipProvider.contactSearchTask.sendCommand(ContactSearchTask.CANCEL, "");
            }
        }
    };
    // Request code 102: voice call verification
    Runnable voiceCallRunnable = new Runnable() {
        @Override
        public final void run() {
            sipProvider.contactSearchTask.sendCommand(ContactSearchTask.VOICE_CALL, null);
        }
    };
    Intent runningCallIntent = null;
    TagLogger fileDebugLogger = new TagLogger("fileDebugLogger");
    boolean connected = false;

    // Dispatches the commands that the app sends to this service as broadcast extras.
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle b = intent.getExtras();
            if (b != null) {
                if (b.containsKey("requesttype")) {

                    String requestType = b.getString("requesttype");

                    if (requestType != null) {

                        if (requestType.equalsIgnoreCase("signup")) {
                            executor.execute(signupTask);
                        } else if (requestType.equalsIgnoreCase("voicecall")) {
                            executor.execute(voiceCallRunnable);
                        } else if (requestType.equalsIgnoreCase("pinverification")) {
                            executor.execute(tempPinTask);
                        } else if (requestType.equalsIgnoreCase("didForwardCallRunnable")) {
                            executor.execute(didForwardTask);
                        } else if (requestType.equalsIgnoreCase("log_out_request")) {
                            backgroundHandler.post(logoutRunnable);
                        }
                    }
                } else if (b.containsKey("force_update_groups_after_backup_restore")) {
                    refreshGroups();
                } else if (b.containsKey("FORCE_UPDATE_GROUP_INFO")) {

                    String groupId = b.getString("FORCE_UPDATE_GROUP_INFO");
                    syncGroup(groupId);
                } else if (b.containsKey("STOP_SIPPROVIDER")) {
                    releaseSipProvider();
                } else if (b.containsKey("login_request")) {
                    login();
                } else if (b.containsKey("call_forwarding_query_request")) {

                    executor.execute(new CallForwardingQueryTask(DialerService.this));
                } else if (b.containsKey("call_forwarding_add_or_change_request")) {

                    String number = b.getString("call_forwarding_add_or_change_request");
                    executor.execute(new CallForwardingChangeTask(DialerService.this, number));
                } else if (b.containsKey("call_forwarding_disable_request")) {

                    executor.execute(new CallForwardingDisableTask(DialerService.this));
                } else if (b.containsKey("shownumber")) {
                    String queryNumber = b.getString("shownumber");
                    showNumber(queryNumber);
                } else if (b.containsKey("transfercall")) {

                    String number = b.getString("transfercall");
                    String callId = b.getString("callID");
                    executor.execute(() -> sendRefer(callId, number));
                } else if (b.containsKey("addcall")) {
                    String number = b.getString("addcall");
                    boolean isPaid = b.getBoolean("isPaidCall");
                    backgroundExecutor.execute(() -> holdAndDial(NetworkUtil.getCallIdPrefix() + getCallerId()
                            + System.nanoTime(), NetworkUtil.formatNumber(number), isPaid));
                } else if (b.containsKey("callswitch")) {
                    toggleHoldAll();
                } else if (b.containsKey("callmerge")) {
                    mergeCalls();
                } else if (b.containsKey("audiovideoswitch")) {
                    String number = b.getString("audiovideoswitch");
                    String callId = b.getString("callID");
                    if (!SIPProvider.isVideoCall(callId)) {
                        executor.execute(() -> sendSignalOn(callId, number));
                    } else {
                        executor.execute(() -> sendSignalOff(callId, number));
                    }

                } else if (b.containsKey("callswitchupdate")) {
                    String callId = b.getString("callswitchupdate");
                    String callInfo = b.getString("callID");
                    int callType = b.getInt("videostatus");

                    resendCallInfo(getCallerId(), callId, callInfo, callType);
                } else if (b.containsKey("sendp2pinfo")) {
                    String number = b.getString("sendp2pinfo");
                    String callId = b.getString("callid");
                    String callInfo = b.getString("p2p_info");
                    sendSipMessage(getCallerId(), number, callId, callInfo);
                } else if (b.containsKey("startcall")) {
                    String number = b.getString("startcall");
                    dialNumber(number, 0, false);
                } else if (b.containsKey("startcallnew")) {
                    String number = b.getString("startcallnew");
                    String callId = b.getString("callid");
                    backgroundExecutor.execute(() -> postOutgoingCall(callId, number, false));
                } else if (b.containsKey("startvideocall")) {
                    String number = b.getString("startvideocall");
                    dialNumber(number, 1, false);
                } else if (b.containsKey("startvideocallnew")) {
                    String number = b.getString("startvideocallnew");
                    String callId = b.getString("callid");
                    backgroundExecutor.execute(() -> postCallRequest(callId, number, false));
                } else if (b.containsKey("startpaidcall")) {
                    String number = b.getString("startpaidcall");
                    dialNumber(number, 0, true);
                } else if (b.containsKey("startpaidcallnew")) {
                    String number = b.getString("startpaidcallnew");
                    String callId = b.getString("callid");
                    backgroundExecutor.execute(() -> postOutgoingCall(callId, number, true));
                } else if (b.containsKey("send183forcallid")) {
                    String callId = b.getString("send183forcallid");
                    resendPendingMessage(callId);
                } else if (b.containsKey("callivr")) {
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
                    openConferenceCall(DialerService.this, "makecall", groupid, "", true, videoStatus);
                } else if (b.containsKey("fetchRunningGroupCalls")) {
                    getCallerId();
                    fetchRunningGroupCalls();
                } else if (b.containsKey("acceptcall")) {
                    acceptCall(b.getString("acceptcall"));
                } else if (b.containsKey("rejectcall")) {
                    rejectCall();
                } else if (b.containsKey("start_retry_handler")) {
                    Log.w("Test", "Starting from dashboard");
                    RetryScheduler.getInstance(DialerService.this).scheduleRetry();
                } else if (b.containsKey("sendsms")) {
                    Log.e("sending sms to user ", "from dialer service");
                    String[] otherNumbersWithCountryCode = b.getStringArray("to1");
                    if (otherNumbersWithCountryCode == null) return;
                    String message = b.getString("compose");

                    String messageToSend = getCallerId() + "\n" + message;
                    String groupId = b.getString("groupid");
                    String to = "";
                    for (int i = 0; i < otherNumbersWithCountryCode.length; i++) {
                        to = to + NetworkUtil.formatNumber(otherNumbersWithCountryCode[i],
                                getCallerId()) + ",";
                    }

                    String toNumberString = to.substring(0, to.length() - 1);
                    Log.e(" toNumberString", "sendsms " + toNumberString);
                    if (sipProvider != null && SIPProvider.isRegistered
                            && otherNumbersWithCountryCode != null && NetworkUtil.isNetworkAvailable(DialerService.this)) {
                        String chatId = toNumberString + System.currentTimeMillis() + NetworkUtil.uniqueSuffix();
                        Log.e(" toNumberString", "sendsms " + chatId);
                        sipProvider.chatSender.sendSms(toNumberString, messageToSend, 0L, groupId, chatId, false);

                    } else {
                        Conversation conversation = new Conversation();
                        conversation.number = toNumberString;
                        conversation.time = System.currentTimeMillis();
                        conversation.content = messageToSend;
                        conversation.lastMessageId = 0;
                        conversation.callerId = toNumberString + System.currentTimeMillis() + NetworkUtil.uniqueSuffix();
                        conversation.futureSendTime = 0L;
                        conversation.groupId = groupId;
                        DataHelper.getInstance(instance).saveMessage(conversation);
                    }
                } else if (b.containsKey("backup")) {
                    String back = b.getString("backup");
                    if (back.equals("found") && sipProvider != null
                            && NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                        Cursor cursor = DataHelper.getDefaultInstance().getDistinctGroups();
                        if (cursor.moveToFirst()) {
                            do {
                                String groupId =
                                        cursor.getString(cursor.getColumnIndex("groupid"));
                                int isEncrypted = cursor.getInt(cursor.getColumnIndex("is_encrypted"));
                                sipProvider.requestGroupInfo(groupId, isEncrypted);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        context.getSharedPreferences("DialerPref", MODE_PRIVATE).edit().remove("backup").commit();
                    }
                } else if (b.containsKey("sendsmsretry")) {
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
                    String[] otherNumbersWithCountryCode = b.getStringArray("to1");
                    String message = b.getString("compose");

                    String messageToSend = getCallerId() + "\n" + message;
                    String groupId = b.getString("groupid");
                    String to = "";
                    for (int i = 0; i < otherNumbersWithCountryCode.length; i++) {
                        to = to + NetworkUtil.formatNumber(otherNumbersWithCountryCode[i],
                                getCallerId()) + ",";
                    }

                    String toNumberString = to.substring(0, to.length() - 1);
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
                        conversation.content = messageToSend;
                        conversation.lastMessageId = 0;
                        conversation.callerId = toNumberString + System.currentTimeMillis() + NetworkUtil.uniqueSuffix();
                        conversation.futureSendTime = 0L;
                        conversation.groupId = groupId;
                        DataHelper.getInstance(instance).saveMessage(conversation);
                    }
                } else if (b.containsKey("sms_staus_req")) {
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
                        conversation.content = messageToSend;
                        conversation.lastMessageId = 0;
                        conversation.callerId = toNumberString + System.currentTimeMillis() + NetworkUtil.uniqueSuffix();
                        conversation.futureSendTime = timeDifference;
                        conversation.groupId = groupId;
                        DataHelper.getInstance(instance).saveMessage(conversation);
                    }
                } else if (b.containsKey("sendfuturesmsretry")) {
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
                    String[] values = b.getStringArray("editfuturesms");
                    String groupId = b.getString("groupid");

                    if (sipProvider != null && SIPProvider.isRegistered && NetworkUtil.isNetworkAvailable(DialerService.this)) {
                        values[1] = getCallerId() + "\n" + values[1];
                        sipProvider.chatSender.editFutureSms(values[2], values[0], values[1],
                                Long.parseLong(values[4]), Long.parseLong(values[3]),
                                Integer.parseInt(values[5]), groupId);

                    } else {
                        ToastUtil.showMessage(AppContextHolder.context.getString(com.countrycom.bubbletone.R.string.no_data_connection));
                    }
                } else if (b.containsKey("deletefuturesms")) {
                    String value = b.getString("deletefuturesms");
                    sipProvider.chatSender.deleteFutureSms(value);
                } else if (b.containsKey("startsms")) {
                    b.getString("startsms");
                    checkSmsAvailability(DialerService.this);
                } else if (b.containsKey("creategroup")) {
                    String[] group = b.getStringArray("creategroup");
                    sipProvider.createGroup(group[0],
                            group[1],
                            group[2], Integer.parseInt(group[3]));
                } else if (b.containsKey("startims")) {
                    String Imsi = b.getString("startims");
                    openChatIfIdle(DialerService.this, Imsi);
                } else if (b.containsKey("outgoingmessagequote")) {
                    Log.d("messageQuote",
                            "broad case onReceive: OUT_GOING_QUOTE_TEXT_MESSAGE_SINGLE");
                    String[] messageData = b.getStringArray("outgoingmessagequote");
                    MessageSender.getInstance().sendQuotedMessage(messageData, false);
                } else if (b.containsKey("outgoinggroupmessagequote")) {
                    Log.d("messageQuote",
                            "broad case onReceive: OUT_GOING_QUOTE_TEXT_MESSAGE_GROUP");
                    String[] messageData = b.getStringArray("outgoinggroupmessagequote");
                    MessageSender.getInstance().sendQuotedMessage(messageData, true);
                } else if (b.containsKey("outgoingmessage")) {
                    int isCnf = 0;
                    String[] messageData = b.getStringArray("outgoingmessage");

                    if (messageData != null && messageData.length >= 5 &&
                            messageData[4] != null && messageData[4].equals("isConfide")) {
                        isCnf = 1;
                    }
                    if (messageData != null && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        int burnTime = DialerService.this.getSharedPreferences("DialerPref", MODE_PRIVATE)
                                .getInt("BURN_MESSAGE_TIME", 0);
                        if (isCnf == 1 || burnTime <= 0) {
                            sipProvider.sendMessage(messageData[0], messageData[1], false,
                                    Integer.parseInt(messageData[3]), isCnf);
                        } else {
                            sipProvider.sendBurnMessage(messageData[0], messageData[1], false,
                                    (long) burnTime, Integer.parseInt(messageData[3]));
                            DialerService.this.getSharedPreferences("DialerPref", MODE_PRIVATE).edit()
                                    .putInt("BURN_MESSAGE_TIME", 0).commit();
                        }
                    }
                } else if (b.containsKey("editmessage")) {
                    String[] messageData = b.getStringArray("editmessage");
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
                    if (messageData != null && messageData.length >= 5 && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        try {
                            int burnTime = DialerService.this.getSharedPreferences("DialerPref", MODE_PRIVATE)
                                    .getInt("BURN_MESSAGE_TIME", 0);
                            if (burnTime > 0) {
                                sipProvider.sendFutureMessage(messageData[0], messageData[1],
                                        Long.parseLong(messageData[2]), false, (short) Integer.parseInt(messageData[4]), burnTime, Integer.parseInt(messageData[3]));
                                DialerService.this.getSharedPreferences("DialerPref", MODE_PRIVATE).edit()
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
                    if (messageData != null && messageData.length >= 7 && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        try {
                            short orignalFileType =
                                    (short) DataHelper.getInstance(instance).getEncryptionStatus(messageData[2], false);
                            sipProvider.editFutureMessage(messageData[0], messageData[1], messageData[2],
                                    Long.parseLong(messageData[3]),
                                    Long.parseLong(messageData[4]), Integer.parseInt(messageData[5]), false, orignalFileType, Integer.parseInt(messageData[6]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                } else if (b.containsKey("deletefuturemessage")) {
                    String[] messageData = b.getStringArray("deletefuturemessage");
                    if (messageData != null && messageData.length >= 6 && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        try {
                            short orignalFileType =
                                    (short) DataHelper.getInstance(instance).getEncryptionStatus(messageData[2], false);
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
                    if (messageData == null || messageData.length < 5) {
                        ToastUtil.showError(AppContextHolder.context.getString(com.countrycom.bubbletone.R.string.invalid_file_can_not_send));
                        return;
                    }
                    String callerId = null;
                    String filePath = null;
                    String groupID = null;
                    String number = null;
                    String fileUniqueId = null;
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

                    if (callerId == null || groupID == null || filePath == null ||
                            number == null) {
                        return;
                    }

                    Log.e("HTTPFileMessage: ", filePath + "  compressing");
                    // The file path may carry a caption after the ":::::" separator
                    String caption = "";
                    if (filePath.contains(":::::")) {
                        String[] parts = filePath.split(":::::");
                        if (parts.length > 1) {
                            caption = parts[1];
                            filePath = parts[0];
                        } else {
                            filePath = parts[0];
                        }
                    }

                    if (TextUtils.isEmpty(filePath)) return;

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
                    getSharedPreferences("DialerPref", MODE_PRIVATE).getString("username", "");
                    getSharedPreferences("DialerPref", MODE_PRIVATE).getString("password", "");

                    if (callerId == null || groupID == null || filePath == null ||
                            number == null) {
                        return;
                    }
                    boolean isGroup = groupID != null && groupID.length() > 0 && !groupID.equals("-1");

                    File newFile = ProfileManager.createFreshFile(DialerService.this, filePath);
                    if (!isGroup) {
                        DataHelper.getInstance(DialerService.this)
                                .updateMessageFilePath(number, newFile.getAbsolutePath());
                    } else {
                        DataHelper.getInstance(DialerService.this)
                                .updateGroupMessageFilePath(number, newFile.getAbsolutePath());
                    }

                    MessageSender.downloadFile(filePath, newFile, number, isGroup,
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

                    if (groupID != null && groupID.length() != 0) {
                        cursor = CompositeDb.MessageQueries.queryMessagesByCaller(number);
                    } else {
                        cursor = CompositeDb.MessageQueries.queryMessagesByCaller(number);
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
                    if (filePath.contains(":::::")) {
                        String[] paths = filePath.split(":::::", -1);
                        caption = paths[1];
                        filePath = paths[0];
                    } else {
                        caption = "";
                    }
                    if (groupID != null && groupID.length() != 0) {
                        DataHelper.getInstance(instance)
                                .updateGroupMessageDeliveryStatus(fileUniqueId, 150);
                    } else {
                        DataHelper.getInstance(instance)
                                .updateMessageDeliveryStatus(fileUniqueId, 150);
                    }

                    String url = MessageTextHelper.getServerFilePath(number).split(":::::")[0];
                    File newFile = ProfileManager.createFreshFile(DialerService.this, url);
                    boolean isGroup = !TextUtils.isEmpty(groupID);
                    MessageSender.downloadFile(url,
                            newFile, fileUniqueId, isGroup,
                            DialerService.this,
                            DialerService.this, isVideocall, isVideocall ? 3 : 1);

                    DataHelper.getInstance(instance)
                            .updateGroupMessageDeliveryStatus(number, 150);
                    Log.w("OrinHTTPFileMessage: ",
                            "caption: " + caption + " Local filepath:" + filePath +
                                    "  Server filepath:" + url + " callerID: " + number +
                                    " groupID: " + groupID
                    );
                    Log.i("printing abs filepath", newFile.getAbsolutePath());
                    if (!groupID.equals(null) && !groupID.equals(""))
                        DataHelper.getDefaultInstance()
                                .updateGroupMessageFilePath(fileUniqueId, newFile.getAbsolutePath());
                    else
                        DataHelper.getDefaultInstance()
                                .updateFilePathByCallerId(newFile.getAbsolutePath(), fileUniqueId);


                } else if (b.containsKey("fileuploadretry")) {
                    Log.d("Orin", "File Transfer RetryDialerService");
                    String[] messageData = b.getStringArray("fileuploadretry");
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
                    if (messageData[4] != null) {
                        number = messageData[4];
                    }

                    getSharedPreferences("DialerPref", MODE_PRIVATE).getString("username", "");
                    getSharedPreferences("DialerPref", MODE_PRIVATE).getString("password", "");

                    if (callerId == null || groupID == null || filePath == null ||
                            number == null) {
                        return;
                    }
                    Log.e("HTTPFileMessage: ", "Retry: " + filePath);

                    String caption = "";
                    if (filePath.contains(":::::")) {
                        String[] paths = filePath.split(":::::");
                        caption = paths[1];
                        filePath = paths[0];
                    }
                    Log.d("OrinHTTPFileMessage: ",
                            "Retry: caption: " + caption + "  filepath:" + filePath);
                    int index = Integer.parseInt("0");
                    MessageSender.uploadFile(callerId, groupID, filePath,
                            caption, number, index, "", null,
                            DialerService.this, DialerService.this);


                } else if (b.containsKey("ReDownloadGroupProfilePic")) {
                    String[] messageData = b.getStringArray("ReDownloadGroupProfilePic");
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

                        int isCnf = 0;
                        if (messageData.length >= 5 &&
                                "isConfide".equalsIgnoreCase(messageData[4])) {
                            isCnf = 1;
                        }

                        int burnTime = DialerService.this.getSharedPreferences("DialerPref", MODE_PRIVATE)
                                .getInt("BURN_MESSAGE_TIME", 0);
                        if (burnTime > 0 && isCnf != 1) {
                            DialerService.this.getSharedPreferences("DialerPref", MODE_PRIVATE).edit()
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

                    if (messageData != null && messageData.length >= 5 && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        try {
                            int burnTime = DialerService.this.getSharedPreferences("DialerPref", MODE_PRIVATE)
                                    .getInt("BURN_MESSAGE_TIME", 0);
                            if (burnTime > 0) {
                                sipProvider.sendFutureMessage(messageData[0], messageData[1],
                                        Long.parseLong(messageData[2]), true,
                                        (short) Integer.parseInt(messageData[4]), burnTime,
                                        Integer.parseInt(messageData[3]));
                                DialerService.this.getSharedPreferences("DialerPref", MODE_PRIVATE).edit()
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
                    if (messageData != null && messageData.length >= 7 && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        try {
                            short isEncrypted =
                                    (short) DataHelper.getInstance(instance).getEncryptionStatus(messageData[2], true);
                            sipProvider.editFutureMessage(messageData[0], messageData[1], messageData[2],
                                    Long.parseLong(messageData[3]),
                                    Long.parseLong(messageData[4]), Integer.parseInt(messageData[5]), true, isEncrypted, Integer.parseInt(messageData[6]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else if (b.containsKey("deletefuturegroupmessage")) {
                    String[] messageData = b.getStringArray("deletefuturegroupmessage");
                    if (messageData != null && messageData.length >= 6 && messageData[0] != null &&
                            messageData[0].length() != 0) {

                        try {
                            short isEncrypted =
                                    (short) DataHelper.getInstance(instance).getEncryptionStatus(messageData[2], true);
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
                        String name = String.format("%s%s%s", messageData[1], "_:::*:::_",
                                DataHelper.getInstance(instance).getGroupName(messageData[0]));
                        sipProvider.changeGroupName(messageData[0], name,
                                messageData[2], Integer.parseInt(messageData[3]));
                    }
                } else if (b.containsKey("addgroupmember")) {

                    String[] messageData = b.getStringArray("addgroupmember");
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
                    if (messageData != null && messageData[0] != null &&
                            messageData[0].length() != 0 && messageData[1] != null &&
                            messageData[1].length() != 0) {
                        String groupId = messageData[0];
                        String file_path = messageData[1];
                        Log.e("file_path", " " + groupId + "  " + file_path);
                        getSharedPreferences("DialerPref", MODE_PRIVATE).getString("password", "");
                        MessageSender.uploadFile("",
                                groupId, file_path, "", "group_profile_pic_caller_id",
                                0, "", null, DialerService.this,
                                DialerService.this);
                    }
                } else if (b.containsKey("leavegroup")) {

                    String[] messageData = b.getStringArray("leavegroup");
                    if (messageData != null && messageData[0] != null &&
                            messageData[0].length() != 0)
                        sipProvider.removeGroupMember(messageData[0], messageData[1],
                                messageData[2], Integer.parseInt(messageData[3]));
                } else if (b.containsKey("changestatus")) {
                    if (sipProvider != null && SIPProvider.isRegistered) {
                        executor.execute(versionReportTask);
                    }

                } else if (b.containsKey("typing")) {
                    String number = b.getString("typing");
                    boolean isGroup = b.getBoolean("isGroup", false);
                    int type = b.getInt("e2e", 0);
                    sendTypingUpdate(getCallerId(), number, isGroup, type);
                } else if (b.containsKey("seen")) {
                    String groupId = b.getString("seen");
                    String callId = b.getString("callID");
                    boolean isGroup = b.getBoolean("isGroup", false);
                    sendSeenReceipt(groupId, callId, isGroup);
                } else if (b.containsKey("get_rate_duration")) {
                    String number = b.getString("get_rate_duration");
                    if (number != null) {
                        getRateDuration(number);
                    }
                } else if (b.containsKey("from_call")) {
                    String openCategory = b.getString("from_call");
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
                            CallSessionManager.getExistingInstance().getSession(callerId);
                    if (callSession != null) {
                        callSession.rtp.dtmfSender.sendDigit(tone.charAt(0));
                    }
                } else if (b.containsKey("restart_sip_provider")) {
                    restartSipProvider();
                } else if (b.containsKey("start_registration")) {
                    startRegistration();
                } else if (b.containsKey("GET_REGISTRATION_STATUS")) {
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
                    int status = b.getInt("savingStatus");
                    String call_id = b.getString("call_id");
                    b.getString("fromUser");
                    Log.i("Tamsin", "status = " + status);
                    Log.i("Tamsin", "call_id = " + call_id);
                    onMessageStatus(DialerService.this, call_id, status);
                } else if (b.containsKey("CALL_RECORDING_IMMEDIATE_START_ACTION")) {
                    sipProvider.startCallRecording();
                } else if (b.containsKey("CALL_RECORDING_IMMEDIATE_STOP_ACTION")) {
                    SIPProvider.stopCallRecording();
                } else if (b.containsKey("STOP_SERVICE")) {
                    if (DialerService.instance != null) {
                        DialerService.instance.stopSelf();
                        Log.i("DialerPref", "service stopped");
                    }
                } else if (b.containsKey("PAUSE_REGISTER_UNREGISTER_DIALER")) {
                    if (!AppPrefs.isEnterPicSelection()) {
                        pauseRegistration();
                    }
                    Log.w("DialerService", "pauseRegistrationAndUnregisterDialer");
                } else if (b.containsKey("RESUME_REGISTER_UNREGISTER_DIALER")) {
                    onScreenOn();
                    Log.w("DialerService", "screenONAndOnResume");
                } else if (b.containsKey("stop_ringing")) {
                    boolean value = true;
                    try {
                        value = b.getString("stop_ringing").equalsIgnoreCase("1");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setSpeakerMode(value);
                } else if (b.containsKey("apprtc.SEND_WS_MESSAGE")) {
                    sendWsVideoMessage(b.getString("apprtc.SEND_WS_MESSAGE"));
                } else if (b.containsKey("initializeMediaRecording")) {
                    loadRecordingSetting();
                } else if (b.containsKey("sendinterterminalmessage")) {
                    String messageBody = b.getString("sendinterterminalmessage");
                    sendInterTerminalMessage(messageBody);
                } else if (b.containsKey("showRunningCallNotification")) {
                    String type = b.getString("showRunningCallNotification");
                    showRunningCallNotification(type, "", 0, runningCallIntent);
                }
            }
        }
    };

    public static boolean callThroughActive = false;
    public static volatile ArrayList<String> pendingNumbers = new ArrayList<>();

    private static volatile WebSocketSignallingManager webSocketManager;

    Intent pendingIntent = null;
    private SubscriberEntry callTimer = new SubscriberEntry();
    private BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for ACTION_SHUTDOWN, so services are stopped when the device powers off.
            stopForegroundService(DialerService.this);

        }
    };

    FileRetryManager callHandler;
    public ArrayList<String> pendingPictureDownloads = new ArrayList<>();
    /**
     * Only the contact-search action is handled. The search runs on the executor so the UDP send
     * stays off the receiver's thread.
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

    TagLogger messageQuoteLogger = new TagLogger("messageQuote");
    TagLogger progressLogger = new TagLogger("ProgressLogger");

    TagLogger seenLogger = new TagLogger("seenSending");
    int retries = 0;

    WebSocketSignallingManager.MessageListener webSocketListener = new WebSocketSignallingManager.MessageListener() {
        // Counts consecutive failed logins for this listener. It is reset to zero only by a
        // successful login response.
        int loginFailures = 0;


        @Override
        public final void onClosed() {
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
                // A message with "rType" is a response to a request, and one with "type" is a
                // pushed event. A message with neither is ignored.
                if (message.has("rType")) {
                    switch (message.getInt("rType")) {
                        case 0:
                            // Every failed login disconnects. Only after more than 10 failures in
                            // a row, from the 11th on, is the user shown a toast and the
                            // running-group-call set cleared (the chat list is told).
                            if (message.getInt("sts") != 200) {
                                String description = message.has("desc") ? message.getString("desc") : null;
                                int failures = this.loginFailures + 1;
                                this.loginFailures = failures;
                                if (failures > 10) {
                                    ToastUtil.show("Login Failed" + (description == null ? "" : " : " + description));
                                    WebSocketSignallingManager.numberSet.clear();
                                    broadcastMessage(DialerService.this, "fetchRunningGroupCalls", "");
                                }
                                Log.e("DialerService", "Login Failed" + (description != null ? " : " + description : ""));
                                WebSocketSignallingManager.disconnect();
                                return;
                            }
                            Log.i("DialerService", "Login successfull");
                            this.loginFailures = 0;
                            // The caller id is fetched before the group-call fetch, and the
                            // presence status and note are stored only when the response carries
                            // them.
                            DialerService.this.getCallerId();
                            DialerService.this.fetchRunningGroupCalls();
                            if (message.has("av")) {
                                AppPrefs.setPresenceStatus(message.optString("av"));
                            }
                            if (message.has("nt")) {
                                AppPrefs.setPresenceNote(message.optString("nt"));
                                return;
                            }
                            return;
                        case 200:
                            if (message.getInt("sts") == 200) {
                                // The numeric "gid" is stored as a string. For example, 42 becomes
                                // "42", matching the string ids used elsewhere in numberSet.
                                WebSocketSignallingManager.numberSet.add("" + message.getLong("gid"));
                                return;
                            }
                            return;
                        case 202:
                            if (message.getInt("sts") == 200) {
                                // The set is rebuilt from scratch from this response. Only groups
                                // whose member count is 1 are kept. If parsing fails partway, the
                                // entries already added stay, and the chat list is still told.
                                WebSocketSignallingManager.numberSet.clear();
                                try {
                                    JSONArray groups = message.getJSONArray("body");
                                    for (int index = 0; index < groups.length(); index++) {
                                        String groupId = ((JSONObject) groups.get(index)).getString("gid");
                                        if (DataHelper.getDefaultInstance().getMemberFlag(groupId) == 1) {
                                            WebSocketSignallingManager.numberSet.add(groupId);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                broadcastMessage(DialerService.this, "fetchRunningGroupCalls", "");
                                return;
                            }
                            return;
                    }
                } else if (!message.has("type")) {
                    return;
                } else {
                    int type = message.getInt("type");
                    // Event types handled: 49 (presence/profile body), 201, 205, 209, 212 and 250.
                    // Any other type is dropped silently.
                    if (type != 49) {
                        if (type != 201) {
                            if (type == 205) {
                                ToastUtil.show(DialerService.this.getString(R.string.conference_call_terminated));
                                String groupId = message.getString("gid");
                                WebSocketSignallingManager.numberSet.remove(groupId);
                                broadcastMessage(DialerService.this, "fetchRunningGroupCalls", "");
                                // "dur" is multiplied by 1000 before formatting and storage. For
                                // example, dur 90 gives 90000. When the body or "dur" is absent, 0
                                // is used.
                                long duration = 0;
                                if (message.has("body") && message.getJSONObject("body").has("dur")) {
                                    duration = message.getJSONObject("body").getLong("dur");
                                }
                                boolean hasGroupKeys = DataHelper.getDefaultInstance().hasGroupKeys(groupId);
                                String formattedDuration = NetworkUtil.formatDuration(1000 * duration).toString();
                                // The message id joins the duration, the group id and a unique
                                // suffix. For example, 90 and "g1" give "90g1" plus the suffix.
                                DataHelper.getDefaultInstance().createSystemMessage((duration + groupId) + NetworkUtil.uniqueSuffix(), groupId, "Last conference call duration was: " + formattedDuration, hasGroupKeys ? 1 : 0, System.currentTimeMillis());
                                SubscriberEntry subscriberEntry = new SubscriberEntry();
                                Cursor query = GroupDatabase.readDatabase.query(true, "group_table", new String[]{"groupname"}, "groupid=?", new String[]{groupId}, null, null, null, null);
                                // groupName stays null when the group is not in group_table, and
                                // the call log entry is still inserted with a null number.
                                String groupName = (query == null || !query.moveToFirst() || query.getCount() <= 0) ? null : query.getString(query.getColumnIndex("groupname"));
                                if (query != null) {
                                    query.close();
                                }
                                subscriberEntry.number = groupName;
                                subscriberEntry.nativeCallId = "" + System.currentTimeMillis();
                                subscriberEntry.rate = 0.0d;
                                subscriberEntry.duration = 1000 * duration;
                                subscriberEntry.isVideoCall = true;
                                subscriberEntry.date = System.currentTimeMillis();
                                subscriberEntry.callType = 0L;
                                subscriberEntry.type = 4;
                                subscriberEntry.groupId = groupId;
                                DataHelper.getDefaultInstance().insertCallLog(subscriberEntry);
                                DialerService.this.audioHelper.reset();
                                return;
                            }
                            if (type != 209) {
                                if (type == 212) {
                                    if (message.has("mems")) {
                                        JSONArray members = message.getJSONArray("mems");
                                        // The shared list is emptied and refilled on each member
                                        // event. The local user's own username is left out.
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
                                    if (message.has("cid")) {
                                        // When both "cid" and "gid" are present, "cid" wins and
                                        // the whole message is passed to handleCall.
                                        forwardWsMessage(DialerService.this, message.toString());
                                        return;
                                    } else if (message.has("gid")) {
                                        DialerService.this.audioHelper.reset();
                                        String groupId = message.getString("gid");
                                        // Only groups with a member count of exactly 1 are added
                                        // to the set, and the chat list is told.
                                        if (DataHelper.getDefaultInstance().getMemberFlag(groupId) == 1) {
                                            WebSocketSignallingManager.numberSet.add(groupId);
                                            broadcastMessage(DialerService.this, "fetchRunningGroupCalls", "");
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
                                    // Only one-to-one calls are handled here: messages carrying a
                                    // "gid" are ignored. A video value of -1 is never broadcast.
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
                            // When "video" is missing, the call defaults to video 1.
                            int video = message.has("video") ? message.getInt("video") : 1;
                            WebSocketSignallingManager.numberSet.add(groupId);
                            broadcastMessage(DialerService.this, "fetchRunningGroupCalls", "");
                            // A call is placed only when isRunning returns false and the call
                            // state is READY or INITIATING. Otherwise the group is just recorded
                            // and the chat list told.
                            if (!AVConferenceCallActivity.isRunning() && (SIPProvider.callState == CallState.READY || SIPProvider.callState == CallState.INITIATING)) {
                                openConferenceCall(DialerService.this, "makecall", groupId, "", false, video);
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
                                // The availability code maps 1 to away, 2 to busy, 3 to offline
                                // and 4 to donotdisturb. Any other value, including 0, maps to
                                // available.
                                AppPrefs.setPresenceStatus(availability != 1 ? availability != 2 ? availability != 3 ? availability != 4 ? "available" : "donotdisturb" : "offline" : "busy" : "away");
                            }
                            if (body.has("nt")) {
                                AppPrefs.setPresenceNote(body.getString("nt"));
                            }
                            // Only a "pup" value of exactly 1 triggers a profile-info request.
                            if (body.has("pup") && body.getInt("pup") == 1) {
                                new ProfileManager(dialerService).requestProfileInfo(ProfileManager.profilePictureUrl, dialerService.getCallerId(), dialerService.getPassword(), null);
                            }
                            if (!body.has("cont")) {
                                return;
                            }
                            try {
                                // A block value of 0 removes the member from the block list, and
                                // any other value adds it.
                                if (body.getJSONObject("cont").getInt("block") == 0) {
                                    DataHelper.getInstance(dialerService).deleteBlockContact(body.getJSONObject("cont").getString("mem"));
                                } else {
                                    DataHelper.getInstance(dialerService).addBlockContact(body.getJSONObject("cont").getString("mem"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The block-list broadcast is sent even if the block update above
                            // threw.
                            LocalBroadcastManager.getInstance(dialerService).sendBroadcast(new Intent("GET_BLOCK_CONTACT_LIST_ACTION"));
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    } else {
                        return;
                    }
                }
            } catch (Exception e) {
                // Only exceptions not caught by the inner handlers reach here, such as a missing
                // "sts" or "gid". These show a toast and disconnect, while errors caught inside
                // leave the connection open.
                ToastUtil.show("Invalid response: " + message.toString());
                Log.e("DialerService", "Invalid response from wss: " + message.toString());
                WebSocketSignallingManager.disconnect();
                e.printStackTrace();
            }
        }
    };
    public static String appVersion;

    public static boolean isFowardingSelected = false;

    public static volatile boolean isRunning = false;
    public static volatile boolean callActive = false;

    public static int appType = 0;

    public static boolean isIncoming = false;
    public CallRequest deferredNotification;
    HistoryFetcher commandHandler;
    com.elvalio.itelmobiledialer.service.burn.BurnMessageHelper burnTimerManager;
    private HashMap<String, String> extraMap;
    private long lastActivityTime;



    /**
     * Written from the location callback and read from other threads, so it is volatile. A null
     * result clears it rather than keeping an old fix.
     */
    public volatile LatLng location = null;

    /**
     * Starts at 0 so the first updateLocation call always requests a fix.
     */
    private long lastLocationTime = 0L;
    long lastRestartTime = 0L;
    public String operatorName;
    public static boolean autoSignup = true;
    public static boolean autoAnswer = true;
    private CallLogEntry callLogEntry = new CallLogEntry();

    public static boolean reregisterOnErrorCode = false;

    public static int registerExpirySeconds = 120;

    public static boolean commandHandlerEnabled = true;


    BlockSyncManager blockSyncManager;

    Handler mainHandler;

    private ExecutorService messageExecutor;

    boolean isStarted = false;

    long lastRequestTime = 0L;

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
            ContactSearchTask search = DialerService.this.sipProvider.contactSearchTask;
            String searchQuery = query;
            try {
                Log.v("sendLabelRequest", "sendSearchContactRequest " + searchQuery);

                // Earlier results are cleared before the new request, so a failure below leaves an
                // empty list.
                DirectorySearchActivity.searchResults.clear();

                // The timeout gets its start time before the packet is sent, so the wait counts
                // from here.
                search.timeoutTask = search.new SearchTimeoutTask(System.currentTimeMillis());

                search.searchContactUtil = new SearchContactUtil();

                search.currentQuery = searchQuery;

                // buildRequest fills this 1000-byte buffer and returns how many bytes to send.
                byte[] data = new byte[1000];
                int dataLen = search.buildSearchRequest(data, searchQuery);
                DatagramPacket socketPacket = new DatagramPacket(data, dataLen);
                socketPacket.setSocketAddress(search.transport.serverAddress);
                search.transport.sendPacket(socketPacket);
                // The timeout thread starts only after a successful send. If building or sending
                // throws, no timeout runs and the exception is only printed.
                search.timeoutThread = new Thread(search.timeoutTask);
                search.timeoutThread.start();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    final class PendingMessage {
        String number;
        String lastMessage;
        String groupId;
        int unreadCount;
        int unreadInSession;

        public PendingMessage(String number, String lastMessage, String groupId, int unreadCount, int unreadInSession) {
            this.number = number;
            this.lastMessage = lastMessage;
            this.groupId = groupId;
            this.unreadCount = unreadCount;
            this.unreadInSession = unreadInSession;
        }
    }

    final class PendingEntry {
        String number;
        String lastMessage;
        String groupId;
        int unreadCount;
        int unreadInSession;

        public PendingEntry(String number, String lastMessage, String groupId, int unreadCount, int unreadInSession) {
            this.number = number;
            this.lastMessage = lastMessage;
            this.groupId = groupId;
            this.unreadCount = unreadCount;
            this.unreadInSession = unreadInSession;
        }
    }

    /**
     * Holds the arguments for a deferred message notification so it can be posted as a
     * Runnable. One instance is reused, so a later setParams overwrites earlier values before
     * run() reads them.
     */
    final class CallRequest implements Runnable {
        String number;
        String lastMessage;
        String groupId;
        int unreadCount;
        int broadcastId;
        boolean isLoading;
        int unreadInSession;

        public final void setParams(String number, String lastMessage, String groupId, int unreadCount, int broadcastId, boolean isLoading, int unreadInSession) {
            this.number = number;
            this.lastMessage = lastMessage;
            this.groupId = groupId;
            this.unreadCount = unreadCount;
            this.broadcastId = broadcastId;
            this.isLoading = isLoading;
            this.unreadInSession = unreadInSession;
        }

        @Override
        public final void run() {
            showNotification(this.number, this.lastMessage, this.groupId, this.unreadCount, this.broadcastId, this.isLoading, this.unreadInSession);
        }
    }

    /**
     * Loads the last contacts and wakes up the thread waiting on them.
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
            super.onPostExecute((Void) result);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        private Void subscribe() {
            // Runs on the AsyncTask background thread; the load finishes before any waiter is
            // woken.
            LastContacts.lastContacts = LastContacts.load(DialerService.this);
            Log.i("SubscribeThread", "lastContacts size : " + LastContacts.lastContacts.size());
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

    public enum FileSendingType {
        FILE_SENDING_USING_RTP,
        FILE_SENDING_USING_HTTP
    }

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
            openConferenceCall(DialerService.this, command, number, extra, isConference, videoStatus);
        }
    }
    public enum CallConnectedFrom{
        ACCEPT,
        M200OK
    }

    /**
     * Returns the path actually sent. That is the compressed file when compression succeeded and
     * the original otherwise.
     */
    final class FileCompressorTask extends AsyncTask<String, Void, String> {
        String lastCompressionPath;
        FileSendingType sendingType;

        @Override
        protected final String doInBackground(String... objects) {
            return compressAndSend(objects);
        }

        @Override
        protected final void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        public FileCompressorTask(FileSendingType sendingType) {
            this.sendingType = sendingType;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * objects must hold seven strings in this order: from, to, path, caption, message id,
         * connection id, name. Connection id is parsed with Integer.parseInt outside any try, so a
         * non-numeric value throws.
         */
        private String compressAndSend(String... objects) {
            fileDebugLogger.log("FileCompressorAsyncTask doInBackground");
            String from = objects[0];
            String to = objects[1];
            String filePath = objects[2];
            String caption = objects[3];
            String messageid = objects[4];
            String connectionid = objects[5];
            String name = objects[6];
            // Keeps the original path. It is stored alongside the final path in updateFileInfo
            // even when compression produces a new file.
            lastCompressionPath = filePath;

            File file = new File(filePath);
            String extension = FileUtil.getExtension(lastCompressionPath);
            Log.e("compress", "mimeType: "
                    + (extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null));
            Log.e("compress", " " + MediaTypeUtil.getMediaType(file));

            // 100: image, 101: video
            if (MediaTypeUtil.getMediaType(file) == 100 && !MediaTypeUtil.getMimeType(file).contains("gif")) {
                try {
                    onValue(messageid, getString(com.countrycom.bubbletone.R.string.compressing));
                    String compressedPath = SiliCompressor.with(DialerService.this).compress(file.getAbsolutePath(),
                            ProfileManager.getCompressedDirectory(DialerService.this));
                    File compressedFile = new File(compressedPath);
                    // The compressed copy replaces the path only if it exists, is readable and is
                    // non-empty. Otherwise the original file is sent.
                    if (compressedFile.exists() && compressedFile.canRead() && compressedFile.length() > 0L) {
                        filePath = compressedFile.getAbsolutePath();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any compression failure falls back to the original path, so the file is
                    // still sent uncompressed.
                    filePath = objects[2];
                }
            } else if (MediaTypeUtil.getMediaType(file) == 101) {
                try {
                    Log.e("HTTP", " compressing");
                    onValue(messageid, getString(com.countrycom.bubbletone.R.string.compressing));
                    filePath = VideoCompressor.getInstance().compress(objects[2]);
                } catch (Exception e) {
                    e.printStackTrace();
                    filePath = objects[2];
                }
            }

            // The video compressor can return null, and that also falls back to the original path.
            if (filePath == null) {
                filePath = objects[2];
            }

            // A name of "isCaptionConfide" always forces the HTTP upload, even when RTP sending
            // was chosen.
            if (sendingType == FileSendingType.FILE_SENDING_USING_RTP && !name.equals("isCaptionConfide")) {
                fileDebugLogger.log("FileCompressorAsyncTask doInBackground FILE_SENDING_USING_RTP");
                sipProvider.fileSender.sendFile(from, filePath);
            } else {
                fileDebugLogger.log("FileCompressorAsyncTask doInBackground ProfilePicUploadDownloadHelper diye sending file");
                getSharedPreferences("DialerPref", MODE_PRIVATE).getString("username", "");
                getSharedPreferences("DialerPref", MODE_PRIVATE).getString("password", "");
                // A non-empty recipient records the file with flag true. With no recipient it is
                // recorded with false, unless the name is "isCaptionConfide", in which case
                // nothing is recorded.
                if (to != null && to.length() > 0) {
                    DataHelper.getInstance(instance).updateCompressedFilePaths(messageid, true, filePath, lastCompressionPath);
                } else if (!name.equals("isCaptionConfide")) {
                    DataHelper.getInstance(instance).updateCompressedFilePaths(messageid, false, filePath, lastCompressionPath);
                }
                // Progress is reset to "0%" before the upload starts, replacing the "compressing"
                // text set earlier.
                onValue(messageid, "0%");
                int typeFile = Integer.parseInt(connectionid);
                DialerService service = DialerService.this;
                MessageSender.uploadFile(from, to, filePath, caption, messageid, typeFile, name, null, service, service);
            }
            return filePath;
        }
    }

    public final class ProviderUpdater implements Runnable {
        @Override
        public final void run() {
            // The provider is created once and reused on later runs. Every collaborator below is
            // rewired on each run before sipProvider.start(), so start() always sees the current
            // managers attached.
            if (sipProvider == null) {
                sipProvider = SIPProvider.create(DialerService.this);
            }

            E2ERequestSender.provider = sipProvider;

            ChatService.sipProvider = sipProvider;

            // The block sync manager is only created once permissions are granted. Until then it
            // can still be null when it is handed to the signalling manager below.
            if (PermissionHelper.PermissionChecker.with(DialerService.this).isGranted()) {
                if (billingManager == null) {
                    registerContactReceivers();
                }
                billingManager.sipProvider = sipProvider;
            }

            sipProvider.contactSearchTask.blockSyncManager = billingManager;

            sipProvider.prepareMessageSender();

            CallManager manager = callManager;
            SIPProvider provider = sipProvider;
            manager.logger.log("updateSipProvider");
            manager.sipProvider = provider;
            sipProvider.contactSearchTask.callManager = callManager;

            // The command handler is attached only while commandHandlerEnabled is true. When it is
            // false, the signalling manager keeps whatever handler it had before.
            if (commandHandlerEnabled) {
                commandHandler.sipProvider = sipProvider;
                sipProvider.contactSearchTask.historyFetcher = commandHandler;
            }

            // init() runs before setSipProvider() so the session manager is initialised before it
            // receives the provider.
            SipSessionManager.Companion companion = SipSessionManager.Companion;
            companion.init();
            SipSessionManager.setSipProvider(sipProvider);

            sipProvider.start();
        }
    }

    final class CallStateListener extends PhoneStateListener {
        private CallStateListener() {
        }

        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            if (state == TelephonyManager.CALL_STATE_IDLE) {
                // callInProgress is cleared 2000 ms after the phone goes idle rather than at once.
                // Any non-idle state sets it immediately.
                backgroundHandler.postDelayed(() -> resetCallFlag(), 2000L);
            } else {
                callInProgress = true;
            }

            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                sendConferenceExit();
            }

            // hold the ongoing SIP calls while a GSM call is active, resume them afterwards
            if (state == TelephonyManager.CALL_STATE_OFFHOOK && sipProvider != null) {
                // Hold and resume are only sent while a SIP call is at 200 OK. Flag 1 holds every
                // session and flag 0 resumes them.
                if (SIPProvider.callState == CallState._200_OK) {
                    sipProvider.gsmCallActive = true;
                    sendHoldFlag(DialerService.this, 1);
                    return;
                }
            }
            if (state == TelephonyManager.CALL_STATE_IDLE && sipProvider != null) {
                if (SIPProvider.callState == CallState._200_OK) {
                    sipProvider.gsmCallActive = false;
                    sendHoldFlag(DialerService.this, 0);
                }
            }
        }

        private void resetCallFlag() {
            callInProgress = false;
        }
    }

    public static final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Codes 1, 15 and 16 all restart registration and differ only in the int argument (0
            // or 1) and the boolean flag. Code 12 is consumed without action. Unknown codes go to
            // Handler's default handling.
            switch (msg.what) {
                case 1:
                    instance.restartSipProvider();
                    return;

                case 2:
                    DialerService.checkSmsAvailability(instance);
                    return;

                case 3:
                    DialerService.runLookupTask(instance, (String) msg.obj);
                    return;

                case 7:
                    if (instance != null) {
                        instance.stopSelf();
                        Log.i("DialerPref", "service stopped");
                    }
                    // Stopping is skipped when no instance exists.
                    return;

                case 10:
                    DialerService.setBillingUrl((String) msg.obj);
                    return;

                case 11:
                    DialerService.resetBalance(instance);
                    return;

                case 12:
                    return;

                case 13:
                    instance.sendInterTerminalMessage((String) msg.obj);
                    return;

                case 14:
                    instance.updateBalance((String) msg.obj, SIPProvider.BalanceSource.BALANCE_SERVER);
                    return;

                case 15:
                    instance.restartSipProvider();
                    return;

                case 16:
                    instance.restartSipProvider();
                    return;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    static final class MediaButtonCallback extends MediaSession.Callback {

        final DialerService service;

        MediaButtonCallback(DialerService service) {
            super();
            this.service = service;
        }

        /**
         * Counts every media button event in a shared static counter, then keeps the platform's
         * default handling and result.
         */
        @Override
        public final boolean onMediaButtonEvent(Intent intent) {
            DialerService.mediaButtonEventCount++;

            return super.onMediaButtonEvent(intent);
        }
    }

    static final class EmptyTask implements Runnable {
        final DialerService service;

        public EmptyTask(DialerService service) {
            this.service = service;
        }

        /**
         * Does nothing when run, so posting it has no effect.
         */
        @Override
        public final void run() {
            // Nothing to do.
        }
    }

    static final class ToastTask implements Runnable {
        final DialerService service;
        final String message;

        public ToastTask(DialerService service, String message) {
            this.service = service;
            this.message = message;
        }

        /**
         * Shows the message captured at construction as a toast.
         */
        @Override
        public final void run() {
            ToastUtil.show(this.message);
        }
    }

    static final class UpdateInfoTask implements Runnable {

        final DialerService service;
        final String fromNumber;
        final String toNumber;
        final String callId;
        final String info;

        UpdateInfoTask(DialerService service, String fromNumber, String toNumber, String callId, String info) {
            this.service = service;
            this.fromNumber = fromNumber;
            this.toNumber = toNumber;
            this.callId = callId;
            this.info = info;
        }

        @Override
        public final void run() {
            // Nothing is sent without a SIP provider or without a session for this call id.
            if(this.service.sipProvider != null) {
                SIPProvider provider = this.service.sipProvider;
                String from = this.fromNumber;
                String to = this.toNumber;
                String sessionCallId = this.callId;
                String extraInfo = this.info;
                CallSession session = provider.sessionManager.getSession(sessionCallId);
                if(session != null) {
                    // Incremented before building, so each UPDATE carries a higher CSeq. The counter
                    // is shared by every call on this provider.
                    ++provider.updateCSeq;
                    ByteArray array = new ByteArray(1500);
                    array.append("UPDATE sip:").append(to).append("@");
                    SIPProvider.appendServerDomain(array);
                    array.append(" SIP/2.0\r\n");
                    array.append("Via: SIP/2.0/UDP ").append(SIPProvider.localIp).append(':').append(provider.localPort).append(";rport;branch=").append("z9hGad4b-andrd-21584");
                    SIPProvider.appendRandomDigits(array);
                    array.append("\r\n");
                    array.append("From: ").append("<sip:").append(from).append("@");
                    SIPProvider.appendServerDomain(array);
                    // The From tag must equal the session's tag (its contactBuffer, the tag the
                    // call's INVITE was sent with) so the server ties this UPDATE to the dialog.
                    array.append(">;tag=").append(session.contactBuffer).append("\r\n");
                    array.append("To: <sip:").append(to);
                    array.append("@");
                    SIPProvider.appendServerDomain(array);
                    array.append(">\r\n");
                    array.append("Call-ID: ").append(sessionCallId).append("\r\n");
                    array.append("CSeq: ").append(provider.updateCSeq).append(" UPDATE\r\n");
                    array.append("Timestamp: ").append(System.currentTimeMillis()).append("\r\n");
                    array.append("Max-Forwards: 70\r\n");
                    array.append("X-iTelIMEI: ").append(provider.imei).append("\r\n");
                    array.append("Event: Switching\r\n");
                    array.append("X-iTelInfo: ").append(extraInfo).append("\r\n");
                    // The empty body is announced and the headers end with a blank line, as SIP
                    // requires.
                    array.append("Content-Length: 0\r\n\r\n");
                    // Sent once, straight to the server address, without the retransmission thread the
                    // forwarding requests use.
                    provider.sendMessage(provider.serverAddress, array);
                }
            }
        }
    }
    /**
     * Builds the call-forwarding query INFO and hands it to the retransmission thread.
     */
    static final class CallForwardingQueryTask implements Runnable {

        final DialerService service;


        CallForwardingQueryTask(DialerService service) {
            this.service = service;
        }

        @Override
        public final void run() {
            if(this.service.sipProvider != null) {
                SIPProvider provider = this.service.sipProvider;
                Log.v("callForwarding", "sendCallForwardingQueryMessage");
                InCallRetransmissionThread thread = provider.retransmissionThread;
                String previousCallId = provider.callForwardingCallId;
                InCallRetransmissionThread.State state = InCallRetransmissionThread.State.INFO;
                // Stops retransmitting the previous forwarding request so only one is outstanding.
                // Replies are then collected in a fresh map.
                thread.remove(previousCallId);
                provider.callForwardingResponse = new HashMap();
                // Records which forwarding request is outstanding. The other builders set
                // ADD_OR_CHANGE or DISABLE here.
                provider.callForwardingAction = 1;
                ByteArray array = new ByteArray(1400);
                array.append("INFO sip:");
                array.append("*").append("22").append("*2#");
                array.append("@");
                array.append(SIPProvider.getInstance().SWITCH_IP);
                array.append(":");
                array.append(SIPProvider.getInstance().SWITCH_PORT);
                array.append(" SIP/2.0\r\n");
                array.append("Via: SIP/2.0/UDP ");
                array.append(SIPProvider.localIp);
                array.append(":");
                array.append(provider.localPort);
                array.append(";branch=");
                ByteArray branch = new ByteArray(50);
                // The z9hG4bK prefix is the SIP branch cookie. The unique suffix keeps each
                // transaction's branch distinct.
                branch.append("z9hG4bK21584".getBytes());
                SIPProvider.appendRandomDigits(branch);
                array.append(branch);
                array.append("\r\n");
                array.append("From: ");
                array.append(provider.username);
                array.append(" <sip:");
                array.append(provider.username);
                array.append("@");
                SIPProvider.appendServerDomain(array);
                array.append(">;tag=");
                array.append("111");
                SIPProvider.appendRandomDigits(array);
                array.append("\r\nTo: <sip:");
                array.append("*").append("22").append("*2#");
                array.append("@");
                SIPProvider.appendServerDomain(array);
                array.append(">\r\nCall-ID: ");
                ByteArray newCallId = new ByteArray(150);
                // Call-ID is the time in milliseconds, the user name, then a unique suffix. For
                // example, 1234 and "u1" give "1234u1" before the suffix.
                newCallId.append(("" + System.currentTimeMillis() + provider.username).getBytes());
                SIPProvider.appendRandomDigits(newCallId);
                array.append(newCallId);
                // Kept so the next forwarding request can cancel retransmission of this one.
                provider.callForwardingCallId = newCallId.toString();
                array.append("\r\nCSeq: ");
                // Post-increment, so this request uses the current value and the next request gets one
                // higher.
                array.append(provider.callForwardingCseq++);
                array.append(" INFO\r\n");
                array.append("Max-Forwards: 70").append("\r\n");
                array.append("X-iTelIMEI: ").append(provider.imei).append("\r\n");
                array.append("Content-Length: 0").append("\r\n");
                // Queued under the new Call-ID. The retransmission thread sends it and keeps it until
                // it is removed.
                provider.retransmissionThread.add(provider.callForwardingCallId, array, InCallRetransmissionThread.State.INFO);
            }

        }
    }
    /**
     * Builds the INFO that adds or changes call forwarding. The code sits between the fixed segments
     * of both the request URI and the To header.
     */
    static final class CallForwardingChangeTask implements Runnable {

        final DialerService service;
        final String code;


        CallForwardingChangeTask(DialerService service, String code) {
            this.service = service;
            this.code = code;
        }

        @Override
        public final void run() {
            if(this.service.sipProvider != null) {
                SIPProvider provider = this.service.sipProvider;
                // Converted once and reused, so the request URI and the To header carry the same code.
                ByteArray codeArray = new ByteArray(this.code);
                Log.v("callForwarding", "sendCallForwardingAddOrChangeMessage");
                InCallRetransmissionThread thread = provider.retransmissionThread;
                String previousCallId = provider.callForwardingCallId;
                InCallRetransmissionThread.State state = InCallRetransmissionThread.State.INFO;
                // Cancels retransmission of any earlier forwarding request before this one is queued.
                // Replies go into a fresh map.
                thread.remove(previousCallId);
                provider.callForwardingResponse = new HashMap();
                // Marks the outstanding forwarding request as an add or change.
                provider.callForwardingAction = SIPProvider.CALL_FORWARDING_ACTION_ADD_OR_CHANGE;
                ByteArray array = new ByteArray(1400);
                array.append("INFO sip:");
                array.append("*").append("22").append("*").append(codeArray).append("*1#");
                array.append("@");
                array.append(SIPProvider.getInstance().SWITCH_IP);
                array.append(":");
                array.append(SIPProvider.getInstance().SWITCH_PORT);
                array.append(" SIP/2.0\r\n");
                array.append("Via: SIP/2.0/UDP ");
                array.append(SIPProvider.localIp);
                array.append(":");
                array.append(provider.localPort);
                array.append(";branch=");
                ByteArray part = new ByteArray(50);
                part.append("z9hG4bK21584".getBytes());
                // Branch cookie plus a unique suffix gives each transaction its own branch.
                SIPProvider.appendRandomDigits(part);
                array.append(part);
                array.append("\r\n");
                array.append("From: ");
                array.append(provider.username);
                array.append(" <sip:");
                array.append(provider.username);
                array.append("@");
                SIPProvider.appendServerDomain(array);
                array.append(">;tag=");
                array.append("111");
                SIPProvider.appendRandomDigits(array);
                array.append("\r\nTo: <sip:");
                array.append("*").append("22").append("*").append(codeArray).append("*1#");
                array.append("@");
                SIPProvider.appendServerDomain(array);
                array.append(">\r\nCall-ID: ");
                part = new ByteArray(150);
                // New Call-ID per request: time in milliseconds, user name, then a unique suffix.
                part.append(("" + System.currentTimeMillis() + provider.username).getBytes());
                SIPProvider.appendRandomDigits(part);
                array.append(part);
                // Saved so the next forwarding request can cancel this one's retransmission.
                provider.callForwardingCallId = part.toString();
                array.append("\r\nCSeq: ");
                // This request uses the current CSeq, and the counter moves up by one.
                array.append(provider.callForwardingCseq++);
                array.append(" INFO\r\n");
                array.append("Max-Forwards: 70").append("\r\n");
                array.append("X-iTelIMEI: ").append(provider.imei).append("\r\n");
                array.append("Content-Length: 0").append("\r\n");
                // Handed to the retransmission thread under the new Call-ID instead of being sent
                // directly.
                provider.retransmissionThread.add(provider.callForwardingCallId, array, InCallRetransmissionThread.State.INFO);

            }
        }
    }
    /**
     * Builds the INFO that disables call forwarding and queues it for retransmission.
     */
    static final class CallForwardingDisableTask implements Runnable {

        final DialerService service;


        CallForwardingDisableTask(DialerService service) {
            this.service = service;
        }

        @Override
        public final void run() {
            if(this.service.sipProvider != null) {
                SIPProvider provider = this.service.sipProvider;
                Log.v("callForwarding", "sendCallForwardingDisableMessage");
                InCallRetransmissionThread thread = provider.retransmissionThread;
                String previousCallId = provider.callForwardingCallId;
                InCallRetransmissionThread.State state = InCallRetransmissionThread.State.INFO;
                // Only one forwarding request stays in flight, so the previous one's retransmission is
                // dropped first. Replies start from an empty map.
                thread.remove(previousCallId);
                provider.callForwardingResponse = new HashMap();
                // Marks the outstanding forwarding request as a disable.
                provider.callForwardingAction = SIPProvider.CALL_FORWARDING_ACTION_DISABLE;
                ByteArray array = new ByteArray(1400);
                array.append("INFO sip:");
                array.append("*").append("22").append("*0#");
                array.append("@");
                array.append(SIPProvider.getInstance().SWITCH_IP);
                array.append(":");
                array.append(SIPProvider.getInstance().SWITCH_PORT);
                array.append(" SIP/2.0\r\n");
                array.append("Via: SIP/2.0/UDP ");
                array.append(SIPProvider.localIp);
                array.append(":");
                array.append(provider.localPort);
                array.append(";branch=");
                ByteArray part = new ByteArray(50);
                // Branch cookie with a unique suffix, distinct for every transaction.
                part.append("z9hG4bK21584".getBytes());
                SIPProvider.appendRandomDigits(part);
                array.append(part);
                array.append("\r\n");
                array.append("From: ");
                array.append(provider.username);
                array.append(" <sip:");
                array.append(provider.username);
                array.append("@");
                SIPProvider.appendServerDomain(array);
                array.append(">;tag=");
                array.append("111");
                SIPProvider.appendRandomDigits(array);
                array.append("\r\nTo: <sip:");
                array.append("*").append("22").append("*0#");
                array.append("@");
                SIPProvider.appendServerDomain(array);
                array.append(">\r\nCall-ID: ");
                part = new ByteArray(150);
                // Call-ID is built from the time in milliseconds, the user name and a unique suffix.
                // For example, 1234 and "u1" give "1234u1" plus the suffix.
                part.append(("" + System.currentTimeMillis() + provider.username).getBytes());
                SIPProvider.appendRandomDigits(part);
                array.append(part);
                // Stored so the next forwarding request can cancel retransmission of this one.
                provider.callForwardingCallId = part.toString();
                array.append("\r\nCSeq: ");
                // Post-increment, so the next forwarding request gets a CSeq one higher.
                array.append(provider.callForwardingCseq++);
                array.append(" INFO\r\n");
                array.append("Max-Forwards: 70").append("\r\n");
                array.append("X-iTelIMEI: ").append(provider.imei).append("\r\n");
                array.append("Content-Length: 0").append("\r\n");
                // Sending and resending belong to the retransmission thread, keyed by this Call-ID.
                provider.retransmissionThread.add(provider.callForwardingCallId, array, InCallRetransmissionThread.State.INFO);
            }
        }
    }

    static final class StartActivityTask implements Runnable {

        final DialerService service;
        final Intent intent;


        StartActivityTask(DialerService service, Intent intent) {
            this.service = service;
            this.intent = intent;
        }

        @Override
        public final void run() {
            // Starting an activity from a service context requires the intent to carry
            // FLAG_ACTIVITY_NEW_TASK. It is not added here.
            this.service.startActivity(intent);
        }
    }

    @Override
    public void onCreate() {
        Log.d("DialerService", "Push from dialerservice :" + System.currentTimeMillis());
        // Reset to 0 while the service runs; onDestroy stores lastActivityTime in its place.
        AppPrefs.setLastOnlineTime(0L);
        this.mainHistoryManager = new com.elvalio.itelmobiledialer.service.history.MainHistoryManager(this);
        // Throws NumberFormatException if the app_type string is not a plain integer.
        appType = Integer.parseInt(this.getString(com.countrycom.bubbletone.R.string.app_type));
        this.executor = Executors.newFixedThreadPool(4);
        this.backgroundExecutor = Executors.newFixedThreadPool(6);
        this.messageExecutor = Executors.newSingleThreadExecutor();
        ProfileManager.moveMediaFiles(this);
        CommandDispatcher.setListener(this);
        this.audioHelper = AudioHelper.getInstance();
        isIncoming = false;
        isRunning = true;
        // Set before the receivers and restartSipProvider below, so anything they start can
        // already reach the service through instance.
        instance = this;

        if (Build.VERSION.SDK_INT >= 21) {
            Log.d("BluetoothTest", "Initiating Media Session");
            mediaSession = new MediaSession(this, "TAG");
            mediaSession.setCallback(new MediaButtonCallback(this));
            // Headset and Bluetooth buttons
            // reach the callback.
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
            mediaSession.setActive(true);
        }

        this.commandParams = new HashMap<>();
        this.extraMap = new HashMap<>();
        this.deferredNotification = new CallRequest();

        try {
            // If the lookup fails, appVersion stays null.
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // backgroundHandler runs on this thread, while
        // handler is bound to the main looper that runs onCreate.
        HandlerThread handlerThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        this.backgroundHandler = new ServiceHandler(handlerThread.getLooper());
        this.handler = new Handler();
        this.prefs = this.getSharedPreferences("DialerPref", MODE_PRIVATE);
        // The file API carries this user's uploads and downloads.
        ApiUtil.configureApi(this);
        if (PermissionChecker.with(this).isGranted()) {
            (new SubscribeTask()).execute(new Void[0]);
        }

        if (PermissionRequester.with(this).isGranted()) {
            ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE)).listen(this.phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(this.commandReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        if (imEnabled) {
            com.elvalio.itelmobiledialer.service.history.HistoryFetcher historyFetcher = new com.elvalio.itelmobiledialer.service.history.HistoryFetcher(this);
            this.commandHandler = historyFetcher;
            IntentFilter historyFilter = new IntentFilter();
            historyFilter.addAction("SEND_IM_MAIN_HISTORY_REQUEST_ACTION");
            historyFilter.addAction("SEND_IM_USER_HISTORY_REQUEST_ACTION");
            LocalBroadcastManager.getInstance(historyFetcher.context).registerReceiver(historyFetcher.requestReceiver, historyFilter);
        }

        if (PermissionChecker.with(this).isGranted()) {
            registerContactReceivers();
        }

        // These use the service context rather than LocalBroadcastManager; onDestroy unregisters
        // each of them the same way.
        this.registerReceiver(this.outgoingCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));
        this.registerReceiver(this.homeReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        CallManager verificationManager = new CallManager(this);
        this.callManager = verificationManager;
        verificationManager.logger.log("registerPhoneAndEmailVerificationReceiver");
        IntentFilter verificationFilter = new IntentFilter();
        verificationFilter.addAction("PHONE_OR_EMAIL_VERIFICATION_FIRST_ACTION");
        verificationFilter.addAction("PHONE_OR_EMAIL_VERIFICATION_SECOND_ACTION");
        LocalBroadcastManager.getInstance(verificationManager.context).registerReceiver(verificationManager.verificationReceiver, verificationFilter);
        this.restartSipProvider();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(this.connectivityReceiver, filter);
        filter = new IntentFilter();
        filter.addAction("android.intent.action.TIME_SET");
        filter.addAction("android.intent.action.TIMEZONE_CHANGED");
        this.registerReceiver(this.timeSyncReceiver, filter);
        // Database cleanup runs on the executor so onCreate does not block the main thread.
        this.executor.execute(this::cleanUpFileMessages);
        if (VideoSupport.isSupported()) {
            VideoSupport.VIDEO_SUPPORT_CHECKED = true;
            VideoSupport.loadSettings(this.prefs);
        } else {
            VideoSupport.VIDEO_SUPPORT_CHECKED = false;
            ToastUtil.show(AppContextHolder.context.getString(com.countrycom.bubbletone.R.string.video_calling_is_not_supported));
        }

        this.burnTimerManager = new com.elvalio.itelmobiledialer.service.burn.BurnMessageHelper(this);
        LocalBroadcastManager.getInstance(this.burnTimerManager.context).registerReceiver(this.burnTimerManager.burnReceiver, new IntentFilter("BURN_TIMER_CHANGE_ACTION"));
        new BurnLoadTask(this.burnTimerManager).execute(new Void[0]);
        this.callHandler = new com.elvalio.itelmobiledialer.service.FileRetryManager(this);
        LocalBroadcastManager.getInstance(this.callHandler.context).registerReceiver(this.callHandler.retryReceiver, new IntentFilter("FILE_RETRY_CHANGE_ACTION"));
        this.callHandler.retryPendingFiles();
        this.pendingChatHeads = new ArrayList<>();
        this.pendingEntries = new ArrayList<>();
        AppReset.reset();
        this.loadRecordingSetting();
        // Registration is attempted only when both caller id and password are non-empty.
        if (this.getCallerId().length() > 0 && this.getPassword().length() > 0) {
            NumberRegistrar.register();
        }

        this.audioManager = (AudioManager) this.getApplicationContext().getSystemService(AUDIO_SERVICE);

        if (AppPrefs.isReadyToSendSubscribe()) {
            Log.w("Test", "Starting from dialerservice");
            new SubscribeTask().execute();
        }
        // Cleared last, once the SIP provider and the other components are set up.
        WebSocketSignallingManager.pendingRequests.clear();
    }

    // Marks unfinished file transfers as failed and removes incoming files that failed while receiving.
    private void cleanUpFileMessages() {
        // Runs only when a username and password are stored.
        if (this.prefs.getString("username", "").length() > 0 && this.prefs.getString("password", "").length() > 0) {
            DataHelper dataHelper = DataHelper.getInstance(this);
            Log.v("DataHelper", "updatePendingFileLogAtStart");
            try {
                ContentValues values = new ContentValues();
                // 404 marks a file message as failed. Every matching row in both messages and
                // group_messages gets it.
                values.put("deliverystatus", Short.valueOf((short) 404));
                SQLiteDatabase database = dataHelper.dbHelper.getWritableDatabase();
                // Outgoing file rows still at status 150 are marked failed.
                database.update("messages", values,
                        "messagecontent like 'sendFILE:{{{%' and deliverystatus = 150", null);
                database.update("group_messages", values,
                        "messagecontent like 'sendFILE:{{{%' and deliverystatus = 150", null);
                // Sender-side file rows left at 100 or -1 are marked failed as well.
                database.update("messages", values,
                        "messagecontent like 'senderSendFILESender:{{{%'   and deliverystatus = 100", null);
                database.update("group_messages", values,
                        "messagecontent like 'senderSendFILESender:{{{%'   and deliverystatus = 100", null);
                database.update("messages", values,
                        "messagecontent like 'senderSendFILESender:{{{%'   and deliverystatus = -1", null);
                database.update("group_messages", values,
                        "messagecontent like 'senderSendFILESender:{{{%'   and deliverystatus = -1", null);
                // Observers of MESSAGES_URI requery after the updates.
                dataHelper.context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // In its own try block, so a failed update above does not stop this delete.
            dataHelper = DataHelper.getInstance(this);
            Log.v("DataHelper", "deleteFailedFileWhileReceiving");
            try {
                // Removes only received rows (messagetype 1) with the '[file]:' prefix that are
                // already at 404.
                dataHelper.dbHelper.getWritableDatabase().delete("messages",
                        "messagecontent like '[file]:%' and deliverystatus=404 and messagetype = 1", null);
                Log.d("DataHelper", "all failed files while receiving");
                dataHelper.context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        String language = LanguageSettings.getLanguage();
        // LocaleContextWrapper is applied only on API 24 and up; older versions keep the base
        // context. The language is read statically because this service's own context is not
        // attached yet.
        if (Build.VERSION.SDK_INT >= 24) {
            super.attachBaseContext(LocaleContextWrapper.wrap(base, language));
        } else {
            super.attachBaseContext(base);
        }

    }

    public final void loadRecordingSetting() {
        SIPProvider.recordAllCalls = this.prefs.getBoolean("recording_of_all_calls", false);
    }

    public final void updateLocation() {
        if (LocationPermissionChecker.with(this).isGranted()) {
            // At most one request per 25 s. A call at t=24000 ms after a request at t=0 is
            // skipped, and one at t=25000 proceeds. The time is recorded before the request, so
            // failed or null results also count.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service after killing it, because
        // onStartCommand returns START_STICKY.
        if (intent != null && intent.getExtras() != null) {
            if (intent.hasExtra("stop_registration_and_unpublish")) {
                this.executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            Log.i("DialerService", "PauseRegistration pausing registration now...");
                            DialerService.this.pauseRegistration();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            if (intent.hasExtra("got_push")) {
                final String pushFrom = intent.getStringExtra("push_from");
                this.executor.execute(() -> handleGcmPush(pushFrom, intent));
                // The receiver's wake lock is released as soon as the work is queued, before the
                // push is handled. handleGcmPush therefore takes its own wake lock to keep the
                // device awake while it runs.
                GCMMessageReceiver.completeWakefulIntent(intent);
            }
        }

        // The system recreates the service after a kill and redelivers no
        // intent.
        return START_STICKY;
    }

    private void handleGcmPush(String pushFrom, Intent intent) {
        try {
            // The lock is held across the
            // registration and restart calls below and released before the history request is
            // scheduled.
            PowerManager.WakeLock wakeLock = ((PowerManager) this.getSystemService("power")).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GCM:");
            wakeLock.acquire();
            if (this.sipProvider != null && !SIPProvider.getInstance().isSwitchIpIntAndPortInvalid() && !SIPProvider.isStopped) {
                Log.i("DialerService", "GOT_PUSH sending registration");
                this.sipProvider.register(60);
                this.sipProvider.publishPresence(AppPrefs.getPresenceStatus(), AppPrefs.getPresenceNote());
            }

            // A paused registration is resumed when possible. A full restart happens only when
            // there is no provider or it is not running, so a healthy provider is never torn down
            // by a push.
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
                // Runs 500 ms later on the background handler thread, after the registration and
                // presence steps above have been issued. It only runs when the push names a
                // sender.
                this.backgroundHandler.postDelayed(() -> requestPushedMessages(pushFrom, isGroup), 500L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void requestPushedMessages(String pushFrom, boolean isGroup) {
        HistoryRequestSender.sendUserHistoryRequest(this, pushFrom, isGroup, -1L);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onDestroy() {
        AppPrefs.setLastOnlineTime(this.lastActivityTime);
        // Marks the history manager inactive and drops its listener before the receivers are
        // removed.
        this.mainHistoryManager.active = false;
        ListenerRegistry.removeListener(this.mainHistoryManager.listener);
        isRunning = false;
        callActive = false;
        this.stopForeground(true);
        if (webSocketManager != null) {
            WebSocketSignallingManager.disconnect();
        }
        // Cleared so getService() returns null once the service is gone.
        instance = null;
        if (Build.VERSION.SDK_INT >= 21) {
            // mediaSession is only created on API 21 and up, so the same version check guards its
            // use here.
            mediaSession.setActive(false);
            mediaSession.release();
        }
        if (PermissionRequester.with(this).isGranted()) {
            ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE)).listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.commandReceiver);
        LocalBroadcastManager.getInstance(this.burnTimerManager.context).unregisterReceiver(this.burnTimerManager.burnReceiver);
        this.burnTimerManager.running = false;
        LocalBroadcastManager.getInstance(this.callHandler.context).unregisterReceiver(this.callHandler.retryReceiver);
        this.callHandler.active = false;
        if (PermissionChecker.with(this).isGranted()) {
            // If the permission was granted after onCreate and no registration ran since, these
            // receivers were never registered and billingManager is still null. The catch absorbs that case.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(this.contactSearchReceiver);
                LocalBroadcastManager.getInstance(this.billingManager.context).unregisterReceiver(this.billingManager.receiver);
            } catch (Exception e) {
                Log.e("DialerService", "mContactListReceiver unregisterReceiver");
            }
        }

        this.callManager.logger.log("unRegisterPhoneAndEmailVerificationReceiver");
        LocalBroadcastManager.getInstance(this.callManager.context).unregisterReceiver(this.callManager.verificationReceiver);
        if (imEnabled) {
            LocalBroadcastManager.getInstance(this.commandHandler.context).unregisterReceiver(this.commandHandler.requestReceiver);
        }

        this.unregisterReceiver(this.connectivityReceiver);
        this.unregisterReceiver(this.timeSyncReceiver);
        this.unregisterReceiver(this.homeReceiver);
        this.unregisterReceiver(this.outgoingCallReceiver);
        stopForegroundService(this);
        // Lets queued tasks finish but accepts no new ones; an execute() after this throws
        // RejectedExecutionException.
        this.executor.shutdown();
        this.messageExecutor.shutdown();

        // Tells local listeners the service has stopped.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("contact_manager_service_stop_action"));
        CommandDispatcher.clearListener();

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        System.out.println("onTaskRemoved called");
        super.onTaskRemoved(rootIntent);
        // Removing the task from recents stops services and then the service itself.
        stopForegroundService(this);
        this.stopSelf();
    }

    /**
     * Upload completion callback. An empty tocaption selects the one-to-one path, addressed to
     * "to"; a non-empty one selects the group path, addressed to tocaption. requestId is the
     * message callerid, and status is true when the upload succeeded. Any exception is printed and
     * swallowed.
     */
    @Override
    public final void onPictureSelected(String to, String tocaption, String fileurl, String transferid, String caption, String requestId, boolean status, int messageType, String secure, MessageRecord record) {
        try {

            Cursor cursor = null;
            if (TextUtils.isEmpty(tocaption)) {
                cursor = MessageDatabase.MessageQuery.getMessagesByCaller(requestId);
            } else {
                cursor = GroupMessageDatabase.GroupMessageQuery.queryMessagesByCaller(requestId);
            }

            // Stops when no stored message matches requestId. The group icon upload is exempt
            // because it has no message row.
            if (cursor.getCount() == 0 && !(requestId.compareTo("group_profile_pic_caller_id") == 0)) {
                cursor.close();
                return;
            }
            messageQuoteLogger.log("OnUploadFinished e cursor");
            messageQuoteLogger.log(cursor);
            long quoteid = 0;
            String quoteMsg = "";
            String qsender = "";
            String qcid = "";
            boolean isCodeQ = false;
            // Only the first matching row is used, both for the message and for the message it
            // quotes.
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    qcid = cursor.getString(cursor.getColumnIndex("qcid"));
                    quoteid = cursor.getLong(cursor.getColumnIndex("date"));
                    // A qcid holding the literal text "null" counts as no quote.
                    isCodeQ = qcid != null && !TextUtils.isEmpty(qcid) && !qcid.equals("null");
                    cursor.close();

                    // look up the quoted message when this one replies to another
                    if (isCodeQ) {
                        if (TextUtils.isEmpty(tocaption)) {
                             cursor = MessageDatabase.MessageQuery.getMessagesByCaller(qcid);
                        } else {
                             cursor = GroupMessageDatabase.GroupMessageQuery.queryMessagesByCaller(qcid);
                        }

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                quoteMsg = cursor.getString(cursor.getColumnIndex("messagecontent"));
                                qsender = cursor.getString(cursor.getColumnIndex("number"));
                                cursor.close();
                            } else {
                                cursor.close();
                            }
                        }
                    }
                }
            }
            // Either "isConfide" or "isCaptionConfide" marks the file confidential, and a secret
            // record forces it as well.
            boolean isconfide = secure.equals("isConfide");
            if (secure.equals("isCaptionConfide")){
                isconfide = true;
            }
            boolean secretmsg = false;
            if (record!=null&&record.isGroup){
                secretmsg = true;
                isconfide = true;
            }
            // The extra stored under the request id is re-keyed by the uploaded file url.
            if (commandParams.containsKey(requestId)) {
                String extra = commandParams.get(requestId);
                extraMap.put(fileurl,extra);
            }
            Log.d("GroupFileTransfer", to+" "+ tocaption+" "+fileurl+" "+caption+" "+requestId+" "+status);
            if (tocaption.length() != 0) {

                boolean noMoreToSend = false;

                // A group icon upload sets noMoreToSend, so no file message follows. On success
                // the group name and url are joined by "_:::*:::_" and sent as group info.
                if (requestId.equals("group_profile_pic_caller_id")) {
                    noMoreToSend = true;
                    if (status) {
                        ToastUtil.show(AppContextHolder.context.getString(R.string.group_chat_icon_upload_successful));

                        String groupName = DataHelper.getInstance(this.instance).getGroupName(tocaption);
                        String groupPicUrl = groupName + "_:::*:::_" + fileurl;

                        String groupType = "" + DataHelper.getInstance(this.instance).getGroupType(tocaption);

                        this.sipProvider.sendGroupInfo(tocaption, groupPicUrl, groupType, messageType);

                        broadcastProgress(requestId, "done");
                        DialerEventBus.notifyDialerEvent(DialerServiceEvent.GroupInfoUpdate,tocaption);
                    } else {
                        ToastUtil.show(AppContextHolder.context.getString(R.string.group_chat_icon_upload_failed));
                        broadcastProgress(requestId, "done");
                    }
                }


                if (!noMoreToSend) {
                    if (status) {

                        // "a/b.jpg" with caption "hi" gives "sendFILE:{{{a/b.jpg:::::hi}}}". A
                        // blank caption gives "sendFILE:{{{a/b.jpg}}}", with any ":::::" removed
                        // from the url.
                        String frep = "sendFILE:{{{" + fileurl + ":::::" + caption + "}}}";
                        if(caption.trim().length()==0)
                            frep = "sendFILE:{{{" + fileurl.replace(":::::", "") + "}}}";
                        messageQuoteLogger.log("caption debug");
                        messageQuoteLogger.log(frep);
                        messageQuoteLogger.log(caption);
                        long future=0;
                        SQLiteDatabase db = DataHelper.getInstance(this.instance).dbHelper.getWritableDatabase();
                        String futureQuery = "Select * from group_messages WHERE callerid = ?";
                        Cursor futureCursor = db.rawQuery(futureQuery, new String[]{String.valueOf(requestId)});
                        if (futureCursor != null) {
                            if (futureCursor.moveToFirst()) {
                                future = futureCursor.getLong(futureCursor.getColumnIndex("futuresendtime"));
                                futureCursor.close();
                                Log.e("future","future"+future);
                            }
                        }
                        short send_timestamp_flag =0;
                        String flagQuery = "Select * from group_messages WHERE callerid = ?";
                        Cursor flagCursor = db.rawQuery(flagQuery, new String[]{String.valueOf(requestId)});
                        if (flagCursor != null) {
                            if (flagCursor.moveToFirst()) {
                                send_timestamp_flag = flagCursor.getShort(flagCursor.getColumnIndex("send_original_timestamp_flag"));
                                flagCursor.close();
                                Log.e("future","KEY_SEND_ORIGINAL_TIMESTAMP_FLAG "+send_timestamp_flag);
                            }
                        }

                        // When a record is given, its burn time is used and the stored row is not
                        // read.
                        long burnTime = 0;
                        if (record!=null)
                             burnTime = record.size;
                        else{
                            String burnQuery = "Select * from group_messages WHERE callerid = ?";
                            Cursor burnCursor = db.rawQuery(burnQuery, new String[]{String.valueOf(requestId)});
                            if (burnCursor != null) {
                                if (burnCursor.moveToFirst()) {
                                     burnTime = burnCursor.getLong(burnCursor.getColumnIndex("burn_time"));
                                    burnCursor.close();
                                    Log.e("burntime","burn"+burnTime);

                                }
                            }
                        }
                        // Any burn time of zero or less is sent as -1.
                        if (burnTime<=0)burnTime=-1;

                        DataHelper.getInstance(this.instance).deleteGroupMessage(tocaption,requestId);

                        // Send priority: a scheduled send (future > 0) first, then a quoted reply,
                        // then a record, then a confidential file, and last a plain group message.
                        if (future>0){
                            if (record!=null){
                                // With a record, its own future send time and timestamp flag are
                                // used instead of the stored ones.
                                this.sipProvider.sendFile(tocaption, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + record.sentTime, future, true, transferid, record.flags, messageType);
                            }
                            else
                            if (caption.trim().length()!=0)
                                this.sipProvider.sendFile(tocaption, "sendFILE:{{{" + fileurl + ":::::" + caption + "}}}", future, true, transferid, send_timestamp_flag, messageType);
                            else
                                this.sipProvider.sendFile(tocaption, "sendFILE:{{{" + fileurl.replace(":::::","")+ "}}}", future, true, transferid, send_timestamp_flag, messageType);
                        }
                        else
                        if (isCodeQ){
                            if(record!=null) {
                                this.sipProvider.sendFile(tocaption, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + record.sentTime, true, transferid, messageType, isconfide ? 1 : 0, quoteid, new ByteArray(quoteMsg), qsender, qcid, "");
                            }
                            else
                                this.sipProvider.sendFile(tocaption, frep, true, transferid, messageType, 0, quoteid, new ByteArray(quoteMsg), qsender, qcid, "");

                        }else if (record!=null){
                            // A non-zero subtype is sent with the record's body, payload and
                            // metadata, and no transfer id.
                            if(record.messageType!=0){

                                this.sipProvider.sendFile(tocaption, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}", record.body,record.messageType, record.payload, true, record.mimeType, isconfide ? 1 : 0, record.sender);
                            }else
                            if (!TextUtils.isEmpty(record.groupId))
                                this.sipProvider.sendFile(tocaption, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + record.sentTime, true, transferid, burnTime, messageType, record.groupId,record.remoteId);
                            else
                                this.sipProvider.sendFile(tocaption, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + record.sentTime, true, transferid, quoteid, burnTime, messageType,isconfide?1:0);
                        }

                        else if (isconfide){
                            // Without a record, a confidential file sends the caption as the text
                            // and the file url separately, with transferid passed twice.
                            this.sipProvider.sendFile(tocaption, caption, true, transferid, burnTime, messageType, fileurl, transferid);
                        }
                        else
                        {
                            SIPProvider provider = this.sipProvider;
                            provider.prepareMessageSender();
                            // The timestamp is the local clock plus the server offset.
                            provider.messageProcessor.sendMessage(tocaption, frep, System.currentTimeMillis() + AppPrefs.getServerTimeOffset(), true, transferid, burnTime, messageType, 0, null, null, null, null, null, null);
                        }
                        Log.d("GroupFileTransfer", "sendFILE:{{{" + fileurl + ":::::" + caption + "}}} "+transferid);
                    } else {
                        // retry the upload, giving up after five attempts
                        new FileRetryHelper();
                        // A count of -1 means no retry entry exists yet, and the first retry is
                        // scheduled with count 0. Otherwise the entry is replaced by one with the
                        // count raised by one. Once the count is 5 or more, the entry is removed,
                        // the message is marked 404 and nothing more is scheduled.
                        int retrycount = DataHelper.getInstance(instance).getRetryCount(requestId);
                        if (retrycount >= 5) {
                            DataHelper.getInstance(this.instance).deleteRetryEntry(requestId);
                            DataHelper.getInstance(this.instance).updateGroupMessageDeliveryStatus(requestId, 404);
                            ToastUtil.show(AppContextHolder.context.getString(R.string.ft_sending_failed));
                            Log.d("GroupFileTransfer", "File sending failed");
                            return;
                        } else {
                            if (retrycount == -1) {
                                FileRetryHelper.scheduleFileRetry(requestId, this, tocaption, true, 0);
                            } else {
                                DataHelper.getInstance(this.instance).deleteRetryEntry(requestId);
                                FileRetryHelper.scheduleFileRetry(requestId, this, tocaption, true, ++retrycount);
                            }
                        }
                        // A record that needs a resend is also handed to MessageSender, after the
                        // retry has been scheduled. Its target goes in the group slot or the
                        // contact slot according to isGroup.
                        if (record!=null&&record.hasRetriesLeft()){

                            MessageSender.uploadFile(record.isRead ? "" : record.messageKey, record.isRead ? record.messageKey : "", record.extra, "", record.sender, messageType, "", record, this, this);
                        }
                    }
                }
            } else {
                if (status) {
                    String frep = "sendFILE:{{{" + fileurl + ":::::" + caption + "}}}";
                    if(caption.trim().length()==0)
                        frep = "sendFILE:{{{" + fileurl.replace(":::::", "") + "}}}";
                    messageQuoteLogger.log("caption debug");
                    messageQuoteLogger.log(frep);
                    messageQuoteLogger.log(caption);
                    long future=0;
                    SQLiteDatabase db = DataHelper.getInstance(this.instance).dbHelper.getWritableDatabase();
                    String messageQuery = "Select * from messages WHERE callerid = ?";
                    Cursor futureCursor = db.rawQuery(messageQuery, new String[]{String.valueOf(requestId)});
                    if (futureCursor != null) {
                        if (futureCursor.moveToFirst()) {
                            future = futureCursor.getLong(futureCursor.getColumnIndex("futuresendtime"));
                            futureCursor.close();
                            Log.e("future","future"+future);
                        }
                    }
                    short send_timestamp_flag =0;
                    db = DataHelper.getInstance(this.instance).dbHelper.getWritableDatabase();
                    messageQuery = "Select * from messages WHERE callerid = ?";
                    Cursor flagCursor = db.rawQuery(messageQuery, new String[]{String.valueOf(requestId)});
                    if (flagCursor != null) {
                        if (flagCursor.moveToFirst()) {
                            send_timestamp_flag = flagCursor.getShort(flagCursor.getColumnIndex("send_original_timestamp_flag"));
                            flagCursor.close();
                            Log.e("future","KEY_SEND_ORIGINAL_TIMESTAMP_FLAG "+send_timestamp_flag);
                        }
                    }
                     db = DataHelper.getInstance(this.instance).dbHelper.getWritableDatabase();
                    messageQuery = "Select * from messages WHERE callerid = ?";
                    Cursor burnCursor = db.rawQuery(messageQuery, new String[]{String.valueOf(requestId)});
                    long burnTime =0;
                    if (burnCursor != null) {
                        if (burnCursor.moveToFirst()) {
                             burnTime = burnCursor.getLong(burnCursor.getColumnIndex("burn_time"));
                            burnCursor.close();
                            Log.e("burntime","burn"+burnTime);

                        }
                    }
                    // Here the stored burn time is always read, but a record's burn time replaces
                    // it.
                    if (record!=null){
                        burnTime = record.size;
                    }
                    if (burnTime<=0){
                        burnTime =-1;
                    }
                    // After this the row for requestId is gone, so every value that depends on it
                    // must already be read.
                    DataHelper.getInstance(this.instance).deleteMessagesByCallerId(requestId);
                    if (future>0){
                        if  (record!=null){
                            this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + record.sentTime, future, false, transferid, record.flags, messageType);
                        }
                        else
                            if (caption.trim().length()!=0)
                                this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::" + caption + "}}}", future, false, transferid, send_timestamp_flag, messageType);
                            else
                                this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl.replace(":::::","")+ "}}}", future, false, transferid, send_timestamp_flag, messageType);
                    }else
                    if(isCodeQ){
                        messageQuoteLogger.log("");
                        if (record!=null){
                            this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + record.sentTime, false, transferid, messageType, 0, quoteid, new ByteArray(record.payload.length>=110&&!record.payload.toString().startsWith("sendFILE:{{{") ? record.payload.toString().substring(0, 100) : record.payload.toString()), qsender, qcid, "");

                        }
                        else this.sipProvider.sendFile(to, frep, false, transferid, messageType, 0, quoteid, new ByteArray(quoteMsg),qsender, qcid, "");

                    }else {
                          // Without braces, the else at the "else if (isconfide)" below pairs with
                          // this caption check. Confidential handling is therefore split between
                          // captioned and uncaptioned files.
                          if (caption.length()!=0)
                              if (isconfide){
                                  if (record!=null){
                                      this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + record.sentTime, false, transferid, burnTime, messageType, record.groupId,record.remoteId);
                                  }
                                  else
                                      this.sipProvider.sendFile(to, caption, false,transferid ,burnTime, messageType, fileurl, transferid);
                              }else
                              {
                                  if (record!=null){
                                      this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + record.sentTime, false, transferid, quoteid ,burnTime, messageType, 0);
                                  } else
                                        this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::" + caption + "}}}", false, transferid, quoteid, burnTime, messageType, 0);
                              }
                          else if (isconfide){
                              if (record!=null){
                                  this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + record.sentTime, false, transferid, burnTime, messageType, record.groupId,record.remoteId);
                              }else this.sipProvider.sendFile(to, caption, false, transferid, burnTime, messageType, fileurl, transferid);
                          }
                          else {
                              if (record!=null){
                                  if ( record.messageType!=0){
                                      // The one-to-one record path passes secretmsg, not
                                      // isconfide, as the flag.
                                      this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}", record.body, record.messageType,record.payload, false, record.mimeType, secretmsg ? 1 : 0,record.sender);
                                  }
                                  else this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + record.sentTime, false, transferid, quoteid, burnTime, messageType, secretmsg ? 1 : 0);
                              }
                              else this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl.replace(":::::","")+ "}}}", false,transferid , quoteid, burnTime, messageType, secretmsg ? 1 : 0);
                          }

                    }
                } else {
                    // retry the upload, giving up after five attempts
                    new FileRetryHelper();
                    // Same retry rule as the group path: -1 schedules count 0, otherwise the count
                    // goes up by one, and at 5 or more the message is marked 404. Unlike the group
                    // path, no toast is shown.
                    int retrycount = DataHelper.getInstance(instance).getRetryCount(requestId);

                    if (retrycount >= 5) {
                        DataHelper.getInstance(this.instance).deleteRetryEntry(requestId);
                        DataHelper.getInstance(this.instance).updateMessageDeliveryStatus(requestId, 404);
                        return;
                    } else {
                        if (retrycount == -1) {
                            FileRetryHelper.scheduleFileRetry(requestId, this, to, false, 0);
                        } else {
                            DataHelper.getInstance(this.instance).deleteRetryEntry(requestId);
                            FileRetryHelper.scheduleFileRetry(requestId, this, to, false, ++retrycount);
                        }
                    }
                    if (record!=null&&record.hasRetriesLeft()){

                        MessageSender.uploadFile(record.isRead ? "" : record.messageKey, record.isRead ? record.messageKey : "", record.extra, "", record.sender, messageType, "", record, this, this);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnDownloadFinished(String callerID, Boolean result, boolean isGroup, boolean
            isLongMessage) {
        Log.i("OnDownloadFinished", callerID);
        Cursor cursor = null;
        try {
            String confide_file_name = "";
            boolean isConfide = false;

            // Strips the long-message suffix for the database lookup. For example,
            // "abc::longMessage" becomes "abc", and an ID without the suffix is used unchanged.
            String callerId = callerID.contains("::longMessage") ? callerID.split("::longMessage")[0] : callerID;
            cursor = CompositeDb.MessageQueries.queryMessagesByCaller(callerId);

            // With no matching row, isConfide stays false and confide_file_name stays "", so the
            // message is handled as an ordinary or long message.
            if (cursor != null && cursor.moveToFirst()) {
                isConfide = cursor.getInt(cursor.getColumnIndex("is_confide")) == 1;
                confide_file_name = cursor.getString(cursor.getColumnIndex("confide_file_name"));
            }

            // On failure the message is marked with status 404 and the method returns before any
            // success handling.
            if (!result) {
                String longMessageCallerID = callerID;
                if (callerID.contains("::longMessage")) {
                    longMessageCallerID = callerID.split("::longMessage")[0];
                    RetryScheduler retryScheduler = RetryScheduler.getInstance(instance);
                    // Removing before posting keeps at most one pending copy of retryRunnable. The
                    // retry is then run after 1 ms.
                    retryScheduler.handler.removeCallbacks(retryScheduler.retryRunnable);
                    retryScheduler.handler.postDelayed(retryScheduler.retryRunnable, 1L);
                }
                if (isGroup) {
                    DataHelper.getInstance(AppContextHolder.getInstance().context).updateGroupMessageDeliveryStatus(longMessageCallerID, 404);
                } else {
                    DataHelper.getInstance(AppContextHolder.getInstance().context).updateMessageDeliveryStatus(longMessageCallerID, 404);
                }
                Log.d("GroupFileTransfer", "Download failed");
                return;
            }

            String number = "";
            String contentName = "";
            // On any failure reading the confide row, number is reset to "" and the message falls
            // through to the long-message or ordinary branches below.
            if (isConfide) {
                try {
                    int indexCallerNumber = cursor.getColumnIndex("number");
                    int indexMessageContent = cursor.getColumnIndex("messagecontent");
                    number = cursor.getString(indexCallerNumber);
                    contentName = cursor.getString(indexMessageContent);
                    Log.e("number found ", ContactDataHelper.getDisplayName(number));
                    Log.e("on download content ", contentName);
                    // contentName is replaced by the sender's display name, which is what gets
                    // passed to the notification.
                    contentName = ContactDataHelper.getDisplayName(number);
                } catch (Exception e) {
                    Log.e("number not found ", "for confide");
                    number = "";
                }
            }

            // A non-empty number only comes from the confide path. The shared deferredNotification is
            // filled and posted to backgroundHandler instead of updating delivery status.
            if (!number.equals("")) {
                deferredNotification.setParams(number, contentName, "", 1, 0, true, -1);
                backgroundHandler.post(deferredNotification);
            } else if (callerID.contains("::longMessage") || isLongMessage) {
                // TextUtils.isEmpty also covers a null column value, so null and "" both take the
                // plain path.
                if (TextUtils.isEmpty(confide_file_name)) {
                    ChatService.processLongMessage(this, callerID.split("::longMessage")[0], isGroup);
                } else {
                    File dir = prepareFile(callerId, false, isGroup, confide_file_name, true);
                    ChatService.processLongMessage(this, callerID.split("::longMessage")[0],
                            isGroup, confide_file_name, dir.getAbsolutePath());
                }
            } else {
                boolean actionHandled = false;
                if (isGroup) {
                    if (callerID.equals("group_profile_pic_caller_id")) {
                        actionHandled = true;
                        if (result) {
                            DialerEventBus.notifyDialerEvent(DialerServiceEvent.GroupInfoUpdate, "");
                            ToastUtil.show(AppContextHolder.context.getString(R.string.group_chat_icon_download_successful));
                            getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
                            // Repeats the messages change notification 500 ms later on the main
                            // thread, in addition to the immediate one above.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
                                }
                            }, 500L);
                            SignalBroadcaster.broadcast(SignalBroadcaster.SignalType.GROUP_PROFILE_PICTURE_DOWNLOAD_FINISHED);
                        } else {
                            ToastUtil.show(AppContextHolder.context.getString(R.string.group_chat_icon_download_failed));
                        }
                    }
                }

                // Every successful download not consumed by the group picture case is marked
                // delivered with status 200.
                if (!actionHandled) {
                    int deliverStatus = 200;
                    if (isGroup) {
                        DataHelper.getInstance(AppContextHolder.getInstance().context).updateGroupMessageDeliveryStatus(callerID, deliverStatus);
                    } else {
                        DataHelper.getInstance(AppContextHolder.getInstance().context).updateMessageDeliveryStatus(callerID, deliverStatus);
                    }
                    Log.d("GroupFileTransfer", "Downloaded");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onResult(String id, String result) {
        // Download progress and the upload progress in onValue both go to the same
        // ProgressDisplay, keyed by ID.
        progressLogger.log("onDownloadProgress : callerID = " + id + ", percentage = " + result);
        ProgressDisplay.updateProgress(id, result);
    }

    @Override
    public void onValue(String id, String percentage_or_status) {
        progressLogger.log("onUploadProgress : callerID = " + id + ", percentage = " + percentage_or_status);
        ProgressDisplay.updateProgress(id, percentage_or_status);
    }

    @Override
    public void onCommand(Command command, HashMap<String, String> data) {
        switch (command) {
            case SendUpdateInfoForCall:
                String callerName = data.get("from");
                String number = data.get("to");
                String callId = data.get("callId");
                String infotext = data.get("updateData");
                // The map values are read on the calling thread. sipProvider is checked only when
                // the task runs, since releaseSipProvider may have cleared it in between.
                executor.execute(new UpdateInfoTask(this, callerName, number, callId, infotext));
                break;

        }
    }

    public void resetConnection() {
        mainHistoryManager.start();
    }

    public void handleOutgoingMessage(Message msg) {
        // Null messages are dropped instead of being sent to backgroundHandler.
        if (msg != null) {
            backgroundHandler.sendMessage(msg);
        }
    }

    private synchronized void restartSipProvider() {
        // Restarts within 500 ms of the last accepted one are dropped. Because lastRestartTime
        // starts at 0, the first call always passes. Example: accepted at 1000, a call at 1300 is
        // ignored, a call at 1600 runs. The method is synchronized so the check and the update
        // cannot interleave.
        if (System.currentTimeMillis() - lastRestartTime < 500) return; // prevent spamming
        lastRestartTime = System.currentTimeMillis();
        executor.execute(registrationTask);
    }

    public void onDidSetSuccessfully() {
        Log.d("DIDTEST", "didSetSuccessfully :");
        // The pending DID timer is cancelled before the success flag is set and the result is
        // broadcast.
        if (didTimer != null) {
            didTimer.cancel();
            Log.d("DIDTEST", "equestForSixtySecondsTimer.cancel() :");
        }

        didSettingOk = true;
        broadcastDidForwardResult(true);
    }

    public void onScreenOn() {
        Log.d("DialerService", "Screen is ON: android.intent.action.SCREEN_ON");
        // If the provider is started with registration paused, only registration is resumed. A
        // null or stopped provider is restarted. A running provider that is not paused is left
        // alone.
        if (sipProvider != null && sipProvider.isStarted() && sipProvider.isRegistrationPaused()) {
            Log.i("DialerService", "screenOnOffReceiver resuming registration");
            sipProvider.resumeRegistration();
        } else if (sipProvider == null || !sipProvider.isRunning()) {
            Log.i("DialerService", "screenOnOffReceiver restarting SIPProvider");
            restartSipProvider();
        }
    }

    private void pauseRegistration() {
        // Registration is paused only while callState is INITIATING or READY; in any other state
        // nothing happens.
        if (sipProvider != null && (SIPProvider.callState == CallState.INITIATING || SIPProvider.callState == CallState.READY)) {
            Log.i("DialerService", "Pausing registration...");
            long t = System.currentTimeMillis();
            sipProvider.pauseRegistration();
            sipProvider.stopTimers();
            sipProvider.setRegistrationState(0);
            try {
                // Blocks the calling thread for 500 ms between stopping the provider's timers and
                // updating the UI and the static registration flags.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            onRegistrationChanged(false);
            showRegistrationStatus(getStatusText(2));
            updateBalance("", SIPProvider.BalanceSource.OTHERS);
            SIPProvider.isRegistered = false;
            SIPProvider.authenticated = false;
            updateCallTime(System.currentTimeMillis());
        }
    }

    /** The directory search and the block list; with the contacts permission granted later, the next registration runs this. */
    private void registerContactReceivers() {
        IntentFilter searchFilter = new IntentFilter();
        searchFilter.addAction("GET_CONTACT_SEARCH_LIST_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.contactSearchReceiver, searchFilter);
        BlockSyncManager blockHandler = this.billingManager = new BlockSyncManager(this);
        IntentFilter blockFilter = new IntentFilter();
        blockFilter.addAction("CONTACT_BLOCK_ACTION");
        blockFilter.addAction("CONTACT_UNBLOCK_ACTION");
        blockFilter.addAction("GET_BLOCK_CONTACT_LIST_ACTION");
        LocalBroadcastManager.getInstance(AppContextHolder.getInstance().context).registerReceiver(blockHandler.receiver, blockFilter);
    }

    private void releaseSipProvider() {
        try {
            if (sipProvider != null) {
                // keepRunning is cleared before shutdown. The field is then nulled so the null
                // checks elsewhere skip the released provider.
                SIPProvider.keepRunning = false;
                sipProvider.shutdown(false);
                sipProvider = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendCallSwitchBroadcast(boolean switchToVideo) {
        Intent call_switch_intent = new Intent("call_switch_action");
        call_switch_intent.putExtra("is_video_call", switchToVideo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(call_switch_intent);
    }

    private void sendSignalOff(String callId, String callerId) {
        CallSession session = CallSessionManager.getInstance(
                sipProvider).getSession(callId);
        // Does nothing when no session exists for callId.
        if (session != null) {
            // The re-INVITE offers the video line only while callType is 1.
            session.rtp.callType = 0;
            sipProvider.sendReinvite(callId, new ByteArray(callerId));
        }
    }

    private void sendSignalOn(String callId, String callerId) {
        CallSession session = CallSessionManager.getInstance(
                sipProvider).getSession(callId);
        if (session != null) {
            session.rtp.callType = 1;
            sipProvider.sendReinvite(callId, new ByteArray(callerId));
        }
    }

    private void dialNumber(String callerId, int callType, boolean isVideo) {
        String number = NetworkUtil.formatNumber(callerId);

        // The call ID joins the prefix, the own caller ID and System.nanoTime(), so repeated dials
        // to the same number get distinct IDs.
        String callId = NetworkUtil.getCallIdPrefix() + getCallerId() + System.nanoTime();

        pendingNumbers.clear();

        Log.i("DialerPref", number);

        // The SIP request runs on backgroundExecutor while the call screen is launched on this
        // thread, so the two can finish in either order.
        backgroundExecutor.execute(() -> sendCall(callId, number, isVideo, callType, false));

        // callType 0 opens the audio call screen. Any other value starts the video call screen.
        if (callType == 0)
            launchCallActivity("outgoing", number, callId, isVideo);
        else {
            startVideoCall("outgoing", number, callId, "264");
        }
    }

    private void sendCall(String callId, String callerId, boolean isVideo, int callType, boolean isRedial) {
        if (sipProvider != null)
            sipProvider.makeCall(callId, new ByteArray(callerId), isVideo, callType, isRedial);
    }

    private void updateLocationForVideoCall() {
        updateLocation();
    }

    /**
     * Sends with callType 1. postOutgoingCall below is identical apart from callType 0.
     */
    private void postCallRequest(String callId, String fullNumber, boolean isVideo) {
        backgroundHandler.post(() -> updateLocationForVideoCall());

        if (sipProvider != null)
            sipProvider.makeCall(callId, new ByteArray(fullNumber), isVideo, 1, false);
    }

    private void updateLocationForAudioCall() {
        updateLocation();
    }

    private void postOutgoingCall(String callId, String fullNumber, boolean isVideo) {
        backgroundHandler.post(() -> updateLocationForAudioCall());

        if (sipProvider != null)
            sipProvider.makeCall(callId, new ByteArray(fullNumber), isVideo, 0, false);
    }

    private void resendPendingMessage(String fullNumber) {
        if (sipProvider != null) {
            CallSessionManager sessionManager = CallSessionManager.getExistingInstance();
            if (sessionManager == null)
                return;

            // Here sessions are looked up by fullNumber. A request is resent only when the session
            // has a non-empty remote tag and callState is not _200_OK.
            CallSession session = sessionManager.getSession(fullNumber);

            if (session != null && session.remoteTag != null && !session.remoteTag.isEmpty()) {
                if (SIPProvider.callState != CallState._200_OK) {
                    sipProvider.resendRequest(fullNumber, session.remoteTag);
                }
            }
        }
    }

    private void holdAndDial(String callId, String fullNumber, boolean isVideo) {
        if (sipProvider == null)
            return;

        CallSessionManager sessMgr = CallSessionManager.getExistingInstance();

        // put every session on hold before dialing the new call
        List<String> sessionList = Collections.list(sessMgr.sessions.keys());
        for (String sessionKey : sessionList) {
            CallSession cs = sessMgr.sessions.get(sessionKey);
            cs.hold = true;
            sendHoldRequest(sessionKey, 1);
            Log.i("CallManager", "sendHoldFlag for " + cs.uriBuffer.toString() + " is " + (cs.hold
                    ? "true" : "false"));
        }

        // The new call is placed only after hold requests have been sent for every existing
        // session.
        sipProvider.makeCall(callId, new ByteArray(fullNumber), isVideo, 0, false);
        broadcastDialerArray("display_status_callid", new String[]{callId, getString(R.string.calling)
        });
    }

    private void toggleHoldAll() {
        if (sipProvider == null)
            return;

        CallSessionManager sessMgr = CallSessionManager.getExistingInstance();

        // toggle the hold state of every session
        List<String> sessionList = Collections.list(sessMgr.sessions.keys());
        for (String sessionKey : sessionList) {
            CallSession cs = sessMgr.sessions.get(sessionKey);

            // Each session is flipped on its own, so a mix of held and active sessions stays mixed
            // with every state inverted.
            if (cs.hold) {
                cs.hold = false;
                sendHoldRequest(sessionKey, 0);
            } else {
                cs.hold = true;
                sendHoldRequest(sessionKey, 1);
            }
            Log.i("CallManager", "sendHoldFlag for " + cs.uriBuffer.toString() + " is " + (cs.hold
                    ? "true" : "false"));
        }
    }

    private void mergeCalls() {
        try {
            if (sipProvider == null)
                return;

            CallSessionManager sessMgr = CallSessionManager.getExistingInstance();

            // Merging needs exactly two sessions. Any other count posts a toast on backgroundHandler and
            // sends nothing.
            if (sessMgr.sessions.size() != 2) {
                backgroundHandler.post(new ToastTask(this, "You can merge exactly 2 calls."));
                return;
            }

            CallSession[] cSArray = new CallSession[2];
            int i = 0;

            List<String> sessionList = Collections.list(sessMgr.sessions.keys());
            for (String sessionKey : sessionList) {
                CallSession cs = sessMgr.sessions.get(sessionKey);
                cSArray[i++] = cs;
            }

            CallSession A, B;

            {
                A = cSArray[0];
                B = cSArray[1];

                if (A == null || B == null)
                    return;

                // A is swapped with B only when A has not ended and started no earlier than B. The
                // MERGE is then addressed through the earlier-started live call and replaces the
                // other. If A has ended, the order from the key listing is kept.
                if (!A.ended) {
                    if (A.startTime >= B.startTime) {
                        CallSession temp = A;
                        A = B;
                        B = temp;
                    }
                }

                ByteArray sb = new ByteArray(2000);
                // The shared static CSeq is bumped once before the request is built, so the CSeq
                // header below carries the new value.
                sipProvider.cseq++;
                sb.append("MERGE sip:").append(A.answerBuffer).append('@');
                SIPProvider.appendServerDomain(sb);
                sb.append(" SIP/2.0\r\n");
                sb.append("Via: SIP/2.0/UDP ").append(SIPProvider.localIp).append(':').append(sipProvider.localPort).append(";branch=");
                ((A.displayNameBuffer)).copy(("andrd-4bK4509").getBytes());
                SIPProvider.appendRandomDigits(A.displayNameBuffer);
                sb.append(A.displayNameBuffer).append("\r\n");
                sb.append("From: ").append(A.localHost).append(" <sip:").append(A.localUser).append(
                        '@').append(SIPProvider.localIp).append(':').append(sipProvider.localPort).append(">;tag=").
                        append(A.contactBuffer).append("\r\n");
                sb.append("To: <sip:").append(A.answerBuffer).append('@');
                SIPProvider.appendServerDomain(sb);
                sb.append(">;tag=").append(A.callIdBuffer).append("\r\n");
                sb.append("Merged-By: ").append("<sip:").append(B.localUser).append('@').append(SIPProvider.localIp).append(':').append(sipProvider.localPort).append
                        (">").append("\r\n");
                sb.append("Call-ID: ").append(A.uriBuffer).append("\r\n");
                sb.append("CSeq: ").append(sipProvider.cseq).append(" MERGE\r\n");
                sb.append("Max-Forwards: 70\r\n");
                sb.append("X-iTelIMEI: ").append(sipProvider.imei).append("\r\n");
                sb.append("Contact: ").append(A.localHost).append(" <sip:").append(A.localUser).
                        append('@').append(SIPProvider.localIp).append(':').append(sipProvider.localPort).append
                                (">\r\n");
                // Merge-To names B's dialog: B.uriBuffer as the Replaces value, B.contactBuffer as
                // from-tag and B.callIdBuffer as to-tag. These must stay consistent with the
                // From/To tags used for A above.
                sb.append("Merge-To: <sip:").append(B.answerBuffer).append('@');
                SIPProvider.appendServerDomain(sb);
                sb.append("?Replaces=").append(B.uriBuffer).append(";from-tag=").append(B
                        .contactBuffer).append(";to-tag=").append(B.callIdBuffer).append(">\r\n");
                sb.append("Content-Length: 0\r\n\r\n");
                // The request goes to the retransmission thread keyed by A's Call-ID rather than
                // straight to the socket, so resending is handled there in the MERGE state.
                sipProvider.retransmissionThread.add(A.uriBuffer.toString(), sb, InCallRetransmissionThread.State.MERGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disconnectSip() {
        if (sipProvider != null) {
            sipProvider.disconnect();
        }
    }

    private void startRegistration() {

        // close2 runs only when both username and password are stored non-empty; the same check is
        // read again from prefs below.
        if (prefs.getString("username", "").length() > 0 && prefs.getString("password", "").length() > 0) {
            DataHelper.getInstance(this).close();
        }

        // unregisterSip runs on the executor, so it may still be pending or running when the
        // presence reset below happens.
        executor.execute(this::unregisterSip);

        if (prefs.getString("username", "").length() > 0 && prefs.getString("password", "").length() > 0) {
            DataHelper.getInstance(this).resetPresenceStates();
            DataHelper.getInstance(this).close();
        }

        System.currentTimeMillis();
    }

    private synchronized void unregisterSip() {
        if (sipProvider != null) {
            sipProvider.setEnabled(false);
            // The static flag is cleared as well as the instance flag, so code that reads
            // SIPProvider.enabled also sees the provider as off.
            SIPProvider.enabled = false;
            // That client was made before the account was stored: the stored account registers on a new one.
            releaseSipProvider();
            SIPProvider.enabled = true;
            // Not through restartSipProvider: its guard would drop a second start_registration within
            // 500 ms (a screen that resumes twice) after this one released the client, leaving none.
            registrationTask.run();
        }
    }

    /** Declines, cancels or hangs up every call in progress. */
    private void rejectCall() {
        CallSessionManager sessions = CallSessionManager.getExistingInstance();
        if (sipProvider != null && sessions != null) {
            for (String callId : Collections.list(sessions.sessions.keys())) {
                executor.execute(() -> sipProvider.endCall(callId));
            }
        }
    }

    private void acceptCall(String callid) {
        try {
            if (sipProvider != null) {
                // Nothing happens unless the session exists and has a remoteTag; that stored
                // message is what sendOkResponse answers.
                if (sipProvider.sessionManager.getSession(callid) != null) {
                    CallSession session = sipProvider.sessionManager.getSession(callid);
                    if (session.remoteTag != null) {
                        session.cseq = 0;
                        sipProvider.sendOkResponse(session.remoteTag);
                        // Both the provider-wide and the per-session state become _200_OK before
                        // onCallAccepted and onCallConnected fire, so listeners already see the
                        // accepted state.
                        SIPProvider.callState = CallState._200_OK;
                        session.currentState = CallState._200_OK;
                        sipProvider.onCallAccepted(callid);
                        updateCallStatus(callid, "");
                        broadcastCallConnected(CallConnectedFrom.ACCEPT, callid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startCall(String callType, String number, String callID) {
        launchCallActivity(callType, number, callID, false);
    }

    private void launchCallActivity(String callType, String number, String callID, boolean usePublicIP) {
        if (SIPProvider.getInstance().isAppRTCVideoEnabled()) {
            pendingIntent = new Intent(this, CallFrameGUIActivityAppRTC.class);
            // True for every callType except exactly "incoming", so any other value counts as the
            // local side calling.
            pendingIntent.putExtra("apprtc.CALLERID", !callType.equals("incoming"));
            CallSession session = CallSessionManager.getInstance(sipProvider).getSession(callID);
            // With no session for this call id, identity is an empty string, so the extra is
            // always present.
            if (session == null) {
                pendingIntent.putExtra("identity", "");
            } else {
                pendingIntent.putExtra("identity", session.bodyBuffer.toString());
            }
        } else {
            pendingIntent = new Intent(this, CallFrameGUIActivity.class);
        }
        pendingIntent.putExtra("is_video_call", false);
        pendingIntent.putExtra("from_dialer", callType);
        pendingIntent.putExtra("number", number);
        pendingIntent.putExtra("callid", callID);
        pendingIntent.putExtra("is_paid_call", usePublicIP);

        // setFlags replaces any earlier flags. NEW_TASK is added after it because an activity
        // started from a Service context must carry FLAG_ACTIVITY_NEW_TASK.
        pendingIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // commit() writes synchronously, so homekeyexit is stored as false before startActivity
        // runs.
        prefs.edit().putBoolean("homekeyexit", false).commit();
        startActivity(pendingIntent);
        // The notification is posted 1000 ms after launch, with the intent of this call.
        Intent intent = pendingIntent;
        handler.postDelayed(() -> notifyAudioCall(callType, number, intent), 1000L);
    }

    private void notifyAudioCall(String callType, String number, Intent intent) {
        if (callType.equals("incoming")) {
            // Audio notifications pass 0 in this slot; notifyVideoCall passes 1.
            showIncomingCallNotification(number, 0, intent);
            return;
        }
        showRunningCallNotification(number, "outgoing", 0, intent);
    }

    /**
     * Same launch steps as launchCallActivity, plus call_type and codec_type; is_paid_call is
     * always false here.
     */
    public final void startVideoCall(String callType, String number, String callID, String videoCodecType) {

        if (SIPProvider.getInstance().isAppRTCVideoEnabled()) {
            pendingIntent = new Intent(this, CallFrameGUIActivityAppRTC.class);
            pendingIntent.putExtra("apprtc.CALLERID", !callType.equals("incoming"));
            CallSession session = CallSessionManager.getInstance(sipProvider).getSession(callID);
            if (session == null) {
                pendingIntent.putExtra("identity", "");
            } else {
                pendingIntent.putExtra("identity", session.bodyBuffer.toString());
            }
        } else {
            pendingIntent = new Intent(this, CallFrameGUIActivity.class);
        }

        pendingIntent.putExtra("is_video_call", true);
        pendingIntent.putExtra("call_type", callType);
        pendingIntent.putExtra("from_dialer", callType);
        pendingIntent.putExtra("number", number);
        pendingIntent.putExtra("callid", callID);
        pendingIntent.putExtra("is_paid_call", false);
        pendingIntent.putExtra("codec_type", videoCodecType);

        pendingIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        prefs.edit().putBoolean("homekeyexit", false).commit();
        startActivity(pendingIntent);
        Intent intent = pendingIntent;
        handler.postDelayed(() -> notifyVideoCall(callType, number, intent), 1000L);
    }

    private void notifyVideoCall(String callType, String number, Intent intent) {
        if (callType.equals("incoming")) {
            showIncomingCallNotification(number, 1, intent);
            return;
        }
        showRunningCallNotification(number, "outgoing", 1, intent);
    }

    private void broadcastCallStarted(String exception) {
        // The numbers are copied to a new array, so formatting them never changes the shared
        // pendingNumbers list.
        String[] numbers = pendingNumbers.toArray(new String[0]);
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = ContactDataHelper.formatNumber(numbers[i]);
        }
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra("conference_started", numbers);
        intent.putExtra("callid", exception);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        CallSession callSession = CallSessionManager.getExistingInstance().getSession(exception);
        if (callSession != null) callSession.ended = true;
    }

    // Keeps the given call and stops the media of every other session.
    public final void hangupOthers(String exception) {
        CallSessionManager csm = CallSessionManager.getExistingInstance();
        // The keys are copied into a list first, so the loop walks a snapshot taken at this point.
        ArrayList<String> keys = Collections.list(csm.sessions.keys());
        for (String key : keys) {
            CallSession session = csm.sessions.get(key);
            if (key.equals(exception)) {
                session.hold = false;
                session.ended = true;
                sendHoldRequest(key, 0);
                continue;
            }
            session.rtp.stopMedia();
            // Every non-kept session is removed once its media is stopped.
            csm.removeSession(key);
        }

        broadcastCallStarted(exception);
    }

    /**
     * Builds a SIP REFER for an existing call, pointing Refer-To at number@domain, and queues it
     * for retransmission. Nothing is built without a session that has a remoteTag.
     */
    private void sendRefer(String callid, String to) {
        if (sipProvider != null) {
            ByteArray tmp = new ByteArray(to);
            if (sipProvider.sessionManager.getSession(callid) != null) {
                CallSession session = sipProvider.sessionManager.getSession(callid);
                if (session.remoteTag != null) {
                    session.active = true;
                    String number = tmp.toString();
                    // Fixed capacities: 2000 bytes for the whole request and 150 for one header
                    // copied from the stored message.
                    ByteArray command = new ByteArray(2000);
                    ByteArray scratch = new ByteArray(150);

                    command.reset();
                    command.append("REFER sip:");
                    command.append(number);
                    command.append('@');
                    SIPProvider.appendServerDomain(command);
                    command.append(" SIP/2.0\r\n");

                    command.append("Via: SIP/2.0/UDP ");
                    command.append(SIPProvider.localIp);
                    command.append(':');
                    command.append(sipProvider.localPort);
                    command.append(";rport;branch=");
                    // active was set true just above, so the branch in displayNameBuffer is always
                    // rebuilt from the fixed prefix plus a new suffix.
                    if (session.active) {
                        session.displayNameBuffer.copy("z9hG4bK4509".getBytes());
                        SIPProvider.appendRandomDigits(session.displayNameBuffer);
                    }
                    command.append(session.displayNameBuffer).append("\r\n");

                    command.append("From: <sip:");
                    command.append(sipProvider.username);
                    command.append("@");
                    SIPProvider.appendServerDomain(command);
                    command.append(">");
                    command.append(";tag=");
                    command.append(sipProvider.fromTag);
                    command.append("\r\n");

                    command.append("To: <sip:");
                    command.append(session.answerBuffer);
                    command.append("@");
                    SIPProvider.appendServerDomain(command);
                    command.append(">;tag=");
                    command.append(session.contactBuffer);
                    scratch.reset();
                    command.append("\r\n");

                    // Call-ID is copied from the stored message, and the "Call-Id" spelling is
                    // tried only when the first lookup finds nothing. scratch is reused, so it is
                    // reset before each lookup.
                    session.remoteTag.getStrUptoSlashR(new ByteArray(
                            "Call-ID:"), scratch, 150);
                    if (scratch.isEmpty()) {
                        session.remoteTag.getStrUptoSlashR(new ByteArray(
                                "Call-Id:"), scratch, 150);
                    }
                    command.append(scratch).append("\r\n");
                    scratch.reset();

                    // REFER specific
                    command.append("Refer-To: <sip:");
                    command.append(number);
                    command.append('@');
                    SIPProvider.appendServerDomain(command);
                    command.append(">").append("\r\n");

                    command.append("Referred-By: <sip:");
                    command.append(sipProvider.username);
                    command.append('@');
                    SIPProvider.appendServerDomain(command);
                    command.append(">").append("\r\n");
                    // endof REFER specific

                    sipProvider.cseq++;
                    command.append("CSeq: ");
                    command.append(sipProvider.cseq);
                    command.append(" REFER\r\n");

                    session.remoteTag.getStrUptoSlashR(
                            new ByteArray("Max-Forwards:"), scratch, 150);
                    // Max-Forwards is copied only when the stored message carries it.
                    if (!scratch.isEmpty()) {
                        command.append(scratch).append("\r\n");
                    }
                    scratch.reset();

                    command.append("X-iTelIMEI: ").append(sipProvider.imei)
                            .append("\r\n");
                    command.append("Contact: ");
                    command.append(sipProvider.displayName);
                    command.append(" <sip:");
                    command.append(sipProvider.username);
                    command.append('@');
                    command.append(SIPProvider.localIp);
                    command.append(':');

                    command.append(sipProvider.localPort);
                    command.append(
                            ">\r\nExpires: 240\r\nUser-Agent: ").append(
                            sipProvider.userAgent).append("\r\nContent-Length: 0");

                    command.append("\r\nAllow: ACK, BYE, CANCEL, INFO, INVITE, NOTIFY, OPTIONS\r\nContent-Type: application/sdp\r\n\r\n");

                    // The option tokens go after the blank line only when byteSaver is positive.
                    // They are appended back to back with no separator, and a single line break
                    // ends them.
                    if (SIPProvider.getInstance().byteSaver > 0) {
                        if (SIPProvider.getInstance().allowIMEISend && !sipProvider.imei.isEmpty())
                            command.append("IMEI=").append(sipProvider.imei);
                        if (SIPProvider.getInstance().useTCPforRTP)
                            command.append("RTP_Prot:1");
                        if (SIPProvider.getInstance().randomOutgoingPacket)
                            command.append("RTP_Rand:1");
                        if (SIPProvider.getInstance().duplicateOutgoingPacket != 0)
                            command.append("RTP_Dup:1");
                        if (SIPProvider.getInstance().useXorRTP != 0)
                            command.append("RTP_XOR:1");
                        if (SIPProvider.getInstance().useOneByteSequence != 0)
                            command.append("RTP_ONE_BYTE_SEQ:1");
                        if (SIPProvider.getInstance().sendDummyBigFrame != 0) {
                            command.append("RTP_DMY_BIG_FRM:").append(SIPProvider.getInstance().sendDummyBigFrame);
                        }
                        if (SIPProvider.getInstance().getRtpHeaderLength() > 0) {
                            command.append("RTP_HDR_LEN:").append(SIPProvider.getInstance().getRtpHeaderLength());
                        }
                        if (SIPProvider.getInstance().enableSocialBypass == 1) {
                            command.append("RTP_SOCIAL:1");
                        }
                        command.append("\r\n");
                    }

                    // Sending and resending are left to the retransmission thread, keyed by
                    // callid.
                    sipProvider.retransmissionThread.add(callid, command, InCallRetransmissionThread.State.REFER);
                }
            }
        }
    }

    public final void onIncomingMessage(String callerID, com.elvalio.itelmobiledialer.newMessaging.Message imMessage) {
        Log.d("Kestrel", "incoming message received");
        ByteArray content = null;

        // Messages with an edit count of -1 are dropped here, before anything is stored.
        if (imMessage.getEditCount() == -1) {
            return;
        }

        // if is broadcast message than decode first
        if (imMessage.getBroadcastID() > 0) {
            try {
                content = new ByteArray(URLDecoder.decode(imMessage.getMsgContent().toString()));
                imMessage.setMsgContent(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // for broadcast file: save into table and set file path
        if (imMessage.getMsgContent().toString().contains("file:{{") && (imMessage.getBroadcastID() > 0)) {
            String msg = imMessage.getMsgContent().toString();
            int index1 = msg.indexOf("file:{{");
            int index2 = msg.indexOf("}", index1);
            String textWithFile = "";
            String fileName = "";

            if ((index1 != -1) && (index2 != -1)) {
                textWithFile = msg.substring(0, index1);
                // The file name runs from just after "file:{{" to the first "}" after it. For
                // example "hi file:{{pic.jpg}}" gives the caption "hi " and the name "pic.jpg".
                fileName = msg.substring((index1 + "file:{{".length()), index2);

                Log.i("Marlow", "fileName = " + fileName);
                Log.i("Marlow", "textWithFile = " + textWithFile);

                if (fileName.length() > 0) {
                    File file = ProfileManager.createFreshFile(DialerService.this, localFileName(fileName));

                    MessageEntry messageEntry = new MessageEntry();
                    if (TextUtils.isEmpty(textWithFile))
                        textWithFile = "";

                    // Rewrites the broadcast into the normal file form, name first and then the
                    // caption after ":::::", so it is stored like any other file message.
                    imMessage.setMsgContent(new ByteArray("sendFILE:{{{" + fileName + ":::::" + textWithFile + "}}}"));
                    imMessage.setFilePath(file.getAbsolutePath());
                    messageEntry.content = imMessage.getMsgContent().toString();
                    if (getCallerId().equals(imMessage.getFromUser())) {
                        messageEntry.number = imMessage.getUser();
                    } else {
                        messageEntry.number = imMessage.getFromUser();

                    }

                    messageEntry.deliveryStatus = 150;
                    messageEntry.time = imMessage.getTimeStamp();
                    messageEntry.type = 1;
                    messageEntry.groupId = imMessage.getGroupId();

                    if (ChatWindowHelper.isChatWindowActive(messageEntry.number, messageEntry.groupId, messageEntry.isEncrypted)) {
                        messageEntry.status = 0;
                    } else {
                        messageEntry.status = 1;

                    }

                    messageEntry.callerId = callerID;
                    messageEntry.broadcastId = imMessage.getBroadcastID();
                    messageEntry.filePath = imMessage.getFilePath();

                    messageEntry.fromTag = imMessage.getFromTag();

                    // Names starting with "im_" get version 0. All others keep the default from
                    // MessageEntry.
                    if (fileName.startsWith("im_")) {
                        messageEntry.version = 0;
                    }

                    // Confide messages go to ConfideDb, messages without a group go to the
                    // one-to-one table, and the rest go to the group table.
                    if (imMessage.getIsConfideChat() == 1) {
                        ConfideDb.ConfideWriter.insert(messageEntry);

                    } else if (imMessage.getGroupId().length() == 0
                            && imMessage.getIsConfideChat() != 1) {
                        DataHelper.getInstance(instance).saveMessage(messageEntry, true);

                    } else
                        DataHelper.getInstance(instance).saveGroupMessage(messageEntry, true);

                    // download the broadcast file
                    new FileDownloadTask(instance).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{fileName, getCallerId(), getPassword(), callerID, imMessage.getFromUser(),
                                    file.getAbsolutePath()});

                    // The content goes in as lastMessage, e2e as unreadCount, the edit count as
                    // broadcastId, and the broadcast id as unreadInSession. backgroundHandler must
                    // be set before any message arrives.
                    CallRequest request = new CallRequest();
                    request.setParams(messageEntry.number, messageEntry.content, messageEntry.groupId, messageEntry.isEncrypted, messageEntry.editCount, false, messageEntry.broadcastId);
                    backgroundHandler.post(request);
                }
            }
            return;
        }

        String message = imMessage.getMsgContent().toString();
        boolean textMessageZipped = message.contains("{{text/plain}},zipped{{true}}");

        String tempFileName = "";
        String caption = "";
        boolean isGroupMessage = (imMessage.getGroupId().length() > 0);
        // An unknown group is created locally and registered with the provider before its first
        // message is saved. An e2e value of 1 also sets up the group keys.
        if (isGroupMessage) {
            DataHelper dh = DataHelper.getInstance(instance);
            if (!dh.hasGroup(imMessage.getGroupId())) {
                imMessage.getCallID();
                dh.createGroup(imMessage.getGroupId(), imMessage.getGroupName(), imMessage.getGroupMembers(), 0,
                        imMessage.getGroupType(), imMessage.getE2E());
                sipProvider.requestGroupInfo(imMessage.getGroupId(), imMessage.getE2E());

                if (imMessage.getE2E() == 1)
                    GroupEncryption.setupGroupKeys(DialerService.this, imMessage.getGroupId());
            }
        }
        MessageEntry messageEntry = new MessageEntry();
        if (isFileMessage(imMessage.getMsgContent()))
        {
            // An edited zipped message gets a caller id made of the original id, a fixed token and
            // the current time. This keeps it distinct from the original entry's id.
            if (textMessageZipped && imMessage.getEditCount() > 0) {
                callerID = callerID + "aYWtSeBeHtToNsIhT" + System.currentTimeMillis();
                messageEntry.callerId = callerID;
                message = imMessage.getMsgContent().toString();
            }

            message = imMessage.getMsgContent().toString();

            // For "sendFILE:{{{name:::::cap}}}" this yields "name:::::cap", and the split then
            // keeps "name".
            tempFileName = imMessage.getMsgContent().toString().replace("sendFILE:{{{", "").replace("}}}", "");

            if (tempFileName.contains(":::::")) {
                caption = tempFileName.split(":::::")[0];
                tempFileName = caption;
            } else {
                caption = tempFileName;
            }

            imMessage.setMsgContent(new ByteArray("sendFILE:{{{" + caption + "}}}"));

            tempFileName = imMessage.getMsgContent().toString().replace("sendFILE:{{{", "").replace("}}}", "");

            if (tempFileName.contains(":::::")) {
                String tempArray[] = tempFileName.split(":::::");
                if (tempArray.length > 1) {
                    tempFileName = tempArray[0];
                }
            }

            // Starts the download at once. The local path is recorded before the file exists.
            File file = prepareFile(callerID, textMessageZipped, isGroupMessage, tempFileName, false);
            imMessage.setFilePath(file.getAbsolutePath());

            // Puts the caption back from the original text. "sendFILE:{{{name:::::cap}}}" ends up
            // as "sendFILE:{{{name" plus ":::::cap}}}". Without ":::::" only the closing "}}}"
            // is added.
            if (!textMessageZipped) {
                int pos = message.indexOf(":::::");
                String newCaption = pos == -1 ? "}}}" : message.substring(pos);
                imMessage.setMsgContent(new ByteArray("sendFILE:{{{" + tempFileName + newCaption));
            }

        } else {

            // A confide file is downloaded through its own path, always unzipped and with mode 1.
            if (!imMessage.getConfideFileName().equals("")) {
                messageEntry.confideFileName = imMessage.getConfideFileName();

                File file = prepareFile(callerID, textMessageZipped, isGroupMessage, messageEntry.confideFileName, true);
                imMessage.setFilePath(file.getAbsolutePath());
            }
        }

        if (!TextUtils.isEmpty(imMessage.getConfideFileName())) {
            messageEntry.confideFileName = imMessage.getConfideFileName();
            // For a confide file, the text sent with it becomes the caption of a synthetic file
            // message.
            messageEntry.content = "sendFILE:{{{" + imMessage.getConfideFileName() + ":::::caption{{"
                    + imMessage.getMsgContent().toString() + "}},remoteCallID{{}}}}}";
        } else
            messageEntry.content = imMessage.getMsgContent().toString();

        messageEntry.futureSendTime = imMessage.getSendInFutureTimeStamp();
        messageEntry.sendOriginalTimestampFlag = imMessage.getSendOriginalTimestampFlag();
        messageEntry.lastUpdateTime = imMessage.getOriginalTimestamp();

        // A message from this account's own caller id is stored as outgoing (type 0) under the
        // recipient. Everything else is incoming (type 1) under the sender.
        if (getCallerId().equals(imMessage.getFromUser())) {
            messageEntry.number = imMessage.getUser();
            messageEntry.type = 0;
        } else {
            messageEntry.number = imMessage.getFromUser();
            messageEntry.type = 1;

        }
        // Status is 150 for file and confide file entries. Text is 100 when sent by this account
        // and 200 otherwise.
        if (isFileMessage(imMessage.getMsgContent())) {

            messageEntry.deliveryStatus = 150;
        } else {

            if (getCallerId().equals(imMessage.getFromUser())) {

                messageEntry.deliveryStatus = 100;
            } else {

                messageEntry.deliveryStatus = 200;
            }

        }

        if (!imMessage.getConfideFileName().isEmpty())
            messageEntry.deliveryStatus = 150;

        messageEntry.groupId = imMessage.getGroupId();
        messageEntry.callerId = callerID;
        messageEntry.broadcastId = imMessage.getBroadcastID();
        messageEntry.editCount = imMessage.getEditCount();

        messageEntry.filePath = imMessage.getFilePath();

        // Only zipped entries keep a copy in zippedContent. Their version is 0, and 1 for all
        // others.
        messageEntry.subject = textMessageZipped ? messageEntry.content : "";
        messageEntry.version = textMessageZipped ? 0 : 1;

        // A "_remoteFile_remoteCallID{{id}}" message is a receipt for a file already stored under
        // that id. It updates that row and returns, so the receipt itself is never saved.
        if (imMessage.getMsgContent().startsWith("_remoteFile_remoteCallID{{")
                && imMessage.getMsgContent().toString().endsWith("}}")) {

            final String remoteCallID = imMessage.getMsgContent().toString()
                    .replace("_remoteFile_remoteCallID{{", "").replace("}}", "");

            // mark the remote file as seen
            if (isGroupMessage) {
                DataHelper dataHelper = DataHelper.getInstance(DialerService.this);
                Log.v("DataHelper", "updateGroupMessageSeenStatus");
                try {
                    ContentValues values = new ContentValues();
                    Cursor cursor = dataHelper.dbHelper.getReadableDatabase()
                            .query("group_messages", null, "callerid=?", new String[]{remoteCallID}, null, null, null);
                    long futureSendTime;
                    if (cursor != null && cursor.moveToFirst()) {
                        futureSendTime = cursor.getLong(cursor.getColumnIndex("futuresendtime"));
                        cursor.close();
                    } else {
                        futureSendTime = 0L;
                        if (cursor != null) cursor.close();
                    }
                    // A scheduled message takes its scheduled time as its date once it is seen,
                    // and the schedule is then cleared.
                    if (futureSendTime > 0L) {
                        values.put("date", Long.valueOf(futureSendTime));
                        values.put("received", Long.valueOf(futureSendTime));
                    }
                    values.put("futuresendtime", Integer.valueOf(0));
                    values.put("deliverystatus", Integer.valueOf(3210));
                    values.put("seentime", Long.valueOf(System.currentTimeMillis()));
                    // In groups, only rows that have a file path are marked.
                    dataHelper.dbHelper.getWritableDatabase().update("group_messages", values,
                            "callerid = ? AND file_path!=''", new String[]{remoteCallID});
                    dataHelper.burnGroupMessageIfNeeded(remoteCallID);
                    dataHelper.context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
            DataHelper dataHelper = DataHelper.getInstance(DialerService.this);
            Log.v("DataHelper", "updateFileSeenStatus: " + remoteCallID);
            try {
                ContentValues values = new ContentValues();
                Cursor cursor = dataHelper.dbHelper.getReadableDatabase()
                        .query("messages", null, "callerid=?", new String[]{remoteCallID}, null, null, null);
                long futureSendTime;
                if (cursor != null && cursor.moveToFirst()) {
                    futureSendTime = cursor.getLong(cursor.getColumnIndex("futuresendtime"));
                    Log.v("currenttime", "setMessageDeliveryStatus: " + futureSendTime);
                    cursor.close();
                } else {
                    futureSendTime = 0L;
                    if (cursor != null) cursor.close();
                }
                if (futureSendTime > 0L) {
                    values.put("date", Long.valueOf(futureSendTime));
                    values.put("received", Long.valueOf(futureSendTime));
                }
                values.put("futuresendtime", Integer.valueOf(0));
                values.put("deliverystatus", Integer.valueOf(3210));
                values.put("seentime", Long.valueOf(System.currentTimeMillis()));
                dataHelper.dbHelper.getWritableDatabase().update("messages", values,
                        "callerid = ?", new String[]{remoteCallID});
                dataHelper.burnMessageIfNeeded(remoteCallID);
                dataHelper.context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        messageEntry.burnTimeInSec = imMessage.getiTelBurnAfterInSecond();
        messageEntry.isEncrypted = imMessage.getE2E();
        messageEntry.isDecrypted = imMessage.getIsDecrypted() ? 1 : 0;
        messageEntry.isConfide = (imMessage.getIsConfideChat() == 1);

        if (messageEntry.type == 1
                && !ChatWindowHelper.isChatWindowActive(messageEntry.number, messageEntry.groupId, messageEntry.isEncrypted)) {
            messageEntry.status = 1;
        } else {
            messageEntry.status = 0;
        }

        messageEntry.ocid = imMessage.getOcid();
        messageEntry.qcid = imMessage.getQcid();

        String contentToUse = "";

        // Quoted text comes from the locally stored original when one exists. Otherwise it falls
        // back to the text carried in the message.
        if (!TextUtils.isEmpty(imMessage.getQcid())) {
            //get Original Content from database
            Cursor c = CompositeDb.MessageQueries.queryMessagesByOcid(imMessage.getQcid());
            String originalMessage = "";

            if (c != null && c.moveToFirst()) {
                originalMessage = c.getString(c.getColumnIndex("content"));
            }
            if (c != null) c.close();

            if (!TextUtils.isEmpty(originalMessage)) {
                contentToUse = NetworkUtil.extractQuoteText(originalMessage);
            } else {
                contentToUse = imMessage.getOrgmessage().toString();
            }

        }

        messageEntry.quoteData = contentToUse;

        messageEntry.quoteFromUser = imMessage.getMsgOriginator(); //original message originator

        messageEntry.time = imMessage.getTimeStamp();

        // The quoted file path comes from the stored original. If there is none, it is parsed from
        // quoted content that is itself a file message.
        if (!TextUtils.isEmpty(messageEntry.qcid)) {
            //get File Path from database
            Cursor c = CompositeDb.MessageQueries.queryMessagesByOcid(messageEntry.qcid);
            if (c != null && c.moveToFirst()) {
                messageEntry.quoteMessageFilePath = c.getString(c.getColumnIndex("file_path"));
            } else {
                if (messageEntry.quoteData.contains("sendFILE:{{{"))
                    messageEntry.quoteMessageFilePath = FilePathUtil.fromFileMessage(messageEntry.quoteData);
            }
            if (c != null) c.close();

        }

        messageEntry.fromTag = imMessage.getFromTag();

        if (!isGroupMessage) {
            DataHelper.getInstance(instance).saveMessage(messageEntry, true);
        } else {
            DataHelper.getInstance(instance).saveGroupMessage(messageEntry, true);
        }

        // The burn check for an outgoing message needs the row saved first, so it must stay after
        // the save above.
        if (messageEntry.type == 0 && messageEntry.burnTimeInSec > 0) {

            if (TextUtils.isEmpty(messageEntry.groupId))
                DataHelper.getDefaultInstance().burnMessageIfNeeded(messageEntry.callerId);
            else
                DataHelper.getDefaultInstance().burnGroupMessageIfNeeded(messageEntry.callerId);
        }

        addSubscriber(messageEntry.number);
        String contact = imMessage.getFromUser();
        String groupID = imMessage.getGroupId();
        String importedMessage = imMessage.getMsgContent().toString();
        String askLocation = "askLocation:{{{";
        int e2E = imMessage.getE2E();
        int isConfideChat = imMessage.getIsConfideChat();

        // A location request is answered only when a recent acceptance exists for that contact or
        // group. Group replies go to the group id.
        if (importedMessage.startsWith(askLocation) && importedMessage.endsWith("}}}")) {
            if (groupID.length() == 0) {
                if (DataHelper.getInstance(DialerService.this).hasRecentLocationAccept(contact))
                    sendLocation(contact, false, e2E, isConfideChat);
            } else {
                if (DataHelper.getInstance(DialerService.this).hasRecentGroupLocationAccept(groupID))
                    sendLocation(groupID, true, e2E, isConfideChat);
            }
        }

        broadcastSplash("show_tab_notification", "");

        // Only incoming, non-zipped messages trigger the deferred post, with burnAfter set to -1.
        // Group messages post only when the group has exactly one member. Confide messages post
        // the contact name in place of the content, with the video flag set.
        if (!textMessageZipped && messageEntry.type != 0) {
            if (imMessage.getIsConfideChat() != 1) {
                if (isGroupMessage
                        && DataHelper.getDefaultInstance().getMemberFlag(imMessage.getGroupId()) == 1) {
                    Log.d("Kestrel", "group message received ");
                    CallRequest request = new CallRequest();
                    request.setParams(imMessage.getFromUser(), messageEntry.content, messageEntry.groupId, messageEntry.isEncrypted, messageEntry.editCount, false, -1);
                    backgroundHandler.post(request);
                    return;
                }
                if (!isGroupMessage) {
                    Log.d("Kestrel", "return value for number" + DataHelper.getDefaultInstance().getGroupCreator(messageEntry.groupId));
                    CallRequest request = new CallRequest();
                    request.setParams(messageEntry.number, messageEntry.content, messageEntry.groupId, messageEntry.isEncrypted, messageEntry.editCount, false, -1);
                    backgroundHandler.post(request);
                    return;
                }
            } else {

                Log.d("Kestrel", "return value for confide" + DataHelper.getDefaultInstance().getGroupCreator(messageEntry.groupId));

                messageEntry.content = ContactDataHelper.getContactName(messageEntry.number);

                CallRequest request = new CallRequest();
                request.setParams(messageEntry.number, messageEntry.content, messageEntry.groupId, messageEntry.isEncrypted, messageEntry.editCount, true, -1);
                backgroundHandler.post(request);

            }
        }
    }

    /**
     * Both the prefix and the "}}}" suffix must match.
     */
    private static boolean isFileMessage(ByteArray message) {
        return message.startsWith("sendFILE:{{{")
                && message.toString().endsWith("}}}");
    }

    private File prepareFile(String callerID, boolean textMessageZipped, boolean isGroupMessage, final String fileName,
                             boolean isConfideMessage) {
        getSharedPreferences("DialerPref", MODE_PRIVATE).getString("username", "");
        getSharedPreferences("DialerPref", MODE_PRIVATE).getString("password", "");

        String localName = localFileName(fileName);
        // A zipped file is written into the received media directory under a lower-cased name. Any
        // other file gets a fresh file from ProfileManager.
        File file = !textMessageZipped ? ProfileManager.createFreshFile(DialerService.this, localName) : new File(
                ProfileManager.getReceivedMediaDirectory(), localName.toLowerCase());

        if (!isConfideMessage) {
            // The last argument is 3 for zipped text and 1 otherwise.
            MessageSender.downloadFile(fileName, file, callerID, isGroupMessage, DialerService.this,
                    DialerService.this, textMessageZipped, textMessageZipped ? 3 : 1);
        } else {
            MessageSender.downloadFile(fileName, file, callerID, isGroupMessage, DialerService.this,
                    DialerService.this, false, 1);
        }

        return file;
    }

    /**
     * Keeps only the last path segment, with backslashes treated as slashes, so a remote name
     * cannot reach outside the target directory. For example "a\b/../c.jpg" gives "c.jpg". A bare
     * "." or ".." gives "".
     */
    private static String localFileName(String fileName) {
        String name = new File(fileName.replace('\\', '/')).getName();
        if (name.equals("..") || name.equals(".")) {
            return "";
        }
        return name;
    }

    /**
     * Nothing is sent without location permission or when no location is returned. The reply looks
     * like "location:{{23.7,90.4}}".
     */
    private void sendLocation(final String contact, final boolean group, final int e2E, final int isConfideChat) {
        PermissionHelper permissionHelper = PermissionHelper.location.with(DialerService.this);
        if (permissionHelper.hasLocationPermission())
        {

            LocationFetcher.Callback listener = new LocationFetcher.Callback() {

                @Override
                public final void onLocationResult(Location mCurrentLocation) {

                    if (mCurrentLocation != null) {
                        LatLng latLng = new LatLng(mCurrentLocation.getLatitude()
                                , mCurrentLocation.getLongitude());
                        double latitude = latLng.latitude;
                        double longitude = latLng.longitude;

                        sipProvider.sendMessage(contact, "location:{{" + latitude + ","
                                + longitude + "}}", group, e2E, isConfideChat);

                    }
                }
            };
            new LocationFetcher().requestLocation(DialerService.this, listener);
        }
    }

    /**
     * Builds a MessageEntry for an outgoing message and saves it to the group or direct table. A
     * message with an edit count of -1, or content that is a "_remoteFile_remoteCallID{{...}}"
     * marker, is not stored.
     */
    public final void handleOutgoingMessage(com.elvalio.itelmobiledialer.newMessaging.Message messageObj) {

        if (messageObj.getEditCount() == -1)
            return;
        if (messageObj.getMsgContent().startsWith("_remoteFile_remoteCallID{{")
                && messageObj.getMsgContent().toString().endsWith("}}"))
            return;
        MessageEntry messageEntry = new MessageEntry();
        fileDebugLogger.log(messageEntry.content);

        // A confide file is wrapped as "sendFILE:{{{name:::::caption{{text}},remoteCallID{{}}}}}"
        // so it takes the same normalization path as other file messages.
        if (!TextUtils.isEmpty(messageObj.getConfideFileName())) {
            messageEntry.content = "sendFILE:{{{" + messageObj.getConfideFileName() + ":::::caption{{"
                    + messageObj.getMsgContent().toString() + "}},remoteCallID{{}}}}}";
        } else {
            messageEntry.content = messageObj.getMsgContent().toString();
        }

        if (messageEntry.content.startsWith("sendFILE:{{{")
                && messageEntry.content.endsWith("}}}")) {
            // Strips the wrapper and the first "}}}". For
            // "sendFILE:{{{a.jpg:::::caption{{hi}},remoteCallID{{}}}}}" this leaves
            // "a.jpg:::::caption{{hi}},remoteCallID{{}}".
            String text = messageEntry.content.replace("sendFILE:{{{", "").replace("}}}", "");
            if (text.contains(",remote")) {
                // Cuts two characters before ",remote" to drop the caption's closing "}}". The
                // example becomes "a.jpg:::::caption{{hi", and then "a.jpg:::::hi" once the
                // caption markers are removed. This assumes at least two characters come before
                // ",remote".
                text = text.substring(0, text.indexOf(",remote") - 2);
            }

            text = text.replace("caption{{", "").replace("}}", "");
            messageEntry.content = "sendFILE:{{{" + text + "}}}";

            fileDebugLogger.log("handleOutGoingMessage " + text);

            // A matching extraMap entry replaces the normalized text and is then removed, so each
            // mapping is used for one message only.
            if (extraMap.containsKey(text)) {
                messageEntry.content = "sendFILE:{{{" + extraMap.get(text) + "}}}";
                extraMap.remove(text);
            }
        }


        messageEntry.number = messageObj.getUser();
        messageEntry.time = messageObj.getTimeStamp();
        messageEntry.type = 0;
        messageEntry.status = 0;
        messageEntry.deliveryStatus = -1;
        messageEntry.callerId = messageObj.getCallID();
        messageEntry.groupId = messageObj.getGroupId();
        messageEntry.filePath = messageObj.getFilePath();
        messageEntry.burnTimeInSec = messageObj.getiTelBurnAfterInSecond();
        messageEntry.confideFileName = messageObj.getConfideFileName();

        if (messageObj.getEditCount() > 0) {
            messageEntry.editCount = messageObj.getEditCount();
        }

        if (messageObj.getSendInFutureTimeStamp() > 0) {
            messageEntry.futureSendTime = messageObj.getSendInFutureTimeStamp();
        }

        messageEntry.isEncrypted = messageObj.getE2E();

        messageEntry.ocid = messageObj.getOcid(); /*OCID of the current OUTGOING message*/
        messageEntry.qcid = messageObj.getQcid(); /*QCID of the current OUTGOING message*/



        // The quoted text comes from the stored message whose ocid matches the qcid. If there is
        // no such row, the original message text carried by the outgoing message is used.
        if (!TextUtils.isEmpty(messageObj.getQcid())) {
            Cursor cursor = CompositeDb.MessageQueries.queryMessagesByOcid(messageObj.getQcid());
            String quotedContent = "";
            if (cursor != null && cursor.moveToFirst()) {
                quotedContent = cursor.getString(cursor.getColumnIndex("content"));
            }
            if (cursor != null) {
                cursor.close();
            }

            if (!TextUtils.isEmpty(quotedContent)) {
                messageEntry.quoteData = NetworkUtil.extractQuoteText(quotedContent);
            } else {
                messageEntry.quoteData = messageObj.getOrgmessage().toString();
            }
        } else {
            messageEntry.quoteData = "";
        }

        if (!TextUtils.isEmpty(messageEntry.qcid)) {
            Cursor messagesByOcid = CompositeDb.MessageQueries.queryMessagesByOcid(messageEntry.qcid);

            messageQuoteLogger.logCursor(messagesByOcid);

            if (messagesByOcid != null && messagesByOcid.moveToFirst()) {
                messageEntry.quoteMessageFilePath = messagesByOcid.getString(messagesByOcid.getColumnIndex("file_path"));

            } else {
                if (messageEntry.quoteData.contains("sendFILE:{{{")) {
                    messageEntry.quoteMessageFilePath = FilePathUtil.fromFileMessage(messageEntry.quoteData);

                    // Only a bare name is downloaded: no directory part, not "." or "..". This
                    // keeps the target inside the download directory. The name is lowercased both
                    // for this check and for the local file.
                    if (isPlainFileName(messageEntry.quoteMessageFilePath.toLowerCase())) {
                        File localFile = new File(ProfileManager.getReceivedMediaDirectory(),
                                messageEntry.quoteMessageFilePath.toLowerCase());

                        AppPrefs.getUsername();
                        AppPrefs.getPassword();

                        boolean isGroupMessage = !TextUtils.isEmpty(messageObj.getGroupId());

                        MessageSender.downloadFile(messageEntry.quoteMessageFilePath, localFile, messageEntry.qcid, isGroupMessage, this, this, false, 1);
                        // Records the local target path as the quoted file path, whatever the
                        // state of the download started above.
                        messageEntry.quoteMessageFilePath = localFile.getAbsolutePath();
                    }
                }
            }
            if (messagesByOcid != null) {
                messagesByOcid.close();
            }
        }

        messageEntry.quoteFromUser = messageObj.getMsgOriginator();

        fileDebugLogger.log("reached just before db entry");

        // Long multipart bodies are read from the file at filePath. When the file yields text, it
        // replaces both content and subject.
        if (messageObj.isMultipartLong() && !TextUtils.isEmpty(messageEntry.filePath)) {
            String multipartContent = ChatService.readMultipartContent(messageEntry.filePath);
            if (!TextUtils.isEmpty(multipartContent)) {
                messageEntry.content = multipartContent;
                messageEntry.subject = multipartContent;
            }

            if (!TextUtils.isEmpty(messageObj.getConfideFileName())) {

                messageEntry.content = "sendFILE:{{{" + messageObj.getConfideFileName() + ":::::caption{{"
                        + messageEntry.content + "}},remoteCallID{{}}}}}";

                // For confide messages the file path switches to the confide file, and the subject
                // is cleared.
                messageEntry.filePath = messageObj.getConfideFilePath();

                messageEntry.subject = "";

                if (messageEntry.content.startsWith("sendFILE:{{{")
                        && messageEntry.content.endsWith("}}}")) {
                    // Same normalization as above, applied to the content rebuilt from the
                    // multipart file.
                    String text = messageEntry.content.replace("sendFILE:{{{", "").replace("}}}", "");
                    if (text.contains(",remote")) {
                        text = text.substring(0, text.indexOf(",remote") - 2);
                    }

                    text = text.replace("caption{{", "").replace("}}", "");
                    messageEntry.content = "sendFILE:{{{" + text + "}}}";

                    fileDebugLogger.log("handleOutGoingMessage " + text);

                    if (extraMap.containsKey(text)) {
                        messageEntry.content = "sendFILE:{{{" + extraMap.get(text) + "}}}";
                        extraMap.remove(text);
                    }
                }

            }
        }
        // Confide when a confide file name is set or the chat flag equals 1.
        messageEntry.isConfide = !messageEntry.confideFileName.equals("")
                || (messageObj.getIsConfideChat() == 1);

        messageEntry.fromTag = messageObj.getFromTag();
        messageEntry.sendOriginalTimestampFlag = messageObj.getSendOriginalTimestampFlag();
        messageEntry.lastUpdateTime = messageObj.getOriginalTimestamp();

        if (messageObj.getGroupId().length() != 0) {
            DataHelper.getInstance(DialerService.instance).saveGroupMessage(messageEntry, true);
        } else {
            DataHelper.getInstance(DialerService.instance).saveMessage(messageEntry, true);
        }

        // Burn handling runs after the save, so the stored row exists when it is checked. The type
        // is always 0 here.
        if (messageEntry.type == 0 && messageEntry.burnTimeInSec > 0) {
            if(TextUtils.isEmpty(messageEntry.groupId)) {
                DataHelper.getDefaultInstance().burnMessageIfNeeded(messageEntry.callerId);
            } else {
                DataHelper.getDefaultInstance().burnGroupMessageIfNeeded(messageEntry.callerId);
            }
        }
    }

    /**
     * File.getName returns only the last path segment. So "a/b.jpg" gives "b.jpg", which differs
     * from the input and is rejected, while "b.jpg" passes. Null, empty, "." and ".." are refused
     * outright.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && new File(name).getName().equals(name);
    }

    private void showAlertDialog(String message) {
        Intent intent = new Intent(this, AlertDialogActivity.class);
        intent.putExtra("message", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public final void sendUpdateInfo(String value) {

        broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_info", value);
    }

    public final void showRegistrationStatus(String status) {

        // Status text 2, or a registration state of 0, counts as unregistered and falls to the
        // else branch. Only status text 3 with a non-zero state is handled as registered.
        if (status.compareTo(getStatusText(2)) != 0 && SipStatus.registrationState != 0) {
            if (status.compareTo(getStatusText(3)) == 0 && SipStatus.registrationState != 0) {

                // A non-zero stored time marks an outage whose missed calls have not been fetched
                // yet.
                if (PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0) != 0) {

                    CallLogFetcher callLogger = new CallLogFetcher();

                    String call_failed_for_missed_call_url = ProfileManager.clientCallHistoryUrl;

                    TimeZone timeZone = TimeZone.getDefault();
                    // This is the default zone's offset for the instant 15 ms after the epoch, not
                    // for the current time.
                    int timeOffset = timeZone.getOffset(15L);
                    System.out.println("Offset value:" + timeOffset);

                    // The pattern writes "%20" literally between date and time, so the formatted
                    // values already carry an encoded space.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
                    Date fromDate = new Date(PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0));

                    long nowInMillis = System.currentTimeMillis();
                    Date nowDate = new Date(nowInMillis);

                    HashMap<String, String> params = new HashMap<>();
                    params.put("service_type", "1");
                    params.put("from_time", dateFormat.format(fromDate));
                    params.put("to_time", dateFormat.format(nowDate));
                    params.put("current_time", String.valueOf(System.currentTimeMillis() + timeZone.getOffset(15L)));
                    params.put("callType", "INCOMING");
                    params.put("callStatus", "FAILED");

                    AppPrefs.getTimeAdjustment();
                    System.currentTimeMillis();

                    ApiClient.getInstance().sendRequest(params, new MissedCallHistoryListener(callLogger, this));

                    new CallHistoryRequest(callLogger, call_failed_for_missed_call_url,
                            new CallHistoryResponseListener(callLogger, this, call_failed_for_missed_call_url), new CallHistoryErrorListener(callLogger));

                    ToastUtil.log("getData url: registered time before :" + PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0));
                    // Resetting to 0 makes the fetch run once per outage. The next unregistration
                    // starts a new window.
                    PreferenceStore.putLong("FROM_TIME_FOR_MISSED_CALL", 0);
                    ToastUtil.log("getData url: registered time after :" + PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0));
                }
                ToastUtil.log("getData url: registered time inside else if :" + PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0));
            }

        } else {
            // Set only when zero, so repeated unregistered statuses keep the start of the first
            // one. The time includes the app's time adjustment.
            if (PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0) == 0) {
                PreferenceStore.putLong("FROM_TIME_FOR_MISSED_CALL", System.currentTimeMillis() + AppPrefs.getTimeAdjustment());
            }
            ToastUtil.log("getData url: unregistered time :" + PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0));

        }

        broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_display_status", status);
    }

    public final void onRegistrationChanged(boolean isRegistered) {

        System.out.println("BalanceStr - 2");
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", isRegistered);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (isRegistered) {
            lastActivityTime = System.currentTimeMillis();
            broadcastOperatorInfo();
            // Registered with the switch: the IM and conference socket connects (or logs in again).
            scheduleBackgroundTask(this);

        } else {
            updateCallTime(System.currentTimeMillis());
        }
    }

    public final void notifyNumberCleared() {
        broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_number", "");
    }

    public final void playRingtone(String callId) {
        AudioHelper audio = audioHelper;
        // The static isRinging flag makes repeat calls a no-op until something clears it, so a
        // second call never restarts the ringtone.
        if (!AudioHelper.isRinging) {
            AudioHelper.isRinging = true;
            NotificationKeys incomingKeys = new NotificationKeys(callId, "0");
            NotificationKeys defaultKeys = new NotificationKeys("", "");
            // Lookup order is the per-call key, then the default key, then the app's default
            // ringtone.
            String ringtone = com.elvalio.itelmobiledialer.notification.PreferenceStore.getString(incomingKeys.ringtoneKey,
                    com.elvalio.itelmobiledialer.notification.PreferenceStore.getString(defaultKeys.ringtoneKey, AudioHelper.getDefaultRingtone()));
            Uri ringtoneUri = Uri.parse(ringtone);
            if (NetworkUtil.isBluetoothConnected()) {
                audio.audioManager.setBluetoothScoOn(true);
                audio.audioManager.startBluetoothSco();
                // With Bluetooth the sound
                // goes over SCO; otherwise it plays on the speaker.
                audio.audioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                audio.audioManager.setMode(AudioManager.MODE_RINGTONE);
                audio.audioManager.setSpeakerphoneOn(true);
            }
            audio.ringtone = RingtoneManager.getRingtone(AppContextHolder.getInstance().context, ringtoneUri);
            // Ringtone.setLooping and setVolume exist only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                audio.ringtone.setLooping(true);
                audio.ringtone.setVolume(1.0F);
            }
            audio.handler.post(audio.ringRunnable);
            int vibrationMode = com.elvalio.itelmobiledialer.notification.PreferenceStore.getInt(incomingKeys.vibrateCallKey,
                    com.elvalio.itelmobiledialer.notification.PreferenceStore.getInt(defaultKeys.vibrateCallKey, 1));
            if (vibrationMode != 0) {
                // Repeat index 0 loops the pattern until the vibration is cancelled. A mode of 0
                // disables vibration, and the default is 1.
                audio.vibrator.vibrate(AudioHelper.getVibrationPattern(vibrationMode), 0);
            }
        }
    }

    public final void setSpeakerMode(boolean isOn) {
        audioHelper.setSpeakerMode(isOn);
    }

    public final void updateBalance(String balanceStr, SIPProvider.BalanceSource balanceSource) {

        // Only balance-server and other sources are stored. Any other source stores "0.00", but
        // the broadcast still carries the received string.
        if (balanceSource.equals(SIPProvider.BalanceSource.BALANCE_SERVER) || balanceSource
                .equals(SIPProvider.BalanceSource.OTHERS)) {
            ToastUtil.log("updateBalance");
            AppPrefs.setBalance(balanceStr);
            System.out.println("BalanceStr DialerService called update blance: " + balanceStr);
        } else {
            AppPrefs.setBalance("0.00");
        }

        broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_balance", balanceStr);
    }

    public final void showNumber(String number) {
        broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_number", number);
    }

    public final void notifyOperatorWebsite() {
        broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_operator_website", "");
    }

    public final void requestOperatorInfo() {
        broadcastSplash("get_operator", "");
    }

    public final void broadcastDialpadExtra(String key, String value) {
        System.out.println("BalanceStr - 1");
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void broadcastDialerExtra(String key, String value) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastDialerArray(String key, String[] values) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra(key, values);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void addSubscriber(String number) {
        Log.w("DialerService", "addSubsriber: " + number);
        // An empty number or the user's own caller id is ignored. Otherwise the number is stored
        // and its E2E nonce is requested.
        if (number.length() <= 0 || number.equals(getCallerId()))
            return;

        DataHelper.getInstance(this).addSubscriber(number);

        E2EKeyRequester.fetchBuddyNonce(this, number);
    }

    final void broadcastDidForwardResult(boolean success) {
        Log.d("DIDTEST", "sendDIDForwardSuccessFailure :" + success);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("DID_FORWARD_SUCCESS_FAILURE", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastProgress(String callerId, String progress) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.progressintent");
        intent.putExtra("CALLER_ID", callerId);
        intent.putExtra("PROGRESS", progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void onSignupSuccess() {
        String pin = prefs.getString("TEMP_PIN", "");
        // commit() writes synchronously, so receivers of the success broadcast can already read
        // the new password.
        prefs.edit().putString("password", pin).commit();
        broadcastSignup("requesttype", "success");
    }

    public final void onSignupFailed(String response) {
        broadcastSignup("signup_failed", response);
    }

    public final void onSmsAck() {
        broadcastSignup("requesttype", "sms_ack");
    }

    private void broadcastSignup(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastSplash(String key, String value) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastOperatorInfo() {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("operator_name", operatorName);
        intent.putExtra("operator_website", currentNumber);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Shows every queued chat-head and notification entry once, then clears the queues so they are
     * not shown again.
     */
    public final void stopDialogues() {
        broadcastDialerExtra("stop_dialogue", "");
        if (pendingChatHeads != null)
        {
            Iterator messageIterator = pendingChatHeads.iterator();
            while (messageIterator.hasNext())
            {
                PendingMessage pendingMessage = (PendingMessage)messageIterator.next();
                showChatHeadNotification(pendingMessage.number, pendingMessage.lastMessage, pendingMessage.groupId, 0, -1);
            }
            pendingChatHeads.clear();
        }
        if (pendingEntries != null)
        {
            Iterator entryIterator = pendingEntries.iterator();
            while (entryIterator.hasNext())
            {
                PendingEntry pendingEntry = (PendingEntry)entryIterator.next();
                notificationHelper = NotificationHelper.getInstance(this);
                notificationHelper.showNotification(pendingEntry.number, pendingEntry.lastMessage, pendingEntry.groupId, 0, false, -1);
            }
            pendingEntries.clear();
        }
    }

    public final void endCall()
    {
      dismissCallNotifications();
      stopForeground(true);
      dismissCallNotifications();
      broadcastDialerExtra("call_finish", "Call End");
      broadcastSplash("show_tab_notification", "");

        try
        {
            HashMap map = new HashMap();
            map.put("cup", 1);
            JSONObject json = new JSONObject(map);
            // Tells other terminals with {"cup":1}. A failure is only logged, so the rest of the
            // teardown still runs.
            sendInterTerminalMessage(json.toString());


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
      // When the service was started for a pending push audio call, it stops itself after the call
      // ends.
      if (GCMMessageReceiver.audioCallPending)
      {
        GCMMessageReceiver.audioCallPending = false;
        stopSelf();
      }
    }

    public  final void updateDisplayDuration(String callId, String duration) {
        broadcastDialerExtra("display_duration", duration);
        // Each value is sent both alone and as a {callId, value} pair, for receivers that need the
        // call it belongs to.
        broadcastDialerArray("display_duration_callid", new String[]{callId, duration});
    }

    public final void updateCallStatus(String callId, String status) {
        callStatuses.put(callId, status);
        broadcastDialerExtra("display_status", status);
        broadcastDialerArray("display_status_callid", new String[]{callId, status});
    }

    public final void broadcastCallConnected(CallConnectedFrom callFrom, String callId) {
        Intent i = new Intent("com.elvalio.dialer.broadcastfromdialer");
        // Any value other than ACCEPT, including null, is reported as "200ok".
        if(callFrom == CallConnectedFrom.ACCEPT) {
            i.putExtra("callConnectedFrom", "accept");
        } else {
            i.putExtra("callConnectedFrom", "200ok");
        }
        i.putExtra("callid", callId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
    public final String getCallerId() {
        return this.prefs.getString("username", "");
    }
    public final String getPassword() {
        return this.prefs.getString("password", "");
    }

    /**
     * Falls back to the username when unset, so the result is empty only when both are unset.
     */
    public final String getPhone() {
        String phone = this.prefs.getString("phone", "");
        if (TextUtils.isEmpty(phone)) {
            phone = getCallerId();
        }
        return phone;
    }
    /**
     * Same fallback to the username as getPhone.
     */
    public final String getDidNumber() {
        String did = this.prefs.getString("DID_NUMBER", "");
        if (TextUtils.isEmpty(did)) {
            did = getCallerId();
        }
        return did;
    }
    /**
     * Same fallback to the username as getPhone.
     */
    public final String getKeyDidNumber() {
        String newDID = this.prefs.getString("KEY_DID_NUMBER", "");
        if(TextUtils.isEmpty(newDID)){
            newDID = getCallerId();
        }
        Log.d("DIDTEST", "getNewDID :" + newDID);
        return newDID;
    }

    public final String getOpCode() {
        return this.prefs.getString("op_code", "");
    }

    /**
     * The result is always "sdp=", followed by the local SDP when AppRTC video is enabled,
     * otherwise nothing.
     */
    public final String getSdp() {
        boolean shareLocation;
        String sdp = "";
        if (this.location == null || !this.prefs.getBoolean("share_location", true))
            shareLocation = false;
        else
            shareLocation = true;
        if (shareLocation) {
            sdp = new StringBuilder().append("sdp=").append(SIPProvider.getInstance().isAppRTCVideoEnabled()?CallFrameGUIActivityAppRTC.getLocalSdp():"").toString();
        }
        else {
            sdp = new StringBuilder().append("sdp=").append(SIPProvider.getInstance().isAppRTCVideoEnabled()?CallFrameGUIActivityAppRTC.getLocalSdp():"").toString();
        }
        return sdp;
    }


    public final void onSetInfo(CallSession callSession) {
        Log.i("setInfo","StartTime: "+System.currentTimeMillis());
        // A remote SDP is forwarded only when the body is non-empty and AppRTC video is enabled.
        // The activity receives it both by broadcast and through setRemoteSdp.
        if (callSession != null && callSession.bodyBuffer != null && callSession.bodyBuffer.length > 0 && SIPProvider.getInstance().isAppRTCVideoEnabled()) {
            Log.e("AppRTCDebug", "Dialer Service "+callSession.bodyBuffer.toString());
            Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
            intent.putExtra("apprtc.SDP", callSession.bodyBuffer.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            CallFrameGUIActivityAppRTC.setRemoteSdp(callSession.bodyBuffer.toString());
        }
        Log.i("setInfo","EndTime: "+System.currentTimeMillis());
    }
    public final boolean hasContactsPermission() {
        int hasPerm = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        return (hasPerm == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Registration is skipped when it is disabled, but the broadcasts still go out and connected
     * is still set. Nothing happens while sipProvider is null.
     */
    public final void onStunProcessed() {
        if (sipProvider != null) {
            if (!RegistrationFlags.isRegistrationDisabled()) {
                sipProvider.register();
            }
            broadcastOperatorInfo();
            broadcastDialerExtra("broadcast_message_stun_processed","");

            connected = true;
        }
    }
    /**
     * Suppressed entirely when the chat is already open or broadcastId is negative. While a SIP
     * call is active, the chat head and the notification are queued in pendingChatHeads and
     * pendingEntries instead of shown, if those lists exist. If a list is null, that item is shown
     * at once.
     */
    public final void showNotification(String number, String lastMessage, String groupId, int unreadCount, int broadcastId, boolean isLoading, int unreadInSession) {
        Log.d("NotifyDebug ", "show notification called from dialer service first method");
        // For a group message the user part is passed as "", so only the group ID decides whether
        // the chat counts as open.
        if(ChatWindowHelper.isChatWindowActive(groupId.equals("")?number:"", groupId, unreadCount )){
            Log.d("NotifyDebug ", "returning as chat is active");
            return;
        }
        if(broadcastId < 0) return;
        Intent intent = new Intent("splash_intent");
        intent.putExtra("show_tab_notification","");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if(prefs.getBoolean("visualization_of_incoming_messages", true)) {
            if(broadcastId >= 0) {
                if (SIPProvider.isCallActive && pendingChatHeads !=null) {

                    PendingMessage pm = new PendingMessage(number, lastMessage, groupId, unreadCount, unreadInSession);
                    pendingChatHeads.add(pm);
                }
                else {
                    // unreadInSession is passed here, so it reaches the chat head as its
                    // "broadcastId" extra.
                    showChatHeadNotification(number, lastMessage, groupId, unreadCount, unreadInSession);
                }
            }
        }
        if(SIPProvider.isCallActive && pendingEntries !=null) {
            PendingEntry pm = new PendingEntry(number, lastMessage, groupId, unreadCount, unreadInSession);
            pendingEntries.add(pm);
        }
        else{
            notificationHelper = NotificationHelper.getInstance(this);
            notificationHelper.showMessageNotification(number, lastMessage, groupId, unreadCount, isLoading, unreadInSession);
        }
    }
    public final void showNotificationSimple(String number, String lastMessage, String groupId, int unreadCount){
        Log.d("NotifyDebug ", "show notification called from dialer service second method");
        if (ChatWindowHelper.isChatWindowActive(number, groupId, unreadCount)
                && (!groupId.equals("") || !groupId.equals(null))) {
            return;
        }

        Intent intent = new Intent("splash_intent");
        intent.putExtra("show_tab_notification","");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (prefs.getBoolean("visualization_of_incoming_messages", true)) {
            if (SIPProvider.isCallActive && pendingChatHeads != null) {

                PendingMessage pm = new PendingMessage(number, lastMessage, groupId, unreadCount, -1);
                pendingChatHeads.add(pm);
            } else {
                // -1 reaches the chat head as its "broadcastId" extra.
                showChatHeadNotification(number, lastMessage, groupId, unreadCount, -1);
            }
        }
        if (SIPProvider.isCallActive && pendingEntries != null) {
            PendingEntry pm = new PendingEntry(number, lastMessage, groupId, unreadCount, -1);
            pendingEntries.add(pm);
        } else {

            notificationHelper = NotificationHelper.getInstance(this);
            notificationHelper.showMessageNotification(number, lastMessage, groupId, unreadCount, false, -1);
        }
    }

    private void showChatHeadNotification(String number, String lastMessage, String groupId, int unreadCount, int broadcastId) {
        String user = groupId.equals("")?number:"";
        if (ChatWindowHelper.isChatWindowActive(user, groupId, unreadCount)) return;
        // Video-conference messages never raise a chat head.
        if(lastMessage.startsWith("{{:VID_CONF:}}")) return;
        if(prefs.getBoolean("visualization_of_incoming_messages", true)
                && !DataHelper.getInstance(instance).isChatHidden(number, unreadCount, groupId, (groupId==null||groupId.isEmpty())?false:true)){

            if(!ChatHeadUtil.canShowChatHead(groupId.equals("")?number:groupId, unreadCount)){
                return;
            }


            Intent service = new Intent(DialerService.this.getApplication(), ChatHeadService.class);
            service.putExtra("number", number);
            service.putExtra("group_id", groupId);
            // The fourth argument travels as the "e2e" extra. onGroupCreated passes the group's
            // e2e flag in this position.
            service.putExtra("e2e",unreadCount);
            service.putExtra("broadcastId",broadcastId);
            // startService can throw when the app may not start services from the background. The
            // failure is only logged and no chat head appears.
            try {

                startService(service);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    public final void getRateDuration(final String number) {
        // Does nothing until SIP registration has succeeded. The request is then built and sent on
        // the executor, not on the caller's thread.
        if (!SIPProvider.isRegistered) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public final void run() {
                // Sends the dialed number to the switch in a SIP INFO request.
                SIPProvider provider = DialerService.this.sipProvider;
                String dialedNumber = number;
                // These are starting capacities: about 100 bytes for the body prefix and about
                // 1400 for the headers, each on top of the number's length.
                ByteArray body = new ByteArray(dialedNumber.length() + 100);
                ByteArray request = new ByteArray(dialedNumber.length() + 1400);
                request.append("INFO sip:");
                request.append(provider.username);
                request.append("@");
                request.append(SIPProvider.getInstance().SWITCH_IP);
                request.append(":");
                request.append(SIPProvider.getInstance().SWITCH_PORT);
                request.append(" SIP/2.0\r\n");
                request.append("Via: SIP/2.0/UDP ");
                request.append(SIPProvider.localIp);
                request.append(":");
                request.append(provider.localPort);
                // The "z9hG4bK" prefix is the RFC 3261 magic cookie that marks a compliant branch
                // ID. The random suffix keeps each branch unique.
                request.append(";rport;branch=z9hG4bKPj");
                SIPProvider.appendRandomDigits(request);
                request.append("\r\n");
                request.append("Max-Forwards: 70\r\n");
                request.append("From: ");
                request.append("<sip:");
                request.append(provider.username);
                request.append("@");
                SIPProvider.appendServerDomain(request);
                request.append(">;tag=");
                request.append("111");
                SIPProvider.appendRandomDigits(request);
                // From and To both name this account, so the INFO goes to the user's own address.
                // Only the Request-URI carries the switch IP and port.
                request.append("\r\nTo: <sip:");
                request.append(provider.username);
                request.append("@");
                SIPProvider.appendServerDomain(request);
                request.append(">\r\nCall-ID: ");
                request.append(provider.callIdPrefix);
                SIPProvider.appendRandomDigits(request);
                request.append("@");
                request.append(SIPProvider.localIp);
                request.append("\r\nCSeq: ");
                // Post-increment, so each INFO uses up one CSeq value from the shared provider
                // counter.
                request.append(provider.cseq++);
                request.append(" INFO\r\n");
                request.append("X-iTelIMEI: ").append(provider.imei).append("\r\n");
                request.append("Content-Type: text/plain\r\n");
                request.append("Content-Length:");
                // The body is filled before Content-Length is written, because the header is taken
                // from body.length. The CRLF appended after the body is not counted in it.
                body.append("iTelSwitchPlus:DialedNumber: ");
                body.append(dialedNumber);
                request.append(body.length);
                request.append("\r\n\r\n");
                request.append(body);
                request.append("\r\n");
                provider.sendMessage(provider.serverAddress, request);
            }
        });
    }

    public final void sendRateDuration(String durationStr){
        broadcastDialpadExtra("rate_duration", durationStr);
    }
    public final String getGcmRegistrationId() {
        SharedPreferences preference = prefs;
        return preference.getString("gcm_registration_id", "");
    }

    public final String getStoredUsername() {
        SharedPreferences preference = prefs;
        return preference.getString("username", "");
    }

    /**
     * Write-once: once "access" is non-empty, later values are ignored. commit() writes
     * synchronously.
     */
    public final void storeAccess(String data) {
        SharedPreferences preference = prefs;
        if (preference.getString("access", "").length() == 0) {
            preference.edit().putString("access", data).commit();
        }
    }

    /**
     * Returns early when the hash matches the stored one. It also returns when a download for this
     * caller ID is already listed in pendingPictureDownloads. The entry is removed on both completion and
     * error, so a later call can retry.
     */
    public final void downloadProfilePic(final String pictureHash) {
        SharedPreferences preferences = prefs;
        String myPictureHash = preferences.getString("mypichash", "");
        if (pictureHash.equals(myPictureHash))
            return;
        if(pendingPictureDownloads.contains(getCallerId()))
            return;
        Log.i("DialerService","in downloaing pro pic");
        pendingPictureDownloads.add(getCallerId());
        ImageDownloader.downloadImage(this, null, new TransferListener() {

            @Override
            public void onComplete() {
                Log.i("DialerService","Profile picture downloaded for "+getCallerId());
                pendingPictureDownloads.remove(getCallerId());
                try{
                    // The hash is stored only after a successful download, so a failed download is
                    // attempted again on the next call.
                    prefs.edit().putString("mypichash", pictureHash).apply();
                    ProfileManager profileManager = new ProfileManager(DialerService.this);
                    profileManager.notifyImageUpdated(getCallerId());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(FileApiError error) {
                Log.i("DialerService","Profile picture download failed for "+getCallerId());
                pendingPictureDownloads.remove(getCallerId());
            }
            @Override
            public void onProgress(int progress) {
            }
        });
    }

    public final void onGroupCreated(String groupAdmin, String conferenceId, String groupId, String groupName, String mobileNumberList, int groupType, String description, String pictureHash, int e2e, long stopSecret) {
        Log.d("creategroup", "onGroupCreated, groupid:" + groupId + ", name:" + groupName+ ", e2e:"+e2e);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("com.elvalio.itelmobiledialer.message.group_created", groupId);
        intent.putExtra("IS_ENCRYPTED", e2e);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // The group name may carry "_:::*:::_" separators. items[0] is the stored display name,
        // and items[1], if present, is used as a fallback picture hash.
        String items[] = groupName.split("_:::\\*:::_");
        DataHelper.getInstance(instance).createGroup(groupId, items[0], mobileNumberList, groupType, description, e2e);
        sipProvider.requestGroupInfo(groupId, e2e);
        // The group key is requested only for e2e == 1, after the group row exists and the
        // subscription has been sent.
        if(e2e == 1) {
            E2EKeyRequester.fetchGroupNonce(this, groupId);
        }

        String myPhone = getCallerId();
        // The admin gets a "created" message listing the members. Every other member gets a
        // "joined" message, a notification and the group picture.
        if (groupAdmin.equals(myPhone)) {

            StringBuilder groupBRName = new StringBuilder();

            Log.e("group-log", "onGroupCreated: "+mobileNumberList);
            String[] arr = mobileNumberList.split(";");
            ArrayList<String> mobileString = new ArrayList<>();

            for (String number: arr) {
                // Entries containing a letter or a space are resolved through NetworkUtil before
                // joining. An empty list splits to a single empty entry.
                if (number.matches(".*[a-z A-Z].*")) {
                    number = NetworkUtil.resolveNumber(number);
                }
                mobileString.add(number);
            }

            Log.e("group-log", "onGroupCreated: "+mobileNumberList);
            groupBRName.append(String.format(getString(R.string.creation_group), NetworkUtil.joinNames(mobileString.toArray(new String[mobileString.size()]))));

            DataHelper.getInstance(instance).createSystemMessage(conferenceId, groupId, groupBRName.toString(), e2e, stopSecret);
        }

        else {
            String currentName = ConfigUtil.getContactName(this, groupAdmin);
            if (currentName == null)
                currentName = groupAdmin;

            String message = String.format(getString(R.string.someone_has_added_you_to_this_group), NameFormatter.format(currentName));

            DataHelper.getInstance(instance).createSystemNotification(conferenceId, groupId, message, e2e, stopSecret);
            showNotification(currentName, String.format(getString(R.string.someone_has_added_you_to_the_group), NameFormatter.format(currentName), groupName), groupId, e2e, 0, false, -1);
            // A non-empty pictureHash argument wins over a hash embedded in the name.
            if(pictureHash != null && pictureHash.length()>0) {
                setGroupPicture(groupId, pictureHash);
            } else if(items.length>1) {
                setGroupPicture(groupId, items[1]);
            }
        }
    }

    public final void setGroupPicture(String groupId, String hash)
    {
        // Path and hash are saved before the download begins. A repeated call with the same hash
        // is therefore skipped, whatever the download's outcome.
        if(hash != null && hash.length()>0 && !hash.equals(DataHelper.getInstance(instance).getGroupImageName(groupId))) {
            File file = ProfileManager.getFilesJpgFile(this, groupId);
            DataHelper.getInstance(instance).updateGroupImagePath(groupId, file.getPath());
            DataHelper.getInstance(instance).updateGroupImageName(groupId,hash);

            MessageSender.downloadFile(hash, file, "group_profile_pic_caller_id", true,
                    this, this, false, 1);
        }
    }

    /**
     * Group membership changes are announced on both the event bus and a local broadcast, so
     * listeners of either kind see the change.
     */
    public final void updateGroupMembers(String groupId) {
        DialerEventBus.notifyDialerEvent(DialerServiceEvent.GroupLeftOrJoined, groupId);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("update_group_members", groupId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void notifyGroupLeftOrJoined(String groupId)
    {
        DialerEventBus.notifyDialerEvent(DialerServiceEvent.GroupLeftOrJoined, groupId);
    }

    public static void notifyGroupLeftOrJoinedAgain(String groupId)
    {
        DialerEventBus.notifyDialerEvent(DialerServiceEvent.GroupLeftOrJoined, groupId);
    }

    /**
     * Queues a no-op on backgroundHandler, which must already be set.
     */
    public final void postEmptyTask() {
        backgroundHandler.post(new EmptyTask(this));
    }

    public final void broadcastVideoAccept(int videoEnabled) {
        broadcastDialerExtra("video_accept", String.valueOf(videoEnabled));
    }
    /**
     * Maps status codes 1–33 to strings. Code 33 appears out of order, and unknown codes give "".
     */
    public final String getStatusText(int value) {
        switch(value) {
            case 1: return getString(R.string.registering);
            case 2: return getString(R.string.unregistered);
            case 3: return getString(R.string.registered);
            case 4: return getString(R.string.connected);
            case 5: return getString(R.string.invalid_code);
            case 6: return getString(R.string.incoming_call);
            case 7: return getString(R.string.invalid_login);
            case 8: return getString(R.string.call_progressing);
            case 33: return getString(R.string.call_on_hold);
            case 9: return getString(R.string.group_has_been_created);
            case 10: return getString(R.string.someone_has_added_you_to_this_group);
            case 11: return getString(R.string.you_have_left_the_group);
            case 12: return getString(R.string.someone_has_added_someone_to_group);
            case 13: return getString(R.string.you_have_changed_group_name);
            case 14: return getString(R.string.someone_has_changed_group_name);
            case 15: return getString(R.string.you_have_added_someone_to_this_group);
            case 16: return getString(R.string.someone_has_removed_you_from_the_group);
            case 17: return getString(R.string.you_left_the_group);
            case 18: return getString(R.string.someone_left_group);
            case 19: return getString(R.string.you_have_removed_someone_from_group);
            case 20: return getString(R.string.someone_has_removed_someone_from_the_group);
            case 21: return getString(R.string.balance_colon);
            case 22: return getString(R.string.opcode);
            case 23: return getString(R.string.someone_has_added_someone_to_group_notification);
            case 24: return getString(R.string.someone_has_removed_you_from_the_group_notification);
            case 25: return getString(R.string.someone_left_group_notification);
            case 26: return getString(R.string.someone_has_removed_someone_from_the_group_notification);
            case 27: return getString(R.string.status_busy);
            case 28: return getString(R.string.status_away);
            case 29: return getString(R.string.online);
            case 30: return getString(R.string.ims_status_offline);
            case 31: return getString(R.string.you_have_changed_group_profile_picture);
            case 32: return getString(R.string.someone_has_changed_group_profile_picture);
            default: return "";
        }
    }



    public final void queryCallForwarding(String number) {
        Intent queryCallForwardingIntent = new Intent("CALL_FORWARDING_QUERY_ACTION");
        queryCallForwardingIntent.putExtra("call_forwarding_number", number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(queryCallForwardingIntent);
    }
    public final void addOrChangeCallForwarding(String number) {
        Intent queryCallForwardingIntent = new Intent("CALL_FORWARDING_ADD_OR_CHANGE_ACTION");
        queryCallForwardingIntent.putExtra("call_forwarding_number", number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(queryCallForwardingIntent);
    }
    public final void disableCallForwarding(String number) {
        Intent queryCallForwardingIntent = new Intent("CALL_FORWARDING_DISABLE_ACTION");
        queryCallForwardingIntent.putExtra("call_forwarding_disable_status", number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(queryCallForwardingIntent);
    }

    public final void requestHistoryAndResend() {
        Intent initiateRequestIntent = new Intent("INITIATE_IM_MAIN_HISTORY_REQUEST_ACTION");
        LocalBroadcastManager.getInstance(this).sendBroadcast(initiateRequestIntent);

        Intent resendIntent = new Intent("FAILED_SMS_RESEND_ACTION");
        LocalBroadcastManager.getInstance(this).sendBroadcast(resendIntent);

        // Presence is published only when WebSocket IM is available, with a 60 second expiry, and
        // is sent in the background.
        int status = PresenceMapper.toPresenceCode(AppPrefs.getPresenceStatus());
        String text = AppPrefs.getPresenceNote();
        if (SIPProvider.getInstance().isWSIMAvailable() ) {
            try {
                Map<String,Object> map=new HashMap<>();
                map.put("type", 1);
                map.put("uid", getCallerId());
                map.put("imei", WebSocketSignallingManager.getImei());
                int expireTime=60;
                map.put("ex", expireTime);

                Map<String,Object> body=new HashMap<>();
                body.put("sts", 1);
                body.put("av", status);
                body.put("nt", text);

                map.put("body", body);
                JSONObject json = new JSONObject(map);

                ThreadHelper.runInBackground(() -> DialerService.sendSignalCopy(json));

            } catch (Exception ex){
                ex.printStackTrace();
            }
        }


        getCallerId();
        fetchRunningGroupCalls();
    }

    /**
     * Clears the stop flag before starting a new login thread. Does nothing while sipProvider is
     * null.
     */
    public final void login() {
        if (sipProvider != null) {
            sipProvider.loginStopped = false;
            new Thread(sipProvider.loginRunnable).start();
        }
    }


    /**
     * Runs on the executor, and does nothing while sipProvider is null.
     */
    public final void sendTypingUpdate(final String fromUser, final String toUser, final boolean isGroup, final int e2eFlag) {
        executor.execute(new Runnable() {@Override public final void run() {
            if (sipProvider != null) {

                SIPProvider sipProvider=DialerService.this.sipProvider;
                // A fresh Call-ID for every update, e.g. toUser "1001" at millis 1234 gives
                // "10011234" followed by the id suffix.
                String callId = toUser + System.currentTimeMillis() + NetworkUtil.getIdSuffix();

                long now=System.currentTimeMillis();
                // typing updates are sent at most once every 900 ms
                if(now-sipProvider.lastTypingUpdateTime<900) {
                    return;
                }
                // The time and CSeq are advanced before the registration check, so an update
                // dropped while unregistered still counts toward the 900 ms window.
                sipProvider.lastTypingUpdateTime=now;
                sipProvider.updateCSeq++;

                ByteArray byteArray = new ByteArray(1500);

                byteArray.append("UPDATE sip:").append(toUser).append("@");
                SIPProvider.appendServerDomain(byteArray);
                byteArray.append(" SIP/2.0\r\n");

                // The branch is a fixed prefix followed by a per-message unique id.
                byteArray.append("Via: SIP/2.0/UDP ").append(SIPProvider.localIp).append(':').append(sipProvider.localPort).append(";rport;branch=").append("z9hGad4bKWMS21584");
                SIPProvider.appendRandomDigits(byteArray);
                byteArray.append("\r\n");

                byteArray.append("From: ").append("<sip:").append(fromUser).append("@");
                SIPProvider.appendServerDomain(byteArray);
                // Like the branch, the From tag is a fixed prefix followed by a unique id.
                byteArray.append(">;tag=111");
                SIPProvider.appendRandomDigits(byteArray);
                byteArray.append("\r\n");

                byteArray.append("To: <sip:").append(toUser).append("@");
                SIPProvider.appendServerDomain(byteArray);
                byteArray.append(">").append("\r\n");

                byteArray.append("Call-ID: ").append(callId).append("\r\n");
                byteArray.append("CSeq: ").append(sipProvider.updateCSeq).append(" UPDATE\r\n");

                byteArray.append("Timestamp: ").append(now).append("\r\n");

                byteArray.append("Contact: ").append("<sip:").append(fromUser).append("@").append(SIPProvider.localIp).append(':').append(sipProvider.localPort).append(">;expires=").append(60).append("\r\n");

                byteArray.append("Max-Forwards: 70\r\n");
                byteArray.append("X-iTelIMEI: ").append(sipProvider.imei).append("\r\n");

                byteArray.append("Event: IM\r\n");
                byteArray.append("X-Status: ").append("typing").append("\r\n");
                // The e2e flag is always sent; X-GroupID is added only when isGroup is true, and
                // reuses toUser as the group id.
                byteArray.append("X-iTelInfo: e2e=").append(e2eFlag).append("\r\n");

                if (isGroup == true) {
                    byteArray.append("X-GroupID: ").append(toUser).append("\r\n");
                }

                // No body, so Content-Length is 0 and the blank line ends the headers.
                byteArray.append("Content-Length: 0\r\n\r\n");

                // When not registered, the message is built but never sent.
                if (SIPProvider.isRegistered) {
                    sipProvider.sendMessage(sipProvider.serverAddress, byteArray);
                }


            }
        }});
    }
    public final void resendCallInfo(final String destination, final String callId, final String callInfo, final int flag) {
        executor.execute(new Runnable() {@Override public final void run() {
            if (sipProvider != null) {
                sipProvider.sendCallInfo(destination, callId, callInfo, flag);
                sipProvider.sendCallInfo(destination, callId, callInfo, flag);
            }
        }});
    }
    public final void broadcastVideoStatus(String number, String callID, int enable) {
        Log.e("DialerService", "changeVideoStatus: number: " + number + " videoEnabled: " + enable);
        Intent sendIntent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        sendIntent.putExtra("video_status_number", number);
        sendIntent.putExtra("callid", callID);
        sendIntent.putExtra("video_status", enable);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
    }
    /**
     * Static and needs no Context; it goes through DialerEventBus instead of a local broadcast.
     */
    public static void broadcastCallRecordInfo(String number, String callID, String info) {
        Log.e("DialerService", "changeVideoStatus: number: " + number + " callInfo: " + info);
        HashMap<String, String> extras = new EventParams.Builder()
                .with("number", number)
                .with("callId", callID)
                .with("callInfo", info).values;
        DialerEventBus.notifyDialerEventData(DialerServiceEvent.CallRecordInfoUpdated, extras);
    }

    public final void sendSignupStatus(String status)
    {

        Intent siup = new Intent("com.elvalio.itelmobiledialer.signupintent");
        siup.putExtra("signup_status", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(siup);

    }


    /**
     * peer is the contact, callId the call id, and isGroup marks a group chat, when peer is also the
     * group id.
     */
    public final void sendSeenReceipt(String peer,String callId,boolean isGroup) {
        if (sipProvider != null) {
            MessageProcessor processor = sipProvider.messageProcessor;
            com.elvalio.itelmobiledialer.newMessaging.Message.MessageType messageType= com.elvalio.itelmobiledialer.newMessaging.Message.MessageType.IM_SEEN_SEND;
            com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus messageStatus= com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus.IM_SEND_SEEN;

            // Pre-increment, so this receipt gets a number one above the last one handed out.
            int sequence = ++processor.sequenceCounter;
            com.elvalio.itelmobiledialer.newMessaging.Message pendingMessage = new com.elvalio.itelmobiledialer.newMessaging.Message();

            pendingMessage.setCallID(callId);
            pendingMessage.setFromUser(processor.sipProvider.username);


            // From tag is the call id's hash in decimal with its first character dropped. 123456
            // gives "23456", and -98765 loses the sign and gives "98765". A single-digit hash
            // gives "".
            pendingMessage.setFromTag((new StringBuilder()).append(pendingMessage.getCallID().hashCode()).toString().substring(1));


            if (messageStatus != null)
                pendingMessage.setMsgStatus(messageStatus);

            if (messageType != null) {
                pendingMessage.setMsgType(messageType);
            }

            pendingMessage.setSequenceNumber(sequence);
            // The send time is corrected by the stored clock adjustment.
            pendingMessage.setTimeStamp(System.currentTimeMillis() + AppPrefs.getTimeAdjustment());
            pendingMessage.setToTag(processor.sipProvider.localTag.toString());
            pendingMessage.setUser(peer);
            if(isGroup) {
                pendingMessage.setGroupId(peer);
            }

            ByteArray byteArray = new ByteArray();
            byteArray.append("z9hG4bK21584");
            SIPProvider.appendRandomDigits(byteArray);
            pendingMessage.setBranch(byteArray.toString());
            // Queue first, then make sure the processor is running, so it finds this message.
            processor.addToQueue(pendingMessage);
            processor.ensureProcessorRunning();


        }
    }
    public final void broadcastTypingMessage(String typingMessage, String groupID, int flag) {
        Intent messageIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        messageIntent.putExtra("typing_mesage", typingMessage);
        messageIntent.putExtra("groupID", groupID);
        messageIntent.putExtra("e2e", flag);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }


    /**
     * Only 486 raises the alert; every other code is ignored.
     */
    public final void showBusyAlert(int statusCode) {
        if (statusCode == 486) {
            Intent intent = new Intent(this, AlertDialogActivity.class);
            String msg = getString(R.string.number_is_busy_now);
            intent.putExtra("message", msg);
            // A Service context can only start an activity in a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Copies the file into the copy directory under a millisecond-based name, and starts
     * compression only if the copy, or the original when copying fails, is readable and non-empty.
     */
    public final void sendFile(final FileSendingType fileSendingType, String from, String to, String filePath, String caption, String messageId,String connectionId ,String name) {

        Log.e("HTTP"," send file for compression");
        {
            Log.e("sending confide ","file from sendFile part");
        }

        {
            Log.e("DS sendFile method ",filePath);
            fileDebugLogger.log("sendFile method called");

            // Extension is the text after the last dot, e.g. "/sdcard/x.tar.gz" gives "gz" and a
            // copy named "<millis>.gz".
            String fileExtension = filePath.split("\\.")[filePath.split("\\.").length - 1];
            String copyPath = System.currentTimeMillis() + "." + fileExtension;
            File copied = new File(ProfileManager.getCopyDirectory(), copyPath);
            try {
                copyFile(new File(filePath), copied);
            } catch (Exception e) {
                // Copy failure falls back to checking the original file.
                copied = new File(filePath);
            }
            Log.e("DialerService", "sendFile: path: " + copied.getAbsolutePath());

            if (copied.exists() && copied.canRead() && copied.length() > 0) {
                FileCompressorTask compressor = new FileCompressorTask(fileSendingType);
                // Argument order matters to FileCompressorTask: from, to, path, caption,
                // message id, connection id, name. The original filePath is passed, not the copy's path.
                compressor.execute(new String[]{from, to, filePath, caption, messageId,connectionId,name});
            } else
                ToastUtil.showToast("Invalid file. Can not send.");
        }
    }
    /**
     * Both streams are closed even when the copy fails midway. A partial dst may remain.
     */
    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public final void updateNumber(String caller_id)
    {
        broadcastDialerExtra("update_number", caller_id);
    }



    /**
     * Encrypted groups carry the picture name inside the group name; others carry it in its own
     * field. Nothing happens when no name is found or it equals the stored one.
     */
    public final void handleGroupPictureChange(com.elvalio.itelmobiledialer.newMessaging.Message message, boolean isEncrypted)
    {
        String picName=null;
        if(isEncrypted) {
            // the group name carries the picture name after this separator
            String groupName=message.getGroupName();
            String[] split=groupName.split("_:::\\*:::_");
            // Without the separator, picName stays null and the change is ignored.
            if(split.length>1) picName=split[1];
        } else {
            picName=message.getGroupProfilePictureName();
        }


        if (picName != null && picName.length() > 0) {
            if(!picName.equals(DataHelper.getInstance(instance).getGroupImageName(message.getGroupId()))){

                // The old file is removed before the download writes to the same per-group path.
                File oldPic = ProfileManager.getFilesJpgFile(this, message.getGroupId());

                if(oldPic!=null&&oldPic.exists()){
                    oldPic.delete();
                }

                // The new name is stored before the download, so a repeat of the same change is
                // skipped even if the download has not finished.
                DataHelper.getInstance(instance).updateGroupImageName(message.getGroupId(), picName);

                File outFile = ProfileManager.getFilesJpgFile(this, message.getGroupId());
                DataHelper.getInstance(instance).updateGroupImagePath(message.getGroupId(), outFile.getPath());

                MessageSender.downloadFile(picName, outFile, "group_profile_pic_caller_id", true, this,this,false,1);

                String usrName=ConfigUtil.getContactName(this, message.getFromUser());
                if(usrName==null)usrName=message.getFromUser();

                // Own changes get a system message with no notification; changes by others get a
                // notification as well.
                if(message.getFromUser().equals(getCallerId())){
                    String result = String.format(getString(R.string.you_have_changed_group_profile_picture), message.getGroupName());
                    // "1" is appended to the call id to keep this system message distinct from the
                    // name-change message, which uses the plain call id.
                    DataHelper.getInstance(instance).createSystemMessage(message.getCallID()+"1", message.getGroupId(), result, DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());
                }
                else {
                    String result = String.format(getString(R.string.someone_has_changed_group_profile_picture), usrName);
                    DataHelper.getInstance(instance).createSystemNotification(message.getCallID()+"1", message.getGroupId(), result, DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());
                    showNotificationSimple(message.getFromUser(),result,message.getGroupId(),DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()));
                }
            }
        }
    }



    /**
     * The url is stored as the image name, which is the value handleGroupPictureChange compares
     * against.
     */
    public final void downloadGroupProfilePic(String groupId, String url){
        DataHelper.getInstance(instance).updateGroupImageName(groupId, url);

        File outFile = ProfileManager.getFilesJpgFile(this, groupId);
        DataHelper.getInstance(instance).updateGroupImagePath(groupId, outFile.getPath());

        MessageSender.downloadFile(url, outFile, "group_profile_pic_caller_id", true,
                (name, successful, flag, secondFlag) -> onGroupPictureDownloaded(name, successful, flag, secondFlag),
                new ProfileManager.ResultListener() {
            @Override
            public final void onResult(String caller_id, String response) {
                Log.d("Robin","Group profile picture ReDownload Progress: " + response);
            }
        },false, 1);
    }

    private static void onGroupPictureDownloaded(String name, Boolean successful, boolean flag, boolean secondFlag) {
        Log.d("Robin","Group profile picture ReDownload is Successful: " + successful);
    }

    /**
     * An unknown group is first created with the placeholder name "Group" and registered, and a
     * nonce is fetched when E2E is 1, so the name lookup below finds a row.
     */
    public final void handleGroupNameChange(com.elvalio.itelmobiledialer.newMessaging.Message message) {
        if(!DataHelper.getInstance(instance).hasGroup(message.getGroupId())){
            DataHelper dataHelper = DataHelper.getInstance(instance);
            message.getCallID();
            dataHelper.createGroup(message.getGroupId(), "Group", "",0,message.getGroupType(),message.getE2E());
            sipProvider.requestGroupInfo(message.getGroupId(),message.getE2E());
            if(message.getE2E()==1) {
                E2EKeyRequester.fetchGroupNonce(this,message.getGroupId());
            }
        }

        final String oldGroupName = DataHelper.getInstance(instance).getGroupName(message.getGroupId());

        String groupName=message.getGroupName();
        // Only the part before the separator is the name, e.g. "Team_:::*:::_p.jpg" gives "Team".
        // A name without the separator is used whole.
        groupName=groupName.split("_:::\\*:::_")[0];

        // Nothing is stored, broadcast or shown when the name is unchanged.
        if(groupName.equals(oldGroupName)==false){
            DataHelper.getInstance(instance).updateGroupName(message.getGroupId(), groupName);
            String groupId=message.getGroupId();
            DialerEventBus.notifyDialerEvent(DialerServiceEvent.GroupInfoUpdate,groupId);

            String usrName=ConfigUtil.getContactName(this, message.getFromUser());
            if(usrName == null)usrName=message.getFromUser();
            if(message.getFromUser().equals(getCallerId())){
                String result = String.format(getString(R.string.you_have_changed_group_name), groupName);
                DataHelper.getInstance(instance).createSystemMessage(message.getCallID(), message.getGroupId(), result, DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()),message.getTimeStamp());
            }
            else {
                String result = getString(R.string.someone_has_changed_group_name);
                result = String.format(result, ContactDataHelper.formatName(usrName), groupName);
                DataHelper.getInstance(instance).createSystemNotification(message.getCallID(), message.getGroupId(), result, DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()),message.getTimeStamp());
                // The notification text adds the old name, which the stored system notification
                // does not include.
                showNotificationSimple(message.getFromUser(), String.format("%s from '%s'", result, oldGroupName),message.getGroupId(),DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()));
            }
        }
    }


    /**
     * Merges the ';'-separated members in the message into the stored member list. A number
     * already stored, or equal to our own caller id, is skipped. Repeats inside the message
     * collapse because each add is checked against the growing list. For example, stored "a;b" and
     * message "b;c;c;me" give added [c] and stored "a;b;c".
     */
    public final void onGroupMembersAdded(com.elvalio.itelmobiledialer.newMessaging.Message message) {
        // An empty member string returns here, before the group is created locally, so such a
        // message leaves no trace.
        if(message.getGroupMembers().length() == 0) {
            return;
        }

        // An unknown group is created from the message's own fields before the stored members are
        // read below.
        if(!DataHelper.getInstance(instance).hasGroup(message.getGroupId())) {
            DataHelper dataHelper = DataHelper.getInstance(instance);
            message.getCallID();
            dataHelper.createGroup(message.getGroupId(), message.getGroupName(), message.getGroupMembers(), 0, message.getGroupType(), message.getE2E());
            sipProvider.requestGroupInfo(message.getGroupId(), message.getE2E());

            // The group nonce is fetched only when the E2E value is exactly 1.
            if(message.getE2E() == 1) {
                E2EKeyRequester.fetchGroupNonce(DialerService.this, message.getGroupId());
            }
        }

        //get existing members
        ArrayList<String> membersList = new ArrayList<String>();
        ArrayList<String> addedMembers = new ArrayList<String>();

        String[] existingMembers = DataHelper.getInstance(instance).getGroupNumbers(message.getGroupId());
        if(existingMembers != null) {
            for(String member : existingMembers) {
                membersList.add(member);
            }
        }

        String[] newMembers = message.getGroupMembers().split(";");
        for(String newMember : newMembers) {
            if(!membersList.contains(newMember) && !newMember.equals(getCallerId())) {
                membersList.add(newMember);
                addedMembers.add(newMember);
            }
        }

        // Nothing is stored, broadcast or shown unless at least one number is new.
        if(addedMembers.size() > 0) {
            String members = NetworkUtil.join(";", membersList.toArray(new String[membersList.size()]));
            Log.d("memebers", members);
            DataHelper.getInstance(instance).updateGroupNumber(message.getGroupId(), members);
            updateGroupMembers(message.getGroupId());

            // Falls back to the raw sender number when there is no display name.
            String displayName = ConfigUtil.getDisplayName(this, message.getFromUser());
            if(displayName == null) {
                displayName = message.getFromUser();
            }

            // Sent after the store update, so receivers that reload the group see the new member
            // list.
            Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer.video.conference");
            intent.putExtra("KEY_GROUP_ID", message.getGroupId());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // Our own additions get a local system message. Additions by others get a system
            // notification and a visible notification.
            if(message.getFromUser().equals(getCallerId())) {
                DataHelper.getInstance(instance).createSystemMessage(message.getCallID(), message.getGroupId(), String.format(getString(R.string.you_have_added_someone_to_this_group), NetworkUtil.join(addedMembers.toArray(new String[addedMembers.size()]))), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());

                // Added members are pushed over the web socket only when WS IM is up and this
                // group is in numberSet.
                if (SIPProvider.getInstance().isWSIMAvailable() && WebSocketSignallingManager.numberSet.contains(message.getGroupId())) {
                    sendGroupMembers(getCallerId(), message.getGroupId(), addedMembers);
                }
            } else {
                String memberstring = NetworkUtil.join(addedMembers.toArray(new String[addedMembers.size()]));
                DataHelper.getInstance(instance).createSystemNotification(message.getCallID(), message.getGroupId(), String.format(getString(R.string.someone_has_added_someone_to_group), ContactDataHelper.formatName(displayName), memberstring), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());
                showNotificationSimple(message.getFromUser(), String.format(getString(R.string.someone_has_added_someone_to_group_notification), ContactDataHelper.formatName(displayName), memberstring, DataHelper.getInstance(instance).getGroupName(message.getGroupId())), message.getGroupId(), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()));

            }
        }
    }

    /**
     * Applies a removal message. The self-removal path leaves the group. Otherwise the removed
     * numbers are dropped from the stored list and the matching notice is written.
     */
    public final void onGroupMembersRemoved(com.elvalio.itelmobiledialer.newMessaging.Message message) {
        ArrayList<String> removedMembers = new ArrayList<String>();

        // Repeated numbers in the message are kept once.
        String newMembers = message.getGroupMembers();
        String[] newMembersArray = newMembers.split(";");
        for(String newMember : newMembersArray) {
            if(!removedMembers.contains(newMember)) {
                removedMembers.add(newMember);
            }
        }

        ArrayList<String> membersList = new ArrayList<String>();

        // Read before the group is created below, so this list never includes members added by
        // that creation.
        String[] existingMembers = DataHelper.getInstance(instance).getGroupNumbers((message.getGroupId()));
        if(existingMembers != null) {
            for(String member : existingMembers) {
                membersList.add(member);
            }
        }

        if(!DataHelper.getInstance(instance).hasGroup(message.getGroupId())) {
            DataHelper dataHelper = DataHelper.getInstance(instance);
            message.getCallID();
            dataHelper.createGroup(message.getGroupId(), message.getGroupName(), message.getGroupMembers(), 0, message.getGroupType(), message.getE2E());
            sipProvider.requestGroupInfo(message.getGroupId(), message.getE2E());

            if(message.getE2E() == 1) {
                E2EKeyRequester.fetchGroupNonce(DialerService.this, message.getGroupId());
            }
        }

        // Taken only when our own number is among those removed and the stored group reports
        // exactly one member.
        if(removedMembers.contains(getCallerId()) && DataHelper.getInstance(instance).getMemberFlag(message.getGroupId()) == 1) {

            //self removed
            String displayName = ConfigUtil.getDisplayName(this, message.getFromUser());
            if(displayName == null) {
                displayName = message.getFromUser();
            }

            String msg = String.format(getString(R.string.someone_has_removed_you_from_the_group), ContactDataHelper.formatName(displayName));

            // When we removed ourselves, the "you left" text replaces the "removed by" text.
            if(message.getFromUser().equals(getCallerId())) {
                msg = getString(R.string.you_left_the_group);
            }

            DataHelper.getInstance(instance).leaveGroup(message.getGroupId());
            DataHelper.getInstance(instance).createSystemMessage(message.getCallID(), message.getGroupId(), msg, DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());
            String groupid = message.getGroupId();
            DialerEventBus.notifyDialerEvent(DialerServiceEvent.GroupLeftOrJoined, groupid);

            // The conference exit and the numberSet removal happen only while WS IM is available
            // and the group is in numberSet.
            if (SIPProvider.getInstance().isWSIMAvailable() && WebSocketSignallingManager.numberSet.contains(message.getGroupId())) {
                sendConferenceExit();
                WebSocketSignallingManager.numberSet.remove(message.getGroupId());
            }

        } else {

            // removeAll is true only if at least one removed number was stored. When nothing
            // matched, no store update or notice follows.
            boolean removed = membersList.removeAll(removedMembers);
            Log.d("removed", "Length: " + removedMembers.size() + "Existing: " + membersList.size());
            if (removed) {
                //update member string
                String displayName = ConfigUtil.getDisplayName(this, message.getFromUser());
                if (displayName == null) {
                    displayName = message.getFromUser();
                }

                String members = NetworkUtil.join(";", membersList.toArray(new String[membersList.size()]));
                DataHelper.getInstance(instance).updateGroupNumber(message.getGroupId(), members);
                updateGroupMembers(message.getGroupId());

                // A single removed number equal to the sender is treated as that member leaving.
                if (removedMembers.size() == 1 && removedMembers.get(0).equals(message.getFromUser())) {
                    //member left notification
                    DataHelper.getInstance(instance).createSystemNotification(message.getCallID(), message.getGroupId(), String.format(getString(R.string.someone_left_group), ContactDataHelper.formatName(displayName)), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());
                    showNotificationSimple(message.getFromUser(), String.format(getString(R.string.someone_left_group_notification), displayName, DataHelper.getInstance(instance).getGroupName(message.getGroupId())), message.getGroupId(), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()));

                } else {

                    if (message.getFromUser().equals(getCallerId())) {
                        //member removed notification by you
                        String memberstring = NetworkUtil.join(removedMembers.toArray(new String[removedMembers.size()]));
                        DataHelper.getInstance(instance).createSystemMessage(message.getCallID(), message.getGroupId(), String.format(getString(R.string.you_have_removed_someone_from_group), memberstring), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());

                    } else {
                        //member removed notification by some one
                        String memberstring = NetworkUtil.join(removedMembers.toArray(new String[removedMembers.size()]));
                        DataHelper.getInstance(instance).createSystemNotification(message.getCallID(), message.getGroupId(), String.format(getString(R.string.someone_has_removed_someone_from_the_group), ContactDataHelper.formatName(displayName), memberstring), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());
                        showNotificationSimple(message.getFromUser(), String.format(getString(R.string.someone_has_removed_someone_from_the_group_notification), ContactDataHelper.formatName(displayName), memberstring, DataHelper.getInstance(instance).getGroupName(message.getGroupId())), message.getGroupId(), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()));

                    }
                }

            }
        }

    }


    /**
     * Builds the ongoing-call notification and puts the service in the foreground with it. It
     * returns without any notification when the user is not logged in. A null activityIntent picks
     * the AppRTC or plain call screen from the SIP provider setting.
     */
    private void showRunningCallNotification(String phoneNumber, String callType, int callMode, Intent activityIntent) {
        notificationHelper = NotificationHelper.getInstance(this);
        Log.d("tarique", "CustomNotification showRunningCallNotification() begin");
        if (!AppPrefs.isLoggedIn()) {
            return;
        }

        String title = ConfigUtil.getDisplayName(notificationHelper.context, phoneNumber);
        Bitmap image = PhotoCache.loadBitmap(phoneNumber);
        image = image == null ? notificationHelper.defaultBitmap : image;

        image = ImageUtil.roundBitmap(image);

        if (title == null) {
            title = NetworkUtil.formatNumber(phoneNumber);
        }

        // The builder below reads title, text and icons from the helper rather than these locals,
        // so this call must come first.
        notificationHelper.updateContent(title, notificationHelper.context.getString(R.string.call_progressing), image);



        Intent acceptIntent;
        Intent rejectIntent;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(notificationHelper.context, "CHANNEL_LP");
        builder.setSound((Uri) null);


        if (activityIntent == null) {
            if (SIPProvider.getInstance().isAppRTCVideoEnabled()) {
                acceptIntent = new Intent(notificationHelper.context, CallFrameGUIActivityAppRTC.class);
                rejectIntent = new Intent(notificationHelper.context, CallFrameGUIActivityAppRTC.class);
                acceptIntent.putExtra("from_dialer", "outgoing");
                rejectIntent.putExtra("from_dialer", "outgoing");
            } else {
                acceptIntent = new Intent(notificationHelper.context, CallFrameGUIActivity.class);
                rejectIntent = new Intent(notificationHelper.context, CallFrameGUIActivity.class);
                acceptIntent.putExtra("from_dialer", "outgoing");
                rejectIntent.putExtra("from_dialer", "outgoing");
            }
        } else {
            // The clones keep the extras and flags set below off the caller's intent.
            acceptIntent = (Intent) activityIntent.clone();
            rejectIntent = (Intent) activityIntent.clone();
            acceptIntent.putExtra("from_dialer", "outgoing");
            rejectIntent.putExtra("from_dialer", "outgoing");
        }

        // setFlags replaces any flags the source intent carried.
        acceptIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        acceptIntent.putExtra("app.intent.running_call", "accept");
        // Accept and dismiss use different request codes. PendingIntent matching ignores extras,
        // so with one shared code FLAG_UPDATE_CURRENT would let the second overwrite the first's
        // action extra.
        PendingIntent intent = PendingIntent.getActivity(notificationHelper.context, 1008, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        rejectIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        rejectIntent.putExtra("app.intent.running_call", "dismiss");
        PendingIntent decline = PendingIntent.getActivity(notificationHelper.context, 1007, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Only an "outgoing" call type gets the "calling" text prefixed to the title. Any other
        // value is shown as a call in progress. A callMode of 0 means audio and anything else
        // means video.
        if (callType.equals("outgoing")) {

            if (callMode == 0) {
                notificationHelper.text = notificationHelper.context.getString(R.string.audio_calling) + " " + notificationHelper.title;
            } else {
                notificationHelper.text = notificationHelper.context.getString(R.string.video_calling) + " " + notificationHelper.title;
            }
        } else {

            if (callMode == 0) {
                notificationHelper.text = notificationHelper.context.getString(R.string.call_progressing);
            } else {
                notificationHelper.text = notificationHelper.context.getString(R.string.ongoing_video_call);
            }

            builder.setUsesChronometer(true);
        }

        if (notificationHelper.largeIcon != null) builder.setLargeIcon(notificationHelper.largeIcon);


        NotificationCompat.Builder notificationBuilder = builder.setSmallIcon(notificationHelper.smallIcon)
                .setContentTitle(notificationHelper.title)
                .setContentText(notificationHelper.text)
                .addAction(R.drawable.ic_call_reject, notificationHelper.context.getString(R.string.button_cancel), decline);

        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentIntent(intent);
        notificationBuilder.setVibrate(new long[]{0});
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

        // Guarded by SDK level before the priority is set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
        }

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.setBigContentTitle(notificationHelper.title);
        bigStyle.bigText(notificationHelper.text);

        builder.setStyle(bigStyle);

        Notification notification = builder.build();
        // Lights are added to the built notification's defaults, so they are kept on top of
        // whatever the builder set.
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        startForeground(NotificationHelper.RUNNING_CALL_ID, notification);

        Log.d("tarique", "CustomNotification showRunningCallNotification() end");
    }


    /**
     * intentData must not be null, because it is cloned directly. Unlike the running-call variant,
     * there is no default call screen.
     */
    private void showIncomingCallNotification(String callnumber, int callmode, Intent intentData) {
        notificationHelper = NotificationHelper.getInstance(this);
        Log.d("tarique", "CustomNotification showIncomingCallNotification() begin");
        if (!AppPrefs.isLoggedIn()) {
            return;
        }

        String title = ConfigUtil.getDisplayName(notificationHelper.context, callnumber);
        Bitmap image = PhotoCache.loadBitmap(callnumber);
        image = image == null ? notificationHelper.defaultBitmap : image;

        String text;

        image = ImageUtil.roundBitmap(image);

        // Mode 0 is audio and 1 is video, and every other value gets the group-call text. The
        // group name is used only for exactly 2, so other values keep the contact title.
        if(callmode== 0){
            text = notificationHelper.context.getString(R.string.incoming_call);
        }else if(callmode == 1){
            text = notificationHelper.context.getString(R.string.incoming_video_call);
        }else {
            text = notificationHelper.context.getString(R.string.incoming_group_call);
        }

        // group calls show the group's name
        if (callmode == 2){
            // A group with no stored name falls through to the formatted call number below.
            title = DataHelper.getDefaultInstance().getGroupName(callnumber);
        }

        if (title == null) {
            title = NetworkUtil.formatNumber(callnumber);
        }

        notificationHelper.updateContent(title, text, image);

        NotificationManager notificationManager = notificationHelper.notificationManager;

        // Restricted devices use a separate incoming-call channel. All others share the
        // running-call channel.
        String NOTIFICATION_CHANNEL_ID = NotificationHelper.isRestricted() ? "incoming_call_notification_channel" : "CHANNEL_LP";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(notificationHelper.context, NOTIFICATION_CHANNEL_ID);
        builder.setSound((Uri) null);

        PendingIntent decline, accept;

        // Three separate clones, so each PendingIntent carries only its own extras. The content
        // intent gets none.
        Intent contentIntent = (Intent) intentData.clone();
        Intent declineIntent = (Intent) intentData.clone();
        Intent acceptIntent = (Intent) intentData.clone();

        PendingIntent contentPendingIntent = PendingIntent.getActivity(notificationHelper.context, 1008, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // addFlags keeps any flags already on intentData, unlike setFlags in the running-call
        // notification.
        declineIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        declineIntent.putExtra("app.intent.incoming_call", "dismiss");
        // Decline and accept have distinct request codes so their "dismiss" and "accept" extras do
        // not replace each other.
        decline = PendingIntent.getActivity(notificationHelper.context, 1005, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        acceptIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        acceptIntent.putExtra("app.intent.incoming_call", "accept");
        accept = PendingIntent.getActivity(notificationHelper.context, 1004, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (notificationHelper.largeIcon != null) builder.setLargeIcon(notificationHelper.largeIcon);

        NotificationCompat.Builder notificationBuilder = builder.setSmallIcon(notificationHelper.smallIcon)
                .setContentTitle(notificationHelper.title)
                .setContentText(notificationHelper.text);
        notificationBuilder.setContentIntent(contentPendingIntent);

        notificationBuilder.addAction(R.drawable.ic_call_accept, notificationHelper.context.getString(R.string.accept_button), accept);
        notificationBuilder.addAction(R.drawable.ic_call_reject, notificationHelper.context.getString(R.string.decline_button), decline);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

        Log.d("tarique", "buildIncomingCallNotification() : " + NOTIFICATION_CHANNEL_ID);
        builder.setChannelId(NOTIFICATION_CHANNEL_ID);

        // A restricted device gets high priority. Any other device gets low priority.
        if (NotificationHelper.isRestricted()) {
            Log.d("tarique", "isCallActivityRestricted(): true");
            builder.setPriority(Notification.PRIORITY_HIGH);
            // A high-priority full-screen intent, which also sets FLAG_HIGH_PRIORITY.
            builder.setFullScreenIntent(contentPendingIntent, true);
        } else {
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
        }

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.setBigContentTitle(notificationHelper.title);
        bigStyle.bigText(notificationHelper.text);

        builder.setStyle(bigStyle);


        Notification notification = builder.build();
        Log.d("tarique", "buildIncomingCallNotification() finish");
        // Posted with notify rather than startForeground, so an incoming call alone does not make
        // this a foreground service.
        notificationManager.notify(NotificationHelper.INCOMING_CALL_ID, notification);
        Log.d("tarique", "CustomNotification showIncomingCallNotification() end");
    }

    /**
     * Cancels both the running and the incoming call notifications through the helper.
     */
    private void dismissCallNotifications() {
        notificationHelper = NotificationHelper.getInstance(this);
        if (notificationHelper != null) {
            notificationHelper.cancelRunning();
            notificationHelper.cancelIncoming();
        }
    }


    /**
     * For a group message (non-empty groupId), the message is marked seen only once, and the
     * group-level seen mark follows only when isFullySeen holds. A null or empty groupId takes the
     * one-to-one path, which marks the message seen on every call.
     */
    public final void updateMessageSeenStatus(String groupId, String callID) {
        seenLogger.log("Dialer service > updateMessageSeenStatus: groupID=" + groupId + ", callID=" + callID);
        // Read before any marking, so that repeat calls on the group path do nothing.
        final boolean isSeenAlready = CompositeDb.MessageQueries.hasUndelivered(callID);
        seenLogger.log("Dialer service > updateMessageSeenStatus: isSeenAlready=" + isSeenAlready);


        if (!TextUtils.isEmpty(groupId)) {
            if (!isSeenAlready) {
                DataHelper.getInstance(DialerService.this).markMessageSeen(callID);
                if (DataHelper.getInstance(DialerService.this).isFullySeen(callID)) {
                    DataHelper.getInstance(DialerService.this).markGroupMessageSeen(callID);
                    seenLogger.log("Dialer service > updateGroupMessageSeenStatus: status=3210");
                }
            }
        } else {
            DataHelper.getInstance(this).markMessageSeen(callID);

            seenLogger.log("Dialer service > updateMessageSeenStatus: status=3210");
        }
    }

    /**
     * Stores or refreshes the delivery time for one call id and number, tells listeners, then
     * marks the message delivered.
     */
    public static void storeDeliveryStatus(String callerId, String number, long messageTime) {
        Log.i("DialerService", "Dialer service > CallID: " + callerId + " number : " + number + " delivery time: " + messageTime);
        ContentValues cv = new ContentValues();
        cv.put("callerid", callerId);
        cv.put("number", number);
        cv.put("delivery_time", messageTime);
        // CONFLICT_IGNORE makes insertWithOnConflict return -1 when a constraint blocks the
        // insert, so an already stored row falls through to the update below and gets the new
        // delivery time.
        long rowId = MessageStatusDatabase.writeDb.insertWithOnConflict("message_status_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        Log.i("status", "CallID: " + callerId + " number : " + number + " delivery time: " + messageTime + " rowAffected: " + rowId);
        if(rowId == -1) {
            ContentValues updateCv = new ContentValues();
            updateCv.put("delivery_time",  messageTime);
            rowId = MessageStatusDatabase.writeDb.updateWithOnConflict("message_status_table", updateCv, "callerid=? and number=?", new String[]{callerId, number},
                    SQLiteDatabase.CONFLICT_REPLACE);
        }

        // After the update branch, rowId holds an affected-row count rather than a row id, so this
        // check also passes when the update matched zero rows.
        if (rowId != -1) {
            XBroadcaster.broadcastChange("SEEN_DELIVERED_STATUS_UPDATED");
            XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_STATUS);
        }

        Log.i("DialerService", "CallID: " + callerId + " number : " + number + " delivery time: " + messageTime + " rowid: " + rowId);

        String gid = null;
        // Only the first row for this call id is read.
        Cursor cMessage = CompositeDb.MessageQueries.queryMessagesByCaller(callerId);
        if(cMessage != null && cMessage.moveToFirst()){
            cMessage.getInt(cMessage.getColumnIndex("is_confide"));
            gid = cMessage.getString(cMessage.getColumnIndex("groupid"));
            cMessage.getInt(cMessage.getColumnIndex("is_encrypted"));
        }
        if (cMessage != null) cMessage.close();
        // A non-empty group id sends the status to the group message table; a missing row leaves
        // gid null and the one-to-one table is updated.
        if(!TextUtils.isEmpty(gid))DataHelper.getInstance(instance).updateGroupMessageDeliveryStatus(callerId, 200);
        else DataHelper.getInstance(instance).updateMessageDeliveryStatus(callerId, 200);
    }

    /**
     * Handles a seen receipt: shows a burn animation or notification for confide messages, stores
     * the seen time, and updates group seen state.
     */
    public void onMessageSeenReceived(final String callId, String number, long messageTime) {
        seenLogger.log("Dialer service > onMessageSeenReceived CallID: " + callId + " number : " + number + " seen time: " + messageTime);

        boolean visualizeBurning = PreferenceStore.getBoolean("visualization_of_burning_messages", true);
        String gid = null;
        int encType = 0;
        boolean isConfide = false;
        Cursor cMessage = CompositeDb.MessageQueries.queryMessagesByCaller(callId);
        if(cMessage != null && cMessage.moveToFirst()){
            isConfide = cMessage.getInt(cMessage.getColumnIndex("is_confide")) == 1;
            gid = cMessage.getString(cMessage.getColumnIndex("groupid"));
            encType = cMessage.getInt(cMessage.getColumnIndex("is_encrypted"));
        }
        if (cMessage != null) cMessage.close();
            // Only confide messages get the smoke animation or the "has seen" notification; every
            // message still has its seen time stored below.
            if(isConfide) {

                 // The animation is shown only when the matching chat is open and burning
                 // visualization is on, which defaults to on; otherwise a notification is raised
                 // only if the message still counts as unread.
                 if (visualizeBurning && ChatWindowHelper.isChatWindowActive(
                        number, gid, encType)) {
                    LocalBroadcaster.send(new Intent("com.elvalio.itelmobiledialer.messageintent")
                            .putExtra("CALLER_ID", callId)
                            .putExtra("SMOKE_ANIMATION_INDICATION", true));
                    // Runs after the smoke animation has played
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            CompositeDb.UnreadCounter.deleteConfidentialMessages(callId);
                        }
                    }, 2800);
                } else if (CompositeDb.UnreadCounter.deleteConfidentialMessages(callId) > 0) {
                    NotificationHelper.getInstance(this)
                            .showNotification(number, ContactDataHelper.getName(number) + " " + DialerService.this.getString(R.string.hasSeenYourMessage), null, encType, false, -1);
                }
            }
        // Runs for confide and non-confide messages alike.
        long rowId = MessageStatusDatabase.MessageStatusWriter.markSeen(callId, number, messageTime);
        Log.i("DialerService", "Dialer service > CallID: " + callId + " number : " + number + " seen time: " + messageTime+"rowid: "+rowId);

        // Group seen state is updated only for group messages, after the seen time has been
        // stored.
        if(!TextUtils.isEmpty(gid)) updateMessageSeenStatus(gid, callId);
    }
    /**
     * isTP selects the group message table instead of the one-to-one table.
     */
    public static void setMessageStatus(String callId, short status, boolean isTP) {

        Log.e("setMessage callId=", callId);
        if(isTP) DataHelper.getInstance(instance).updateGroupMessageDeliveryStatus(callId, status);
        else DataHelper.getInstance(instance).updateMessageDeliveryStatus(callId, status);
        Log.i("kim", "statuschanged " + status);
    }



    public static void setBillingUrl(String url) {
        // An empty value, null, or the literal text "null" falls back to the built-in billing URL
        // resource.
        if (TextUtils.isEmpty(url) || url.equals("null")) url = AppContextHolder.context.getString(R.string.billingUrl);
        billingUrl = url;
        // A "/" is added only when the base lacks one, so a base "x" and a base "x/" both give
        // "x/profilePictureHandler.do" with no doubled slash.
        ProfileManager.profilePictureUrl = billingUrl + (billingUrl.endsWith("/") ? "" : "/") + "profilePictureHandler.do";
        ProfileManager.downloadAttachmentUrl = billingUrl + (billingUrl.endsWith("/") ? "" : "/") + "api/downloadAttachment.jsp";
        ProfileManager.uploadDownloadUrl = billingUrl + (billingUrl.endsWith("/") ? "" : "/") + "UploadDownloadFile.do";
        ProfileManager.signupPinCountryUrl = billingUrl + (billingUrl.endsWith("/") ? "" : "/") + "api/signupPin.jsp?type=country";
        ProfileManager.countryUrl = billingUrl + (billingUrl.endsWith("/") ? "" : "/") + "api/country.jsp";
        ProfileManager.clientCallHistoryUrl = billingUrl + (billingUrl.endsWith("/") ? "" : "/") + "api/v2/clientCallHistory.jsp?";
        ProfileManager.countryForwardingUrl = billingUrl + (billingUrl.endsWith("/") ? "" : "/") + "api/v2/countryComForwardingDID.jsp?";

        // The API is configured with the same resolved base as the URLs above.
        ApiUtil.configureApi(billingUrl);
    }

    // Sends the message twice, a short while apart
    public void sendSipMessage(final String callerId, final String destination, final String callId, final String callInfo) {
        // The sends run on a new thread so the 320 ms pause never blocks the caller; nothing is
        // sent when sipProvider is null when the thread starts.
        new Thread(new Runnable() {
            public void run() {
                if (sipProvider != null) {
                    sipProvider.sendCallInfo(destination, callId, callInfo, 0);
                    try {
                        Thread.sleep(320);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sipProvider.sendCallInfo(destination, callId, callInfo, 0);
                }
            }
        }).start();
    }
    public void sendP2PInfo(String callerId, String p2pInfo) {
        Log.i("DialerService", "changeP2PInfo: number: " + callerId + " info: " + p2pInfo);
        // The candidate is forwarded only while the call screen runs; otherwise it is dropped.
        if (CallFrameGUIActivityAppRTC.isRunning) {
            Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
            intent.putExtra("apprtc.ICE_CANDIDATE",p2pInfo);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public void sendCandidateCallId(String callId, String info) {
        broadcastDialerArray("send_candidate_callid", new String[]{callId, info});
    }

    public void sendInterTerminalMessage(String message) {
        // Does nothing unless the web socket IM channel is available.
        if (!SIPProvider.getInstance().isWSIMAvailable()) return;

        try {
            Map<String, Object> json = new HashMap<>();
            json.put("type", 49);
            json.put("uid", getCallerId());
            json.put("imei", WebSocketSignallingManager.getImei());
            // message must be JSON object text; otherwise the exception is caught and nothing is
            // sent.
            json.put("body", new JSONObject(message));
            JSONObject payload = new JSONObject(json);

            // The socket is checked when the task runs, so a manager that is not yet set makes the
            // send a silent no-op.
            ThreadHelper.execute(() -> sendSignal(payload));
            return;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static void sendSignal(JSONObject payload) {
        if (webSocketManager != null) webSocketManager.send(payload);
    }

    private static void sendSignalCopy(JSONObject payload) {
        if (webSocketManager != null) webSocketManager.send(payload);
    }

    public void fetchRunningGroupCalls() {
        if (!SIPProvider.getInstance().isWSIMAvailable()) return;

        try {
            Map<String, Object> json = new HashMap<>();
            json.put("type", 202);
            json.put("uid",  getCallerId());
            json.put("imei", WebSocketSignallingManager.getImei());
            JSONObject payload = new JSONObject(json);

            ThreadHelper.execute(() -> sendCheckInPayload(payload));
            return;

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    private static void sendCheckInPayload(JSONObject payload) {
        if (webSocketManager != null) webSocketManager.send(payload);
    }

    private static void sendGroupMembers(String number, String gidStr, ArrayList<String> members) {
        if (!SIPProvider.getInstance().isWSIMAvailable()) return;

        try {
            Map<String, Object> json = new HashMap<>();
            json.put("type", 207);
            json.put("uid", number);
            json.put("imei", WebSocketSignallingManager.getImei());
            // gidStr must parse as a long or nothing is sent; an empty member list gives an empty
            // body array.
            json.put("gid", Long.parseLong(gidStr));

            JSONArray arr = new JSONArray();
            for (String member : members) {
                JSONObject memObj = new JSONObject();
                memObj.put("mem", member);
                arr.put(memObj);
            }
            json.put("body", arr);
            JSONObject payload = new JSONObject(json);

            ThreadHelper.execute(() -> sendGroupPayload(payload));
            return;

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    private static void sendGroupPayload(JSONObject payload) {
        if (webSocketManager != null) webSocketManager.send(payload);
    }

    public void startWebSocket() {
        // Both caller id and password are required; they are read again on the worker thread
        // before connecting.
        if (TextUtils.isEmpty(getCallerId()) || TextUtils.isEmpty(getPassword())) return;
        ThreadHelper.execute(() -> { connectSignalling(); });
    }

    // Connects and logs in, or only logs in when the socket is already connected
    // (one caller at a time: registrations that come together would each open a socket of their own)
    private synchronized void connectSignalling() {
        if (NetworkUtil.isConnected(DialerService.this)) {
            if (TextUtils.isEmpty(getCallerId()) || TextUtils.isEmpty(getPassword())) return;

            webSocketManager = WebSocketSignallingManager.getInstance(backgroundHandler, webSocketListener, getCallerId(), getPassword());
            try {
                // Only a NEW or CLOSED socket opens a new connection, with the IMEI stored before
                // connect is called; any other state except CONNECTED does nothing.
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
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (sipProvider == null) return;
                ArrayList<String> groups = new ArrayList<>();
                // The distinct query returns each group id once, so each group is requested once.
                Cursor cGroup = GroupDatabase.readDatabase.query(true, "group_table", new String[]{"groupid"}, null, null, null, null, null, null);
                if (cGroup != null && cGroup.moveToFirst() && cGroup.getCount() > 0) {
                    do {
                        String gidstr = cGroup.getString(cGroup.getColumnIndex("groupid"));
                        groups.add(gidstr);
                    } while (cGroup.moveToNext());
                }
                if (cGroup != null) cGroup.close();
                // Requests are sent only after all ids have been read from the cursor.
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


    public void handleSipError(int errorCode, String sipError) {
        ByteArray sipErrorBA = new ByteArray(sipError);
        ByteArray message = new ByteArray(400);
        // The "text=" value is looked for only when "Reason: " is found after the first character,
        // and is read up to 300 characters.
        int index = sipErrorBA.iTelStrstr("Reason: ");
        if (index > 0) sipErrorBA.getStrValueUptoSlashR("text=", message, 300);
        // Only a 403 with a reason text opens the dialog; other codes are ignored here.
        if (!message.isEmpty() && errorCode == 403) {
            String messageStr = message.toString();
            // Surrounding quotes are removed, so "\"imei not allowed\"" becomes "imei not allowed"
            // before the comparison.
            if (messageStr.startsWith("\"")) messageStr = messageStr.substring(1);
            if (messageStr.length() > 1 && messageStr.endsWith("\"")) messageStr = messageStr.substring(0, messageStr.lastIndexOf("\""));

            Intent intent = new Intent(DialerService.this, AlertDialogActivity.class);
            // This text is matched case-insensitively and replaced with the localized
            // already-logged-in message.
            if (messageStr.equalsIgnoreCase("imei not allowed")) intent.putExtra("message", getString(R.string.already_logged_in_another_device));
            else intent.putExtra("message", messageStr);

            // The dialog is asked to send a logout event as well.
            intent.putExtra("sendLogoutEvent", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
    public void sendConferenceExit() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvalio.dialer.broadcastfromdialer.video.conference").putExtra("exit", ""));
    }


    private static void updateCallTime(long callTime) {
        if (DataHelper.getDefaultInstance() != null)  DataHelper.getDefaultInstance().setLastExitTime(callTime);
    }

    private void sendHoldRequest(String id, int action) {
        JSONObject json = buildHoldRequest(id, action);
        if (json != null) {
            ThreadHelper.execute(() -> sendJson(json));
            // the SIP peer of the call is held or resumed by a re-INVITE
            CallSession session = CallSessionManager.getExistingInstance().getSession(id);
            session.hold = action == 1;
            ThreadHelper.execute(() -> sipProvider.sendReinvite(id, session.answerBuffer));
        }
    }

    /**
     * Returns null when no session exists for the call id, in which case sendHoldRequest sends
     * nothing.
     */
    private JSONObject buildHoldRequest(String callId, int action) {
        CallSession callInfo = CallSessionManager.getExistingInstance().getSession(callId);
        if (callInfo == null) return null;

        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("type", 209);
        jsonMap.put("uid", AppPrefs.getUsername());
        jsonMap.put("to", callInfo.answerBuffer.toString());
        jsonMap.put("ftag", callInfo.contactBuffer.toString());
        jsonMap.put("cid", callId);
        jsonMap.put("imei", NetworkUtil.getDeviceId(this));
        JSONObject json = new JSONObject(jsonMap);

        // A JSONException here is only printed, and the object is still returned with the fields
        // put so far.
        try {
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
        // The work runs on the executor, not on the caller's thread.
        service.executor.execute(() -> service.startWebSocket());
    }

    // Places the call only when a network is available and, if so set, only over Wi-Fi
    static void placeCallIfAllowed(DialerService service, String number, int callType, boolean isVideo) {
        try {
            if (NetworkUtil.isConnected(service)) {
                // The Wi-Fi-only setting defaults to off, so any connected network is allowed
                // unless it is set.
                if (service.prefs.getBoolean("calls_and_data_only_in_wifi_networks", false)) {
                    if (NetworkUtil.isWifiConnected(service)) {
                        service.dialNumber(number, callType, isVideo);
                        return;
                    }
                    service.showAlertDialog(service.getString(R.string.wifi_error_message));
                    return;
                }
                service.dialNumber(number, callType, isVideo);
                return;
            }
            service.showAlertDialog(service.getString(R.string.network_dialog_content));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    // Hands the call to the system dialer when call-through is enabled
    static void dialCallThrough(DialerService service, String number) {
        if (SIPProvider.getInstance().CALLTHROUGH) {
            // The call log entry and both flags are set before the dialer opens.
            service.callLogEntry.number = number;
            service.callLogEntry.time = System.currentTimeMillis();
            service.callLogEntry.callType = 3;
            callThroughActive = true;
            autoAnswer = false;
            Intent intent = new Intent("android.intent.action.DIAL");
            Uri uri = Uri.parse("tel:" + NetworkUtil.formatNumber(number, service.prefs.getString("username", "")));
            service.sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall"));
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The dialer opens 300 ms after the outgoing-call broadcast; backgroundHandler must be set for
            // this to run.
            service.backgroundHandler.postDelayed(new StartActivityTask(service, intent), 300L);
        }
    }

    static void stopForegroundService(DialerService service) {
        // Cleanup runs on the background executor while notifications are removed on the calling
        // thread, on both sides of stopForeground; any exception there is swallowed.
        service.backgroundExecutor.execute(() -> service.releaseSipProvider());
        try {
            service.dismissCallNotifications();
            service.stopForeground(true);
            service.dismissCallNotifications();
        } catch (Exception e) {}
    }

    static void openChatIfIdle(DialerService service, String number) {
        // The chat opens only in the INITIATING or READY call states; in any other state the
        // request is ignored.
        if (SIPProvider.callState == CallState.INITIATING || SIPProvider.callState == CallState.READY) {
            ChatWindowLauncher.openChatWindowFromBubble(service, number, false, false, false);
        }
    }

    static void checkSmsAvailability(DialerService service) {
        // An unregistered dialer only gets the toast. The port check below is skipped.
        if (!SIPProvider.isRegistered) {
            ToastUtil.showToast(AppContextHolder.context.getString(com.countrycom.bubbletone.R.string.dialer_not_registered));
            return;
        }
        SIPProvider sipProvider = service.sipProvider;
        if (sipProvider != null && sipProvider.smsServerAddress != null
                && service.sipProvider.smsServerAddress.getPort() == 0) {
            ToastUtil.showMessage(service.getText(com.countrycom.bubbletone.R.string.sms_missing_prompt).toString());
        }
    }

    static void resetBalance(DialerService service) {
        // The balance is blanked first, and a fresh one is then requested if a provider exists.
        service.updateBalance("", SIPProvider.BalanceSource.OTHERS);
        SIPProvider sipProvider = service.sipProvider;
        if (sipProvider != null) {
            sipProvider.requestBalance();
        }
    }

    static void sendHoldFlag(DialerService service, int holdStatus) {
        // Collections.list copies the keys into a list first, so the loop walks a snapshot of the
        // call ids taken before any hold request goes out.
        for (String callId : Collections.list(CallSessionManager.getExistingInstance().sessions.keys())) {
            service.sendHoldRequest(callId, holdStatus);
            Log.i("CallManager", "sendHoldFlag for " + callId + " is holdStatus: " + (holdStatus == 1));
        }
    }

    static void loadContactsAsync(DialerService service) {
        service.new SubscribeTask().executeOnExecutor(service.executor);
    }

    static void runSyncTask(DialerService service) {
        service.executor.execute(service::requestHistoryAndResend);
    }

    static void runLookupTask(DialerService service, String text) {
        service.executor.execute(service.new SearchContactRunnable(text));
    }

    static void runRefreshTask(DialerService service) {
        service.refreshGroups();
    }

    static void sendMessageAsync(DialerService service, String number, String message) {
        String formattedNumber = NetworkUtil.formatNumber(number, service.getCallerId());
        Log.i("DialerPref", formattedNumber);
        service.messageExecutor.execute(() -> service.sipProvider.sendMessage(formattedNumber, message, false, 0, 0));
    }

    static void sendInviteAsync(DialerService service, String number, boolean isVideo) {
        String formattedNumber = NetworkUtil.formatNumber(number, service.getCallerId());
        // The id is the prefix, then the login number, then System.nanoTime(). The nanoTime suffix
        // keeps repeated invites from the same login distinct.
        String requestId = NetworkUtil.getCallIdPrefix() + service.getCallerId() + System.nanoTime();
        service.messageExecutor.execute(() -> service.sendCall(requestId, formattedNumber, isVideo, 0, false));
    }

    static void syncGroupsAsync(DialerService service) {
        service.messageExecutor.execute(service::refreshGroups);
    }

    static void syncMessagesAsync(DialerService service) {
        service.messageExecutor.execute(service::requestHistoryAndResend);
    }

    static void sendDeliveryReportAsync(DialerService service, String first, String second) {
        // The arguments reach sendDeliveryReport in reverse order (second, first).
        // sendSeenReportAsync does the same.
        service.messageExecutor.execute(() -> storeDeliveryStatus(second, first, System.currentTimeMillis()));
    }

    static void sendSeenReportAsync(DialerService service, String first, String second) {
        service.messageExecutor.execute(() -> service.sendSeenReceipt(second, first, false));
    }

    static void startOutgoingCall(DialerService service, String number, String roomId, boolean isVideo) {
        String formattedNumber = NetworkUtil.formatNumber(number, service.getCallerId());
        // Any numbers still pending from an earlier attempt are dropped before a new outgoing
        // call.
        pendingNumbers.clear();
        Log.i("DialerPref", formattedNumber);
        // The invite is only queued here. The call log below is written on the calling thread, so
        // it can be saved before the invite is actually sent.
        service.messageExecutor.execute(() -> service.sendCall(roomId, formattedNumber, isVideo, 0, false));
        service.launchCallActivity("outgoing", formattedNumber, roomId, isVideo);
    }

    static void startOutgoingCallWithCode(DialerService service, String number, String roomId) {
        String formattedNumber = NetworkUtil.formatNumber(number, service.getCallerId());
        pendingNumbers.clear();
        Log.i("DialerPref", formattedNumber);
        service.messageExecutor.execute(() -> service.postCallRequest(roomId, formattedNumber, false));
        // Unlike startOutgoingCall, this log entry carries the fixed code "264" and no video flag.
        service.startVideoCall("outgoing", formattedNumber, roomId, "264");
    }

    static void sendHangupAsync(DialerService service, String roomId) {
        service.messageExecutor.execute(() -> service.sipProvider.endCall(roomId));
    }

    static void openConferenceCall(DialerService service, String dataType, String roomId, String data,
            boolean isOutgoing, int videoStatus) {
        // Nothing happens, not even ringing, unless WebSocket IM is available.
        if (SIPProvider.getInstance().isWSIMAvailable()) {
            Intent intent = new Intent(service, AVConferenceCallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("org.appspot.apprtc.WEBSOCKET_DATA", data);
            intent.putExtra("org.appspot.apprtc.WEBSOCKET_DATA_TYPE", dataType);
            intent.putExtra("roomid", roomId);
            intent.putExtra("isoutgoingcall", isOutgoing);
            intent.putExtra("login_number", service.getCallerId());
            intent.putExtra("video_status", videoStatus);
            service.startActivity(intent);
            // incoming calls also ring and show a notification
            if (!isOutgoing) {
                service.playRingtone(roomId);
                service.showIncomingCallNotification(roomId, 2, intent);
            }
        }
    }

    static void leaveConferenceAsync(DialerService service, String roomId) {
        service.messageExecutor.execute(service::sendConferenceExit);
    }

    static void onMessageStatus(DialerService service, String messageId, int result) {
        // A result of 1 marks the message 200 and raises the tab notification. Any other value
        // marks it 404 with no notification.
        if (result == 1) {
            DataHelper.getInstance(instance).updateMessageDeliveryStatus(messageId, 200);
            service.broadcastSplash("show_tab_notification", "");
            return;
        }
        DataHelper.getInstance(instance).updateMessageDeliveryStatus(messageId, 404);
    }

    static void sendWsVideoMessage(String message) {
        Log.w("DialerService", "WSSignallingManager sendWSVideoMessage wsCallManager:" + webSocketManager);
        // With no WebSocket manager the message is dropped silently. Malformed JSON is logged and
        // also dropped.
        if (webSocketManager != null) {
            try {
                webSocketManager.send(new JSONObject(message));
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w("DialerService", "WSSignallingManager Exception: ", e);
                return;
            }
        }
    }

    static void stopVideoHandler(DialerService service) {
        SIPProvider sipProvider = service.sipProvider;
        if (sipProvider != null && sipProvider.videoHandler != null) {
            sipProvider.videoHandler.stop();
        }
    }

    static void makeCall(DialerService service, String[] numbers, boolean isVideo, int callType, int flag) {
        // Only the first number is checked for null or empty. numbers must still have at least two
        // entries because numbers[1] is read.
        if (numbers[0] != null && numbers[0].length() != 0) {
            service.sipProvider.makeCall(numbers[0], new ByteArray(numbers[1]), isVideo, callType, flag != 0);
        }
    }

    static void broadcastMessage(DialerService service, String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    static void forwardWsMessage(DialerService service, String message) {
        // the call screen is not up yet, so keep the message for it
        if (CallFrameGUIActivityAppRTC.isRunning) {
            Intent intent = new Intent("INTENT_FROM_WS_VIDEO");
            intent.putExtra("apprtc.WS_MESSAGE", message);
            LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
            return;
        }
        // Messages queued here are kept until the call screen is running.
        CallFrameGUIActivityAppRTC.pendingWsMessages.add(message);
    }
}
