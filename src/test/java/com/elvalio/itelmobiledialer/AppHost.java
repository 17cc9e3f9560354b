package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.api.fileApi.FileApi;
import com.elvalio.itelmobiledialer.braodcast.LocalBroadcaster;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.DialerDatabaseHelper;
import com.elvalio.itelmobiledialer.newMessaging.MessageProcessor;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.websocket.WebSocketSignallingManager;
import com.elvalio.itelmobiledialer.wrappres.IntentUtil;
import com.elvalio.itelmobiledialer.xdatabase.DialerDatabase;
import com.elvalio.revechatsdk.Utility.SdkConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import standin.ConferenceServer;
import standin.DriveServer;
import standin.GoogleSignInStandIn;
import standin.HttpApiServer;
import standin.LiveChatServer;
import standin.OperatorServer;
import standin.SwitchServer;

/**
 * The Android host's part, for the tests and the start (Robolectric starts no service and follows
 * no started activity by itself). It starts the stand-in servers and points every server setting
 * at them, launches the manifest's launcher activity, then creates each service and activity the
 * app starts and delivers its intent, hands results back, answers permission requests as the user
 * would (allowPermissions), hosts the tab screens of a TabActivity and lets an outside screen
 * (settings, sign-in) answer "cancelled". out, when set, gets every screen that opens.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final HttpApiServer http = new HttpApiServer(0);
    public final SwitchServer switchServer = new SwitchServer(0);
    public final OperatorServer operator = new OperatorServer();
    public final DriveServer drive = new DriveServer(0);
    public final LiveChatServer liveChat = new LiveChatServer();
    public final ConferenceServer conference = new ConferenceServer();
    public boolean allowPermissions = true;
    /** The outside screens (camera, file picker) by action: each gives the result data, null for cancelled. */
    public final Map<String, Function<Intent, Intent>> outside = new HashMap<>();
    /** The app ended its process (ExitActivity), which the host does not do to itself. */
    public boolean exited;
    public PrintStream out;

    /** A screen the app opened: its controller, who asked for its result, and its tab screens. */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Activity caller;
        Intent intent;
        boolean resumed;
        final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
        String tab;
    }

    private final List<Screen> screens = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId, toasts;
    private String shown = "";

    public AppHost() throws Exception {
        newProcess();
        // A new device, where nobody signed in to Google (the account store outlives a test).
        GoogleSignInStandIn.signOut(app);
        // The phone's default ringtone, which an incoming conference rings.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        pointAtStandIns();
        DialerService.setBillingUrl(http.baseUrl());
        SdkConfig.socketUrl = liveChat.socketUrl();
        SdkConfig.uploadUrl = liveChat.uploadUrl();
        SdkConfig.thumbsUrl = SdkConfig.downloadUrl = SdkConfig.filesUrl = liveChat.filesUrl();
        SdkConfig.stunServer = "stun:127.0.0.1:3478";
        SdkConfig.turnServer = "turn:127.0.0.1:3478";
    }

    /** The server settings, which point at the stand-ins. */
    private void pointAtStandIns() {
        app.getSharedPreferences("DialerPref", 0).edit()
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(switchServer.port()))
                .putString("im_server", conference.url())
                .putString("operator_server", operator.baseUrl()).putString("geoip_url", http.baseUrl() + "/json/")
                .putString("drive_root_url", drive.rootUrl()).putString("GIF_SEARCH_URL", http.baseUrl() + "/gif").commit();
    }

    /** Every permission the manifest asks for, as a user who allowed them all before. */
    public AppHost grantAll() throws Exception {
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        return this;
    }

    /** Opens the app from the launcher, as the home screen does. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launcher, null, -1);
        run(100);
        return top();
    }

    /** Lets the app run for that long (its looper and its threads), doing the host's part. */
    public void run(long millis) {
        for (long end = System.currentTimeMillis() + millis; ; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            host();
            if (System.currentTimeMillis() >= end) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
        for (long end = System.currentTimeMillis() + timeoutMillis; !condition.getAsBoolean(); run(50))
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " after " + timeoutMillis + " ms; on screen:\n" + screen());
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> screen, long timeoutMillis) {
        waitUntil(screen.getSimpleName(), () -> screen.isInstance(top()), timeoutMillis);
        return (T) top();
    }

    /** The screen on top; for a TabActivity, the screen of its current tab. */
    public Activity top() {
        Screen s = topScreen();
        if (s == null) return null;
        ActivityController<? extends Activity> tab = s.tabs.get(s.tab);
        return tab != null ? tab.get() : s.controller.get();
    }

    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** A view of the dialog on top or of the top screen, by id name or by its text. */
    public View view(String name) {
        Dialog dialog = dialog();
        View found = dialog != null ? find(dialog.getWindow().getDecorView(), name) : null;
        if (found == null && top() != null) found = find(top().getWindow().getDecorView(), name);
        if (found == null) throw new AssertionError("no view " + name + "; on screen:\n" + screen());
        return found;
    }

    public void type(String name, String text) {
        ((EditText) view(name)).setText(text);
        run(50);
    }

    /** Taps the view, or the nearest ancestor that takes taps (a label inside a button). */
    public void tap(String name) {
        View view = view(name);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        run(100);
    }

    /** Picks a tab of the main screen by its label (which may go on with a count). */
    public void tab(String label) {
        TabHost host = ((TabActivity) topScreen().controller.get()).getTabHost();
        List<TabHost.TabSpec> specs = ReflectionHelpers.getField(Shadow.extract(host), "tabSpecs");
        for (int i = 0; i < specs.size(); i++)
            if (indicator(specs.get(i)).toLowerCase().startsWith(label.toLowerCase())) host.setCurrentTab(i);
        run(100);
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.cancel();
        else top().onBackPressed();
        run(100);
    }

    /** The app removed and installed again: its process ends and its data (database, settings, Google account) goes. */
    public void reinstall() {
        for (Screen s : screens) s.controller.get().finish();
        run(100);
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
        newProcess();
        for (String database : app.databaseList()) app.deleteDatabase(database);
        app.getSharedPreferences("DialerPref", 0).edit().clear().commit();
        GoogleSignInStandIn.signOut(app);
        pointAtStandIns();
    }

    public void stop() throws Exception {
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        newProcess();
        http.stop();
        switchServer.stop();
        operator.stop();
        drive.stop();
        liveChat.shutdown();
        conference.stop();
    }

    /** The top screen's name and texts (ids of what takes a tap or text in brackets), its tabs, its dialog. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Screen s = topScreen();
        if (s == null) return exited ? "(the app has ended)" : "(no screen)";
        sb.append("== ").append(s.controller.get().getClass().getSimpleName());
        if (s.controller.get() instanceof TabActivity) {
            TabHost host = ((TabActivity) s.controller.get()).getTabHost();
            List<TabHost.TabSpec> specs = ReflectionHelpers.getField(Shadow.extract(host), "tabSpecs");
            sb.append("  tabs:");
            for (int i = 0; i < specs.size(); i++)
                sb.append(i == host.getCurrentTab() ? " *" : " ").append(indicator(specs.get(i)));
            if (top() != s.controller.get()) sb.append("\n== tab ").append(top().getClass().getSimpleName());
        }
        sb.append('\n');
        texts(top().getWindow().getDecorView(), null, sb);
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), null, sb);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- the host's part

    /**
     * Launches in one JVM are not new processes: the signalling client, its account, the open
     * database and the local broadcasts' receivers, which live in statics, start and end as a
     * process has them.
     */
    private void newProcess() {
        if (SIPProvider.getInstance() != null) SIPProvider.getInstance().shutdown(false);
        SIPProvider.sipUsername = SIPProvider.sipPassword = "";
        // a new process is not registered until its own client registers
        SIPProvider.isRegistered = false;
        SIPProvider.enabled = true;
        // The message processor's thread and its queue of unanswered and seen messages end with the process.
        MessageProcessor processor = ReflectionHelpers.getStaticField(MessageProcessor.class, "instance");
        if (processor != null) processor.stopProcessor();
        ReflectionHelpers.setStaticField(MessageProcessor.class, "instance", null);
        MessageProcessor.messageQueue = null;
        // So do the file API's workers and the context they hold.
        FileApi.shutdown();
        ReflectionHelpers.setStaticField(FileApi.class, "initialized", false);
        // And the database the xdatabase stores read, which opens once a process.
        DialerDatabaseHelper tables = ReflectionHelpers.getStaticField(DialerDatabase.class, "dbHelper");
        if (tables != null) tables.close();
        ReflectionHelpers.setStaticField(DialerDatabase.class, "dbHelper", null);
        DataHelper.getInstance(app).close();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // What the application keeps of the broadcast manager comes from the new one.
        LocalBroadcaster.init(app);
        IntentUtil.init(app);
        WebSocketSignallingManager.disconnect();
        ReflectionHelpers.setStaticField(WebSocketSignallingManager.class, "instance", null);
        WebSocketSignallingManager.pendingRequests.clear();
        WebSocketSignallingManager.numberSet.clear();
    }

    private Screen topScreen() {
        for (int i = screens.size() - 1; i >= 0; i--)
            if (!screens.get(i).controller.get().isFinishing()) return screens.get(i);
        return null;
    }

    private void host() {
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(classOf(intent));
            if (service != null) service.destroy();
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) startService(intent);
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ShadowActivity.IntentForResult forResult = shadowOf(app).getNextStartedActivityForResult();
            open(intent, top(), forResult != null ? forResult.requestCode : -1);
        }
        // Finished screens go, their results to whoever asked.
        for (Screen s : new ArrayList<>(screens)) {
            Activity a = s.controller.get();
            for (ActivityController<? extends Activity> tab : s.tabs.values())
                if (tab.get().isFinishing() && !a.isFinishing()) a.finishFromChild(tab.get());
            if (!a.isFinishing()) continue;
            screens.remove(s);
            for (ActivityController<? extends Activity> tab : s.tabs.values()) tab.pause().stop().destroy();
            s.controller.pause().stop().destroy();
            if (s.caller != null && !s.caller.isDestroyed())
                shadowOf(s.caller).receiveResult(s.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        Screen top = topScreen();
        if (top != null && !top.resumed) {
            top.controller.restart().resume();
            top.resumed = true;
        }
        if (top != null && top.controller.get() instanceof TabActivity) hostTabs(top);
        String now = screen();
        if (out != null && !now.equals(shown)) out.println(now);
        shown = now;
        List<Toast> shownToasts = shadowOf(app).getShownToasts();
        for (; toasts < shownToasts.size(); toasts++)
            if (out != null) out.println("-- toast: " + ReflectionHelpers.getField(Shadow.extract(shownToasts.get(toasts)), "text"));
    }

    private void startService(Intent intent) {
        Class<?> cls = classOf(intent);
        if (cls == null) return;
        ServiceController<? extends Service> service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
            services.put(cls, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void open(Intent intent, Activity caller, int requestCode) {
        Class<?> cls = classOf(intent);
        if (cls != null && cls.getSimpleName().equals("ExitActivity")) {
            // ExitActivity ends the app's process at once; the host notes it instead.
            exited = true;
            for (Screen s : screens) s.controller.get().finish();
            return;
        }
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            answerPermissions(intent, caller);
            return;
        }
        if (cls == null || app.getPackageManager().resolveActivity(intent, 0) == null) {
            if (out != null) out.println("(outside the app: " + intent + ")");
            Intent result = outside.containsKey(intent.getAction()) ? outside.get(intent.getAction()).apply(intent) : null;
            if (requestCode >= 0 && caller != null) shadowOf(caller).receiveResult(intent, result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
            return;
        }
        Screen below = topScreen();
        if (below != null && below.resumed) {
            below.controller.pause().stop();
            below.resumed = false;
            ActivityController<? extends Activity> tab = below.tabs.get(below.tab);
            if (tab != null) tab.pause();
        }
        Screen s = new Screen();
        s.intent = intent;
        s.caller = requestCode >= 0 ? caller : null;
        s.controller = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent);
        screens.add(s);
        s.controller.setup();
        s.resumed = true;
    }

    /** Robolectric's TabHost starts no tab screen: the host builds it as the tab comes up. */
    private void hostTabs(Screen s) {
        TabActivity root = (TabActivity) s.controller.get();
        TabHost.TabSpec spec = shadowOf(root.getTabHost()).getCurrentTabSpec();
        if (spec == null || spec.getTag().equals(s.tab)) return;
        ActivityController<? extends Activity> previous = s.tabs.get(s.tab);
        if (previous != null) previous.pause();
        s.tab = spec.getTag();
        ActivityController<? extends Activity> tab = s.tabs.get(s.tab);
        if (tab == null) {
            Intent intent = shadowOf(spec).getContentAsIntent();
            tab = Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent);
            shadowOf(tab.get()).setParent(root);
            s.tabs.put(s.tab, tab);
            tab.setup();
        } else {
            tab.resume();
        }
        ((ShadowActivityGroup) Shadow.extract(root)).setCurrentActivity(tab.get());
    }

    /** The system's permission dialog: the user allows or denies what was asked. */
    private void answerPermissions(Intent request, Activity caller) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        if (allowPermissions) shadowOf(app).grantPermissions(names);
        else java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        if (out != null) out.println("(permissions " + (allowPermissions ? "allowed" : "denied") + ": " + String.join(", ", names) + ")");
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private Class<?> classOf(Intent intent) {
        if (intent.getComponent() == null) return null;
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static String indicator(TabHost.TabSpec spec) {
        View view = shadowOf(spec).getIndicatorAsView();
        return view instanceof TextView ? ((TextView) view).getText().toString() : shadowOf(spec).getIndicatorLabel();
    }

    private View find(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() > 0 && name.equals(idName(view))) return view;
        if (view instanceof TextView && name.equalsIgnoreCase(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        return null;
    }

    /** The texts under view; tappable is the id of the nearest ancestor that takes taps. */
    private void texts(View view, String tappable, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.isClickable() && idName(view) != null) tappable = idName(view);
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            sb.append("  [").append(idName(view)).append("] ").append(edit.length() > 0 ? edit.getText() : "(" + edit.getHint() + ")").append('\n');
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            sb.append("  ").append(tappable != null ? "<" + tappable + "> " : "").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), tappable, sb);
        }
    }

    private String idName(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
