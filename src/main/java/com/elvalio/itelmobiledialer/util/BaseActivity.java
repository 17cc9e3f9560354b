/*
 * Base for the app's screens. onCreate applies the saved theme, registers a local receiver that
 * closes the screen, and may show a mandatory update dialog. Every activity result goes to
 * NetworkUtil. On API 24 and later the context is wrapped with the saved language. logout runs a
 * fixed sequence of blocking steps that stops services and clears preferences, credentials, stored
 * files and the database schema. The exit receiver is registered in onCreate and removed in
 * onDestroy, so subclasses must call both super methods.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.newMessaging.MessageProcessor;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.service.contactmanager.ContactManagerServiceContact;
import com.elvalio.itelmobiledialer.service.data.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.signalling.LastContacts;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.wrappres.IntentUtil;

import java.io.File;
import java.io.ObjectOutputStream;

public class BaseActivity extends AppCompatActivity {
    /**
     * The "DialerPref" file, opened in onCreate; the "don't ask again" checkbox writes to it.
     */
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The index comes straight from PreferenceStore, not from ThemeManager's cache, so each
        // new screen picks up the current value; an index outside 0..2 keeps the manifest theme.
        // setTheme runs before super.onCreate so the theme is in place before any layout is
        // inflated.
        int themeIndex = PreferenceStore.getInt("APPLICATION_THEME_INDEX",0);
        switch(themeIndex) {
            case 0: setTheme(R.style.Blue_NoActionBar); break;
            case 1: setTheme(R.style.Bounty_NoActionBar); break;
            case 2: setTheme(R.style.Graphite_NoActionBar); break;
        }

        super.onCreate(savedInstanceState);

        // The receiver is kept in exitReceiver so onDestroy can unregister the same object. A
        // "splash_intent" local broadcast reaches every BaseActivity that is still registered.
        LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver=new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // Broadcasts without the "exitSelection" extra are ignored.
                if (extras != null && extras.containsKey("exitSelection")) {
                    finish();
                }
            }
        }, new IntentFilter("splash_intent"));


        prefs = getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
        // Entered only while mandatoryAutoUpdate is true, so the checks below on that flag hide
        // the optional controls and block cancelling. Without the signalling client (a screen
        // opened at boot, before DialerService) no update is known yet.
        if(NetworkUtil.isUpdateCheckDue() && SIPProvider.getInstance() != null && SIPProvider.getInstance().mandatoryAutoUpdate) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View update_dialog = inflater.inflate(R.layout.dialogue_update_dialer, null);

            dialogBuilder.setView(update_dialog);

            TextView title = (TextView) update_dialog.findViewById(R.id.title);
            TextView message = (TextView) update_dialog.findViewById(R.id.message);
            Button update = (Button) update_dialog.findViewById(R.id.update_button);
            Button dont_update = (Button) update_dialog.findViewById(R.id.dont_update_button);
            final CheckBox dont_ask_again = (CheckBox) update_dialog.findViewById(R.id.dont_ask_again_button);
            if(SIPProvider.getInstance().mandatoryAutoUpdate) dont_ask_again.setVisibility(View.GONE);

            final AlertDialog dialog = dialogBuilder.create();
            // Together with setCancelable(false) below, this keeps the mandatory dialog open until
            // the user acts on it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // A non-empty server reason replaces the layout's default message text.
            if (!SIPProvider.getInstance().mandatoryUpdateReason.isEmpty())
                message.setText(SIPProvider.getInstance().mandatoryUpdateReason.toString());
            if (SIPProvider.getInstance().mandatoryAutoUpdate)
                title.setText(R.string.mandatory_update_available);

            update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The dialog is not dismissed when the update is mandatory, so it is still
                    // there when the user comes back from the update page.
                    intent.setData(Uri.parse(SIPProvider.getInstance().autoUpdateUrl.toString()));
                    startActivity(intent);
                    if (!SIPProvider.getInstance().mandatoryAutoUpdate)
                        dialog.dismiss();
                }
            });
            if (SIPProvider.getInstance().mandatoryAutoUpdate) {
                dont_update.setVisibility(View.GONE);
                dont_ask_again.setVisibility(View.GONE);
                // Non-cancelable also blocks the back key, so the mandatory dialog can only be
                // left through Update.
                dialog.setCancelable(false);
            }
            dont_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialog.dismiss();
                }
            });
            dont_ask_again.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    // The setting is stored inverted: checked means "check_update_automatically"
                    // is false. commit writes to disk synchronously.
                    prefs.edit().putBoolean("check_update_automatically", !isChecked).commit();

                }
            });
            dialog.show();

        }

    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate; without it the broadcast manager would keep a
        // reference to the finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);

        super.onDestroy();
    }

    /**
     * Sizes a placeholder view to the status bar height so content laid out under the transparent
     * status bar is pushed below it. Below API 19 the view is just hidden.
     */
    public void setStatusBar(View statusBarView) {
        if (Build.VERSION.SDK_INT < 19) {
            statusBarView.setVisibility(View.GONE);
            return;
        }
        Window w = getWindow();
        // These flags let the layout extend under the status bar, which is why the placeholder is
        // needed.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 21) {
            w.setStatusBarColor(Color.TRANSPARENT);
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();

        int statusBarHeight = 0;
        // getIdentifier returns 0 when the system dimension is not found, and the height then
        // stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // fall back to an estimate from the display height
        if (statusBarHeight == 0) {
            int displayHeight = dm.heightPixels;
            Log.d("Alex", "Display height: " + displayHeight);
            // Example: heightPixels of 1000 gives 50. Heights above 1920 match no branch, so the
            // height stays 0 and the view is hidden below.
            if (displayHeight <= 320) {
                statusBarHeight = 20;
            } else if (displayHeight <= 480) {
                statusBarHeight = 25;
            } else if (displayHeight <= 800) {
                statusBarHeight = 38;
            } else if (displayHeight <= 1280) {
                statusBarHeight = 50;
            } else if (displayHeight <= 1700) {
                statusBarHeight = 50;
            } else if (displayHeight <= 1920) {
                statusBarHeight = 75;
            }
        }
        if(statusBarHeight != 0){

            // The LayoutParams cast must match the parent's type; any other parent type hides the
            // view instead. The width is set to the full screen width.
            if(statusBarView.getParent() instanceof LinearLayout){
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
                params.height = statusBarHeight;
                params.width = dm.widthPixels;
                statusBarView.setLayoutParams(params);
            }
            else if(statusBarView.getParent() instanceof RelativeLayout){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusBarView.getLayoutParams();
                params.height = statusBarHeight;
                params.width = dm.widthPixels;
                statusBarView.setLayoutParams(params);
            }
            else if(statusBarView.getParent() instanceof FrameLayout){
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) statusBarView.getLayoutParams();
                params.height = statusBarHeight;
                params.width = dm.widthPixels;
                statusBarView.setLayoutParams(params);
            }
            else{
                statusBarView.setVisibility(View.GONE);
            }
        }
        else {
            statusBarView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode,resultCode,data);
        // Each result, whatever its requestCode or resultCode, is passed to NetworkUtil after the
        // superclass has handled it.
        NetworkUtil.handleActivityResult(data, this);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // On API 24 and later the base context is wrapped with the saved language; on older
        // versions it is passed through unchanged.
        String locale = LanguageSettings.getLanguage();
        if (Build.VERSION.SDK_INT >= 24) {
            super.attachBaseContext(LocaleContextWrapper.wrap(newBase, locale));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Clears the stored DID number and marks it not activated.
     */
    public static void clearDidNumber()
    {
        PreferenceStore.putString("KEY_DID_NUMBER","");
        PreferenceStore.putBoolean("KEY_DID_NUMBER_ACTIVATED", false);
    }

    BroadcastReceiver exitReceiver;
    /**
     * Runs on the calling thread and sleeps at least 5 seconds in total (3000 + 500 + 1000 + 500
     * ms). Steps that can throw each sit in their own try block, so a failure is printed and the
     * following steps still run. Preferences are cleared after the logout request is sent, and the
     * SIP provider is stopped before the stored files are removed.
     */
    public final void logout()
    {
        Log.w("Logout", "Logging out.. logout()");

        IntentUtil.sendLogOutRequest(this);
        try {
            // The logout request gets 3 seconds before the local preferences it may rely on are
            // cleared.
            Thread.sleep(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppPrefs.clearAll();
        PreferenceStore.clear();

        stopService(new Intent(this, CommonDataLoaderService.class));

        // ContactManagerServiceContact is stopped only when every permission is granted; otherwise
        // it is left as it is.
        if (PermissionHelper.PermissionChecker.getInstance(this).hasAllPermissions()) {
            Intent intent = new Intent(this, ContactManagerServiceContact.class);
            stopService(intent);
        }

        // The static credentials are blanked before the SIP provider is stopped.
        SIPProvider.sipUsername = "";
        SIPProvider.sipPassword = "";

        try {
            Log.w("Logout", "Logging out.. deleting instance id");
            FirebaseInstanceId.getInstance().deleteInstanceId();
            Log.w("Logout", "Logging out.. instance is deleted");
            Thread.sleep(500);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        IntentUtil.sendStopSipProvider(this);
        Log.w("Logout", "Logging out.. SIPProvider stopped");
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            // deleteLastContacts clears the last-contacts file and deleteMessageQueue clears the message
            // queue file.
            deleteLastContacts();
            deleteMessageQueue();
            deleteFile("MSG_QUEUE.txt");
            deleteFile("LAST_CONTACT.txt");

            // The relative File paths resolve against the process working directory, which is not
            // the app files directory that deleteFile uses.
            File file = new File("MSG_QUEUE.txt");
            if (file != null && file.exists()) file.delete();

            File lastContactFile = new File("LAST_CONTACT.txt");
            if (lastContactFile != null && lastContactFile.exists()) lastContactFile.delete();

            Thread.sleep(500);
            Log.wtf("Logout", "Logging out.. Logout done");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        try{
            // The schema is reset and AppReset runs only after the stored files are gone; an
            // exception here is printed and ignored.
            DataHelper dh = DataHelper.getDefaultInstance();
            dh.initSchema();

            AppReset.reset();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Empties the in-memory last-contacts list, overwrites the file with the empty list, then
     * deletes the file. The static list is kept, not set to null.
     */
    private void deleteLastContacts()
    {
        try{
            Log.w("Logout", "Logging out.. deleteLastContactFromFile()");
            if (LastContacts.lastContacts != null) {
                LastContacts.lastContacts.clear();
                ObjectOutputStream objectOut = new ObjectOutputStream(this.openFileOutput("LAST_CONTACT.txt", MODE_PRIVATE));
                objectOut.writeObject(LastContacts.lastContacts);
                objectOut.close();
            }

            deleteFile("LAST_CONTACT.txt");

            File file = new File("LAST_CONTACT.txt");
            if (file != null && file.exists())
            {
                boolean isDeleted = file.delete();
                Log.w("Logout", "Logging out.. deleting message queue status: " + isDeleted);
            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Same sequence for the message queue, except that the static messageQueue is set to null
     * after the write, so later readers must handle null.
     */
    private void deleteMessageQueue()
    {
        try{
            Log.w("Logout", "Logging out.. deleteMessageQueue()");
            if (MessageProcessor.messageQueue != null) {
                MessageProcessor.messageQueue.clear();
                ObjectOutputStream objectOut = new ObjectOutputStream(this.openFileOutput("MSG_QUEUE.txt", MODE_PRIVATE));
                objectOut.writeObject(MessageProcessor.messageQueue);
                objectOut.close();
                MessageProcessor.messageQueue = null;
            }

            deleteFile("MSG_QUEUE.txt");

            File file = new File("MSG_QUEUE.txt");
            if (file != null && file.exists())
            {
                boolean isDeleted = file.delete();
                Log.w("Logout", "Logging out.. deleting message queue status: " + isDeleted);
            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
