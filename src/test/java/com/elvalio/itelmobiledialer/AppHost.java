package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.api.fileApi.FileApi;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.DialerDatabaseHelper;
import com.elvalio.itelmobiledialer.dialer.ExitActivity;
import com.elvalio.itelmobiledialer.newMessaging.MessageProcessor;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.websocket.WebSocketSignallingManager;
import com.elvalio.itelmobiledialer.xdatabase.ContactDatabase;
import com.elvalio.itelmobiledialer.xdatabase.DialerDatabase;
import com.elvalio.revechatsdk.Utility.SdkConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.ConferenceServer;
import standin.DriveServer;
import standin.GoogleSignInStandIn;
import standin.HttpApiServer;
import standin.LiveChatServer;
import standin.OperatorServer;
import standin.SwitchServer;

/**
 * The Android host's part, for the tests and the start (Robolectric starts no service and follows
 * no started activity by itself). It plays a phone (phone()), starts the stand-in servers and
 * points every server setting at them, launches the manifest's launcher activity, then creates
 * each service and activity the app starts and delivers its intent, hands results back, answers
 * permission requests as the user would (allowPermissions), hosts the tab screens of a TabActivity,
 * starts the app again after it ended its process with screens left, and lets an outside screen
 * answer as outside says (else "cancelled"). out, when set, gets every screen that opens.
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
    /** The options menu the user opened, and its screen. */
    private Menu menu;
    private Activity menuOwner;
    /** The app ended its process with screens left: the phone starts it again once they are gone. */
    private boolean restarting;
    private String shown = "";
    /** The web pages that the screens' web views loaded, by address. */
    private final Map<String, String> pages = new HashMap<>();

    public AppHost() throws Exception {
        newProcess();
        // A new device, where nobody signed in to Google (the account store outlives a test).
        GoogleSignInStandIn.signOut(app);
        phone();
    }

    // ---------------------------------------------------------------- the phone (README "Start")

    /** The manifest's normal permissions, which a phone grants at install. */
    private static final String[] INSTALL_TIME = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE", "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.WAKE_LOCK",
            "android.permission.VIBRATE", "android.permission.FOREGROUND_SERVICE", "android.permission.FOREGROUND_SERVICE_PHONE_CALL",
            "android.permission.BLUETOOTH", "android.permission.RECEIVE_BOOT_COMPLETED"};
    /** The Google sign-in screen (outside the app), by the action the library gives it on a device without Play services. */
    public static final String GOOGLE_SIGN_IN = "com.google.android.gms.auth.NO_IMPL";
    /** The phone's Google account. */
    public static final String GOOGLE_ACCOUNT = "user1@example.com";

    /**
     * What a phone has: the real time, a device id, install-time permissions, a SIM, a phone book, two pictures and a
     * document, a player for every sound, a location fix, a camera and pickers that give a file,
     * and a Google account picked at sign-in. The microphone is Microphone (robolectric.properties).
     */
    private void phone() throws Exception {
        // The framework's clock starts in 1970; run() keeps it with the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        shadowOf(app).grantPermissions(INSTALL_TIME);
        // the phone's own device id (Robolectric's is empty), which the app sends to its servers
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // a SIM of Russia, in a Russian network, where the phone book's numbers are
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("ru");
        shadowOf(telephony).setNetworkCountryIso("ru");
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        File document = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
        document.getParentFile().mkdirs();
        Files.write(document.toPath(), "my notes".getBytes());
        // Every sound and clip, of the phone or of the app, plays for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // An H.264 encoder (video calls): a frame gives a slice NAL unit of its first bytes (none zero, as no start code may appear in it).
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("h264.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(
                        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480)).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 64, (frame, unit) -> {
            unit.put(new byte[]{0, 0, 0, 1, 0x65});
            while (frame.hasRemaining() && unit.hasRemaining()) unit.put((byte) (frame.get() | 1));
        }));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        // The camera's photo is written where the app asked.
        outside.put(MediaStore.ACTION_IMAGE_CAPTURE, capture -> {
            try (ParcelFileDescriptor out = app.getContentResolver().openFileDescriptor(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w")) {
                picture(new FileOutputStream(out.getFileDescriptor()), Color.YELLOW);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return new Intent();
        });
        // The pickers give the gallery's first picture, or for other types the document.
        // The gallery answers with its media store's address of the picture (as content://).
        Uri first = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        outside.put(Intent.ACTION_PICK, pick -> new Intent().setData(first));
        outside.put(Intent.ACTION_GET_CONTENT, pick -> new Intent().setData(
                String.valueOf(pick.getType()).startsWith("image/") ? first : Uri.fromFile(document)));
        outside.put(GOOGLE_SIGN_IN, signIn -> GoogleSignInStandIn.signIn(app, GOOGLE_ACCOUNT));
    }

    /** A plain picture of one colour. */
    private static void picture(FileOutputStream out, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** A store of the phone's (a content provider) that only reads, but for what it overrides. */
    public abstract static class Store extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone book: Bob and Carol, and Pavel, the switch's second account (README "Start"). */
    public static final class PhoneBook extends Store {
        static final String[][] ROWS = {{"+7 912 345-00-02", "Bob", "lk-bob", "1"}, {"+7 912 345-00-03", "Carol", "lk-carol", "2"},
                {"+7 900 123-45-67", "Pavel", "lk-pavel", "3"}};

        /** The list of phone numbers, or the contact of one number (PhoneLookup's filter, which matches it as the dialer would). */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString());
            if (!lookup && !uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) return cursor;
            for (String[] row : ROWS) {
                if (lookup && !PhoneNumberUtils.compare(row[0], uri.getLastPathSegment())) continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    values[i] = column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) || column.equals(ContactsContract.PhoneLookup.NUMBER) ? row[0]
                            : column.equals(ContactsContract.Contacts.DISPLAY_NAME) ? row[1]
                            : column.equals(ContactsContract.Contacts.LOOKUP_KEY) ? row[2]
                            : column.equals(ContactsContract.Data.CONTACT_ID) || lookup && column.equals(ContactsContract.PhoneLookup._ID) ? row[3] : null;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /** A contact's card (Contacts.CONTENT_VCARD_URI and its lookup key), made of its row. */
        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            for (String[] row : ROWS) {
                if (!row[2].equals(uri.getLastPathSegment())) continue;
                File card = new File(getContext().getCacheDir(), row[2] + ".vcf");
                try {
                    Files.write(card.toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + row[1] + "\r\nTEL;TYPE=CELL:" + row[0] + "\r\nEND:VCARD\r\n").getBytes());
                } catch (IOException e) {
                    throw new FileNotFoundException(e.toString());
                }
                return new AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY), 0, card.length());
            }
            throw new FileNotFoundException(uri.toString());
        }
    }

    /** The phone's media store: the pictures in its camera folder, and those the app saves there. */
    public static final class Gallery extends Store {
        /** The camera folder's pictures, newest last; two are there from the start. */
        static File[] pictures() {
            File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            if (camera.mkdirs()) {
                try {
                    picture(new FileOutputStream(new File(camera, "IMG_1.png")), Color.RED);
                    picture(new FileOutputStream(new File(camera, "IMG_2.png")), Color.BLUE);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            File[] files = camera.listFiles();
            java.util.Arrays.sort(files);
            return files;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            File[] files = pictures();
            for (int id = files.length; id > 0; id--) {
                File file = files[id - 1];
                if (uri.getLastPathSegment().matches("\\d+") && ContentUris.parseId(uri) != id) continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    values[i] = column.equals(MediaStore.MediaColumns._ID) ? id : column.equals(MediaStore.MediaColumns.DATA) ? file.getPath()
                            : column.equals(MediaStore.MediaColumns.DATE_ADDED) ? file.lastModified() / 1000
                            : column.equals(MediaStore.Files.FileColumns.MEDIA_TYPE) ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                            : column.equals(MediaStore.MediaColumns.MIME_TYPE) ? "image/png"
                            : column.equals(MediaStore.MediaColumns.TITLE) ? file.getName()
                            : column.equals(MediaStore.MediaColumns.SIZE) ? file.length() : null;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /** A picture the app saves (MediaStore.Images.Media.insertImage) gets a new file, which it then writes. */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            File[] files = pictures();
            try {
                File file = new File(files[0].getParentFile(), "IMG_" + (files.length + 1) + ".png");
                if (!file.createNewFile()) return null;
            } catch (IOException e) {
                return null;
            }
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.length + 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File[] files = pictures();
            int id = uri.getLastPathSegment().matches("\\d+") ? (int) ContentUris.parseId(uri) : 0;
            if (id < 1 || id > files.length) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(files[id - 1], ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** The microphone: a recording's file holds what it heard (Robolectric's recorder writes none). */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            File file = new File(getOutputPath());
            try {
                // a second of the room's quiet, as 8 kHz samples; a file written already stays
                if (file.length() == 0) Files.write(file.toPath(), new byte[8000]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The media's details: a sound or clip lasts 3 s, as the player plays it. */
    @Implements(MediaMetadataRetriever.class)
    public static class Metadata extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected String extractMetadata(int keyCode) {
            String value = super.extractMetadata(keyCode);
            return value == null && keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION ? "3000" : value;
        }
    }

    /** The camera: while it previews, its preview callback gets a grey frame 15 times a second. */
    @Implements(android.hardware.Camera.class)
    public static class Camera extends ShadowCamera {
        @Implementation
        @Override
        protected void startPreview() {
            super.startPreview();
            Handler looper = new Handler(Looper.getMainLooper());
            looper.post(new Runnable() {
                @Override
                public void run() {
                    if (!isPreviewing() || isReleased()) return;
                    android.hardware.Camera.Size size = getParameters().getPreviewSize();
                    byte[] frame = new byte[size.width * size.height * 3 / 2];
                    java.util.Arrays.fill(frame, (byte) 128);
                    invokePreviewCallback(frame);
                    looper.postDelayed(this, 66);
                }
            });
        }
    }

    /** The system's part in starting a screen: it takes the intent as it is when sent (a copy, its extras too). */
    @Implements(Instrumentation.class)
    public static class ScreenStarts extends ShadowInstrumentation {
        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, Activity target,
                                                                   Intent intent, int requestCode, Bundle options) {
            return super.execStartActivity(who, thread, token, target, copy(intent), requestCode, options);
        }

        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, String target,
                                                                   Intent intent, int requestCode, Bundle options) {
            return super.execStartActivity(who, thread, token, target, copy(intent), requestCode, options);
        }

        private static Intent copy(Intent intent) {
            Parcel parcel = Parcel.obtain();
            try {
                intent.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                return Intent.CREATOR.createFromParcel(parcel);
            } finally {
                parcel.recycle();
            }
        }
    }

    /** The server settings, which point at the stand-ins: each process of the app finds them (a log-out clears DialerPref). */
    private void pointAtStandIns() {
        app.getSharedPreferences("DialerPref", 0).edit()
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(switchServer.port()))
                .putString("im_server", conference.url())
                .putString("operator_server", operator.baseUrl()).putString("geoip_url", http.baseUrl() + "/json/").putString("faqURL", http.baseUrl() + "/faq.html")
                .putString("drive_root_url", drive.rootUrl()).putString("GIF_SEARCH_URL", http.baseUrl() + "/gif").commit();
        DialerService.setBillingUrl(http.baseUrl());
        SdkConfig.socketUrl = liveChat.socketUrl();
        SdkConfig.uploadUrl = liveChat.uploadUrl();
        SdkConfig.thumbsUrl = SdkConfig.downloadUrl = SdkConfig.filesUrl = liveChat.filesUrl();
        SdkConfig.stunServer = "stun:127.0.0.1:3478";
        SdkConfig.turnServer = "turn:127.0.0.1:3478";
    }

    /** Every permission the manifest asks for, as a user who allowed them all before. */
    public AppHost grantAll() throws Exception {
        shadowOf(app).grantPermissions(requestedPermissions());
        return this;
    }

    private String[] requestedPermissions() throws PackageManager.NameNotFoundException {
        return app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
    }

    /** Opens the app from the launcher, as the home screen does. */
    public Activity launch() {
        if (exited) {
            endServices();
            newProcess();
        }
        exited = false;
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launcher, null, -1);
        run(100);
        return top();
    }

    /** Lets the app run for that long (its looper and its threads), doing the host's part. */
    public void run(long millis) {
        for (long end = System.currentTimeMillis() + millis; ; ) {
            // the framework's clock keeps up with the real one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, System.currentTimeMillis() - ShadowSystem.currentTimeMillis())));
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

    /** True once the app has sent this local broadcast, from now on. */
    public BooleanSupplier heard(String action) {
        boolean[] heard = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0] = true;
            }
        }, new IntentFilter(action));
        return () -> heard[0];
    }

    /** Waits until the app has mirrored the phone book's number into its contacts (the mirror's swap of the table reads as not yet). */
    public void waitForMirrored(String processedNumber) {
        waitUntil("the phone book mirrored", () -> {
            try (Cursor c = ContactDatabase.queryByProcessedNumbers(new String[]{processedNumber})) {
                return c != null;
            } catch (SQLiteException swapping) {
                return false;
            }
        }, 20000);
    }

    /** The screen on top; for a TabActivity, the screen of its current tab. */
    public Activity top() {
        Screen s = topScreen();
        if (s == null) return null;
        ActivityController<? extends Activity> tab = s.tabs.get(s.tab);
        return tab != null ? tab.get() : s.controller.get();
    }

    /** The dialog on top, of the top screen (or of no screen). */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Screen s = topScreen();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && (!(owner instanceof Activity) || s != null && (owner == top() || owner == s.controller.get())))
                return shown.get(i);
        }
        return null;
    }

    /**
     * A view of the dialog on top or of the top screen: by its label (its id name, "field" for a
     * text field without one), the nth of that label as label#n, or by its text.
     */
    public View view(String name) {
        Dialog dialog = dialog();
        int[] nth = {name.matches(".*#\\d+") ? Integer.parseInt(name.substring(name.lastIndexOf('#') + 1)) : 1};
        String label = nth[0] > 1 || name.endsWith("#1") ? name.substring(0, name.lastIndexOf('#')) : name;
        View found = dialog != null ? find(dialog.getWindow().getDecorView(), label, nth) : null;
        if (found == null && top() != null) found = find(top().getWindow().getDecorView(), label, nth);
        if (found == null) throw new AssertionError("no view " + name + "; on screen:\n" + screen());
        return found;
    }

    /** Types into a text field, or sets a rating bar (stars), a date picker (yyyy-mm-dd) or a time picker (hh:mm). */
    public void type(String name, String text) {
        View view = view(name);
        String[] parts = text.split("[-:]");
        if (view instanceof RatingBar) {
            ((RatingBar) view).setRating(Float.parseFloat(text));
        } else if (view instanceof DatePicker) {
            ((DatePicker) view).updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        } else if (view instanceof TimePicker) {
            ((TimePicker) view).setHour(Integer.parseInt(parts[0]));
            ((TimePicker) view).setMinute(Integer.parseInt(parts[1]));
        } else {
            ((EditText) view).setText(text);
        }
        run(50);
    }

    /** The keyboard's Done key in a text field. */
    public void done(String name) {
        ((TextView) view(name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        run(100);
    }

    /** Opens the top screen's options menu (the overflow key): the screen and its fragments fill it. */
    public void menu() {
        Activity screen = top();
        menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        menuOwner = screen;
        run(100);
    }

    /** The open options menu's visible item with that title, which a tap picks; null when none. */
    private MenuItem menuItem(String title) {
        for (int i = 0; menu != null && menuOwner == top() && i < menu.size(); i++)
            if (menu.getItem(i).isVisible() && title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        return null;
    }

    /** Taps the view as a touch does: its nearest ancestor that takes taps (a label inside a button), or its row of a list. */
    public void tap(String name) {
        MenuItem item = menuItem(name);
        menu = null;
        if (item != null) {
            top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            run(100);
            return;
        }
        View view = view(name);
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        if (!view.isEnabled()) throw new AssertionError(name + " is not enabled");
        if (view.getParent() instanceof AdapterView && !view.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        run(100);
    }

    /** A finger's tap on the middle of the screen, as a touch that the screen sees first (one that hid its controls shows them). */
    public void touch() {
        View screen = top().getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        top().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
        top().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
        run(100);
    }

    /** A long press on the view, or on its row of a list. */
    public void press(String name) {
        View view = view(name);
        while (!view.isLongClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        if (view.getParent() instanceof AdapterView && !view.isLongClickable()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            if (list.getOnItemLongClickListener() != null)
                list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
        } else {
            view.performLongClick();
        }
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
        if (menu != null) menu = null;
        else if (dialog != null) dialog.cancel();
        // with no screen of the app, back stays on the home screen
        else if (top() != null) top().onBackPressed();
        run(100);
    }

    /** The phone turned: Android makes the top screen again (a configuration change). */
    public void rotate() {
        topScreen().controller.recreate();
        run(100);
    }

    /** The app removed and installed again: its process ends and its data (database, settings, Google account, permissions asked for) goes. */
    public void reinstall() throws Exception {
        for (Screen s : screens) s.controller.get().finish();
        run(100);
        endServices();
        for (String database : app.databaseList()) app.deleteDatabase(database);
        app.getSharedPreferences("DialerPref", 0).edit().clear().commit();
        GoogleSignInStandIn.signOut(app);
        shadowOf(app).denyPermissions(requestedPermissions());
        shadowOf(app).grantPermissions(INSTALL_TIME);
        newProcess();
    }

    public void stop() throws Exception {
        endServices();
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
        texts(top().getWindow().getDecorView(), null, new HashMap<>(), sb);
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), null, new HashMap<>(), sb);
        }
        for (int i = 0; menu != null && menuOwner == top() && i < menu.size(); i++) {
            if (i == 0) sb.append("-- menu\n");
            if (menu.getItem(i).isVisible()) sb.append("  ").append(menu.getItem(i).getTitle()).append('\n');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- the host's part

    /**
     * A new process of the app (launches in one JVM are not): the old one's threads, sockets and
     * databases, which its statics hold, end; every class of the app starts with the static state
     * it first had (firstState), and the application is created again.
     */
    private void newProcess() {
        if (firstState == null) firstState = firstState();
        // The old process's background tasks end with it: what they give the main thread comes to the old one, not the new.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 5000; (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end; )
            LockSupport.parkNanos(20_000_000);
        shadowOf(Looper.getMainLooper()).idle();
        if (SIPProvider.getInstance() != null) SIPProvider.getInstance().shutdown(false);
        // The message processor's thread, the file API's workers, the databases and the IM connection end with the process.
        MessageProcessor processor = ReflectionHelpers.getStaticField(MessageProcessor.class, "instance");
        if (processor != null) processor.stopProcessor();
        FileApi.shutdown();
        DialerDatabaseHelper tables = ReflectionHelpers.getStaticField(DialerDatabase.class, "dbHelper");
        if (tables != null) tables.close();
        DataHelper.getInstance(app).close();
        WebSocketSignallingManager.disconnect();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (Runnable step : firstState) {
            try {
                step.run();
            } catch (UnsupportedOperationException e) {
                // an unmodifiable collection is as it was
            }
        }
        if (app instanceof Application.ActivityLifecycleCallbacks) app.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) app);
        app.onCreate();
        pointAtStandIns();
    }

    /**
     * The static state that a new process starts with, kept once a JVM before the app runs: each
     * static field of the app's classes (initialized here), the contents of the collections, maps
     * and arrays they hold, and the fields of the app's objects they hold; as steps that give it back.
     * (Robolectric re-runs static initializers only of the classes it instruments, which would
     * put the app's code, and the tests' helpers beside it, on its paused clock.)
     */
    private static List<Runnable> firstState;

    private static List<Runnable> firstState() {
        List<Runnable> steps = new ArrayList<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ClassLoader loader = AppContextHolder.class.getClassLoader();
        String own = AppContextHolder.class.getName().replace('.', '/') + ".class";
        try {
            Path root = Paths.get(loader.getResource(own).toURI());
            for (String part : own.split("/")) root = root.getParent();
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root.resolve("com/elvalio"))) {
                files = walk.filter(file -> file.toString().endsWith(".class")).collect(Collectors.toList());
            }
            for (Path file : files) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                name = name.substring(0, name.length() - ".class".length());
                try {
                    // A class whose statics are all fixed numbers and strings holds nothing a process changes: it initializes when used.
                    Class<?> cls = Class.forName(name, false, loader);
                    boolean changes = false;
                    for (Field field : cls.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        changes |= Modifier.isStatic(modifiers) && (!Modifier.isFinal(modifiers) || !field.getType().isPrimitive() && field.getType() != String.class);
                    }
                    if (!changes || cls.isEnum()) continue;
                    Class.forName(name, true, loader);
                    for (Field field : cls.getDeclaredFields())
                        if (Modifier.isStatic(field.getModifiers())) keep(field, null, steps, seen);
                } catch (LinkageError | ClassNotFoundException e) {
                    // a class that cannot load here holds nothing
                }
            }
        } catch (IOException | URISyntaxException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return steps;
    }

    /** Keeps what the field of owner (null: a static field) holds, and what that holds, as steps that give it back. */
    @SuppressWarnings("unchecked")
    private static void keep(Field field, Object owner, List<Runnable> steps, Set<Object> seen) throws IllegalAccessException {
        field.setAccessible(true);
        Object value = field.get(owner);
        if (!Modifier.isFinal(field.getModifiers())) steps.add(() -> {
            try {
                field.set(owner, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        if (value == null || !seen.add(value)) return;
        if (value instanceof Collection) {
            List<Object> was = new ArrayList<>((Collection<Object>) value);
            steps.add(() -> {
                ((Collection<Object>) value).clear();
                ((Collection<Object>) value).addAll(was);
            });
        } else if (value instanceof Map) {
            Map<Object, Object> was = new HashMap<>((Map<Object, Object>) value);
            steps.add(() -> {
                ((Map<Object, Object>) value).clear();
                ((Map<Object, Object>) value).putAll(was);
            });
        } else if (value.getClass().isArray()) {
            Object was = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
            System.arraycopy(value, 0, was, 0, Array.getLength(value));
            steps.add(() -> System.arraycopy(was, 0, value, 0, Array.getLength(was)));
        } else if (value.getClass().getName().startsWith("com.elvalio.") && !value.getClass().isEnum()) {
            for (Class<?> cls = value.getClass(); cls.getName().startsWith("com.elvalio."); cls = cls.getSuperclass())
                for (Field inner : cls.getDeclaredFields())
                    if (!Modifier.isStatic(inner.getModifiers())) keep(inner, value, steps, seen);
        }
    }

    private void endServices() {
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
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
        if (restarting && screens.isEmpty()) {
            restarting = false;
            endServices();
            newProcess();
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
        }
        Screen top = topScreen();
        if (top != null && !top.resumed) {
            top.controller.restart().resume();
            top.resumed = true;
            // its tab screen, paused when a screen came over it, resumes with it
            ActivityController<? extends Activity> tab = top.tabs.get(top.tab);
            if (tab != null) tab.resume();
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
        if (cls == ExitActivity.class) {
            // ExitActivity ends the app's process at once. With screens left in its task the phone
            // starts the app again (a new theme); with none it has ended (a log-out).
            restarting = topScreen() != null;
            exited = !restarting;
            for (Screen s : screens) s.controller.get().finish();
            return;
        }
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            answerPermissions(intent, caller);
            return;
        }
        if (cls == null || app.getPackageManager().resolveActivity(intent, 0) == null) {
            if (out != null) out.println("(outside the app: " + intent + ")");
            // A chooser passes the request on to the screen that takes it.
            Intent asked = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            Intent result = outside.containsKey(asked.getAction()) ? outside.get(asked.getAction()).apply(asked) : null;
            if (requestCode >= 0 && caller != null) shadowOf(caller).receiveResult(intent, result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
            return;
        }
        // A new task that starts cleared takes the place of every screen (CLEAR_TASK needs NEW_TASK).
        int newClearedTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        if ((intent.getFlags() & newClearedTask) == newClearedTask)
            for (Screen s : screens) s.controller.get().finish();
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

    /** The nth[0] view under view (in the order the screen prints them) that has that label or text. */
    private View find(View view, String name, int[] nth) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (name.equals(label(view)) || view instanceof TextView && name.equalsIgnoreCase(((TextView) view).getText().toString().trim()))
            if (--nth[0] == 0) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name, nth);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * The texts under view; tappable is the label of the nearest ancestor that takes taps or input,
     * with #n from the second view of that label on (seen counts them as find does). A control
     * without text shows its label alone.
     */
    private void texts(View view, String tappable, Map<String, Integer> seen, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        String label = label(view);
        boolean control = label != null && (view.isClickable() || view.isLongClickable() || view instanceof EditText
                || view instanceof RatingBar || view instanceof DatePicker || view instanceof TimePicker);
        if (label != null) {
            int n = seen.merge(label, 1, Integer::sum);
            if (control) tappable = n > 1 ? label + "#" + n : label;
        }
        int length = sb.length();
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            sb.append("  [").append(tappable).append("] ").append(edit.length() > 0 ? edit.getText() : "(" + edit.getHint() + ")").append('\n');
        } else if (view instanceof RatingBar) {
            sb.append("  [").append(tappable).append("] ").append(((RatingBar) view).getRating()).append('\n');
        } else if (view instanceof DatePicker) {
            DatePicker date = (DatePicker) view;
            sb.append(String.format("  [%s] %d-%02d-%02d%n", tappable, date.getYear(), date.getMonth() + 1, date.getDayOfMonth()));
        } else if (view instanceof TimePicker) {
            sb.append(String.format("  [%s] %02d:%02d%n", tappable, ((TimePicker) view).getHour(), ((TimePicker) view).getMinute()));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            sb.append("  ").append(tappable != null ? "<" + tappable + "> " : "").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            // the phone's web engine shows the page at the address the view loaded
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            sb.append("  (web page ").append(url).append(") ").append(pages.computeIfAbsent(url, AppHost::page)).append('\n');
        } else if (view instanceof ViewGroup) {
            // a list's rows are tapped by their texts, not as the list
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), view instanceof AdapterView ? null : tappable, seen, sb);
        }
        if (control && sb.length() == length) sb.append("  <").append(tappable).append(">\n");
    }

    /** A web page's text, or why it can't be had. */
    private static String page(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            }
        } catch (IOException e) {
            return "can't be reached: " + e;
        }
    }

    /** A view's name on the screen: its id's, or "field" for a text field without one. */
    private String label(View view) {
        String id = idName(view);
        return id == null && view instanceof EditText ? "field" : id;
    }

    private String idName(View view) {
        try {
            // an id the code gives (AVConferenceCallActivity's 10101) names no resource
            return view.getId() > 0 && view.getId() >>> 24 != 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
