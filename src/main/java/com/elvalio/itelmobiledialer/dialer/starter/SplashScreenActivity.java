/*
 * Startup entry point. It stores the operator code, creates the notification channels on Android
 * 8.0 and later, and starts background services. It then routes the user: without a login it opens
 * the signup screen; otherwise it starts contact loading if every permission is already granted,
 * registers the number and opens the root screen. The activity finishes inside onCreate on both
 * paths, so its layout appears only briefly. attachBaseContext applies the saved language before
 * any resource is read. signalReceiver is registered in onCreate and removed in onDestroy; its
 * only effects are a log line and an increase of progress.
 */
package com.elvalio.itelmobiledialer.dialer.starter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.braodcast.SignalBroadcaster;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.firebase.FCMRegistrationIntentService;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.contactmanager.ContactManagerServiceContact;
import com.elvalio.itelmobiledialer.service.data.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.service.registration.NumberRegistrar;
import com.elvalio.itelmobiledialer.util.ActivityHelper;
import com.elvalio.itelmobiledialer.util.LanguageSettings;
import com.elvalio.itelmobiledialer.util.LocaleContextWrapper;
import com.elvalio.itelmobiledialer.util.TagLogger;

public class SplashScreenActivity extends AppCompatActivity {

    TextView titleView, messageView;
    TagLogger logger = new TagLogger("splashScreen");

    private int progress = 0, maxProgress = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTheme(R.style.StartUpScreens);
        setContentView(R.layout.full_screen_dialog_layout);
        titleView = (TextView) findViewById(R.id.tvTitle);
        messageView = (TextView) findViewById(R.id.tvMessage);
        titleView.setText(getString(R.string.bubbletone_need_perm));
        messageView.setText(getString(R.string.bubbltone_permission_message));

        SharedPreferences preferences = getSharedPreferences("DialerPref", MODE_PRIVATE);
        // Copies the operator code from resources on every launch, overwriting any value stored
        // earlier.
        preferences.edit().putString("op_code", getString(R.string.opcode)).commit();

        // Channels exist only from API 26. Creating a channel whose ID already exists updates its
        // name and description, but does not reset an importance the user has changed, so running
        // this on every launch is harmless.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createChannel(
                    getString(R.string.channel_name_new_meesage),
                    getString(R.string.channel_description_new_message),
                    NotificationManager.IMPORTANCE_HIGH,
                    "CHANNEL_NEW_MESSAGE");
            createChannel(
                    getString(R.string.channel_name_new_friend),
                    getString(R.string.channel_description_new_friend),
                    NotificationManager.IMPORTANCE_DEFAULT,
                    "CHANNEL_NEW_FRIEND");
            createChannel(
                    getString(R.string.channel_name_call),
                    getString(R.string.channel_description_call),
                    NotificationManager.IMPORTANCE_MAX,
                    "CHANNEL_CALL");
            createChannel(
                    getString(R.string.channel_name_missed_call),
                    getString(R.string.channel_description_missed_call),
                    NotificationManager.IMPORTANCE_DEFAULT,
                    "CHANNEL_MISSED_CALL");
            createChannel(
                    getString(R.string.channel_name_low_priority),
                    getString(R.string.channel_description_lp),
                    NotificationManager.IMPORTANCE_LOW,
                    "CHANNEL_LP");

            // Built inline instead of through createChannel so the vibration pattern is set before
            // registration. The pattern alternates wait and vibrate times in milliseconds: wait 0,
            // vibrate 200, pause 500, vibrate 500, pause 200.
            NotificationChannel incomingCallNotificationChannel = new NotificationChannel(
                    "incoming_call_notification_channel",
                    "BubbleTone",
                    NotificationManager.IMPORTANCE_HIGH);
            incomingCallNotificationChannel.setDescription("Incoming Call Notification");
            incomingCallNotificationChannel.setVibrationPattern(new long[]{0l, 200, 500, 500, 200});
            NotificationManager incomingCallNotificationManager = getSystemService(NotificationManager.class);
            if (incomingCallNotificationManager != null) {
                incomingCallNotificationManager.createNotificationChannel(incomingCallNotificationChannel);
            }
        }

        startService(new Intent(this, CommonDataLoaderService.class));

        // Written as true on every launch; nothing in this class checks a permission before
        // setting it.
        getSharedPreferences("DialerPref", MODE_PRIVATE)
                .edit().putBoolean("storage_permission_denied_on_splash_screen", true).commit();


        {
            Intent intent = new Intent(this, FCMRegistrationIntentService.class);
            startService(intent);
            intent = new Intent(this, DialerService.class);
            startService(intent);

            // Registered before the signup branch returns, so onDestroy, which runs after either
            // finish call, always has a receiver to unregister.
            LocalBroadcastManager.getInstance(this).registerReceiver(signalReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signal"));

            // NO_ANIMATION hides the switch, and return skips service registration and the root
            // screen for users who are not logged in.
            if (!AppPrefs.isLoggedIn()) {
                startActivity(new Intent(this, SignupActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                );
                finish();
                return;
            }

            // Always true here, because the not-logged-in case returned above.
            if (AppPrefs.isLoggedIn()) {
                final Handler handler = new Handler();
                // Only checks, never requests, so contact loading starts only when every
                // permission is already granted. The Handler is bound to the main looper, and the
                // service starts 500 ms later even though this activity has finished by then.
                PermissionHelper.PermissionChecker checker = PermissionHelper.PermissionChecker.check(this);
                if (checker.allGranted()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            startService(new Intent(SplashScreenActivity.this, ContactManagerServiceContact.class));

                        }
                    }, 500);
                }

                NumberRegistrar.register();
            }

            progress += 30;
            // CLEAR_TASK together with NEW_TASK replaces the whole task with RootActivity, so back
            // does not return to this screen.
            Intent rootIntent = new Intent(this, RootActivity.class);
            rootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK
            );
            startActivity(rootIntent);
            progress = 0;
            maxProgress = 100;
            finish();
        }
    }

    /**
     * Returns the channel it built, or null below API 26. If the manager lookup gives null, the
     * channel is built but not registered. The calls in onCreate ignore the return value.
     */
    private NotificationChannel createChannel(String channelName, String channelDescription, int importance, String channelId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
            return channel;
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signalReceiver);
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // onUserLeaveHint runs when the user leaves by choice, for example with Home, and not when
        // this class starts the next screen itself.
        ActivityHelper.onUserLeave();
    }

    @Override
    public void attachBaseContext(Context base) {

        // The language must be applied here, before onCreate, because the wrapped context decides
        // which resources the activity loads. Below API 24 the base context is used unchanged, so
        // the saved language has no effect there.
        String lang = LanguageSettings.getLanguage();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            super.attachBaseContext(LocaleContextWrapper.wrap(base, lang));
        } else {
            super.attachBaseContext(base);
        }

    }

    /**
     * Acts only when the extras contain the CONTACT_LOADED key, whatever its value. Any other
     * signal, or one with no extras, does nothing.
     */
    BroadcastReceiver signalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                if (bundle.containsKey(SignalBroadcaster.SignalType.CONTACT_LOADED.toString())) {
                    logger.log("CONTACT_RELOAD");

                    progress += 30;


                    return;
                }
            }

        }
    };
}
