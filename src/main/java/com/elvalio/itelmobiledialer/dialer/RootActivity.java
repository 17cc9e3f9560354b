package com.elvalio.itelmobiledialer.dialer;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatHistoriesHolderActivity;
import com.elvalio.itelmobiledialer.permissions.PermissionUtil;
import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.phonebook.AllContactActivity;
import com.elvalio.itelmobiledialer.util.BadgeIntentService;
import com.elvalio.itelmobiledialer.wrappres.CallHelper;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The main screen: tabs holding the dial pad, the chats, the contacts and the profile. The tab
 * screens are its children and reach it through getParent(): they report their resume and back
 * key, ask for the progress dialog, and place or end calls through it. The chats tab shows the
 * unread count whenever DialerService sends "show_tab_notification".
 */
public class RootActivity extends TabActivity {
    private static final int REQUEST_STARTUP_PERMISSIONS = 1;

    private TextView chatsTab;
    private ProgressDialog progressDialog;

    private final BroadcastReceiver splashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("show_tab_notification")) {
                updateChatsTab();
            } else if (intent.hasExtra("exitSelection")) {
                finish();
            }
        }
    };

    // The registration status the service answers with ends the progress dialog.
    private final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("com.elvalio.itelmobiledialer.message.update_registration_image") && progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_activity);
        TabHost tabHost = getTabHost();
        addTab(tabHost, "dialpad", R.string.tab_dialpad, DialPadActivity.class);
        chatsTab = addTab(tabHost, "chats", R.string.tab_chats, ChatHistoriesHolderActivity.class);
        addTab(tabHost, "contacts", R.string.tab_contacts, AllContactActivity.class);
        addTab(tabHost, "profile", R.string.tab_profile, ProfileActivity.class);
        LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, new IntentFilter("splash_intent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        updateChatsTab();
        // The main screen opens only with the start-up permissions held.
        if (PermissionUtil.getUngrantedStartupPermissions(this).length > 0) {
            startActivityForResult(new Intent(this, StartupPermissionsActivity.class), REQUEST_STARTUP_PERMISSIONS);
        }
    }

    private TextView addTab(TabHost tabHost, String tag, int label, Class<?> screen) {
        TextView indicator = new TextView(this);
        indicator.setText(label);
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator).setContent(new Intent(this, screen)));
        return indicator;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_STARTUP_PERMISSIONS && resultCode != RESULT_OK) finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    private void updateChatsTab() {
        int unread = DataHelper.getInstance(this).getTotalUnseenCount();
        chatsTab.setText(unread > 0 ? getString(R.string.tab_chats_unread, unread) : getString(R.string.tab_chats));
        // The launcher badge follows the count: BadgeIntentService posts it with its notification.
        if (unread > 0) {
            startService(new Intent(this, BadgeIntentService.class).putExtra("badgeCount", unread)
                    .putExtra("title", getString(R.string.app_name)).putExtra("content", chatsTab.getText().toString()));
        } else {
            ShortcutBadger.removeCount(this);
        }
    }

    /** The chats tab came up: what it showed is read, so the count is taken again. */
    public void onChildResumed() {
        updateChatsTab();
    }

    public void onChildBackPressed() {
        handleBack();
    }

    /** Back from a tab goes to the dial pad first, then leaves the app running behind. */
    public void handleBack() {
        if (getTabHost().getCurrentTab() != 0) {
            getTabHost().setCurrentTab(0);
        } else {
            moveTaskToBack(true);
        }
    }

    /** Shows progress while the service reports its registration again (after a network change). */
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("GET_REGISTRATION_STATUS", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The dial pad's routes: 13 calls app to app, 14 makes a paid call through the switch. */
    public void placeCall(String number, int route) {
        if (route == 14) {
            CallHelper.makePaidCall(number);
        } else {
            CallHelper.makeAudioCall(number);
        }
    }

    /** Ends every running call. */
    public void endCall() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("rejectcall", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
