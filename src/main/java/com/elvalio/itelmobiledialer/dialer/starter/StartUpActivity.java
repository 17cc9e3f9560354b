/*
 * Shows login and signup buttons and asks for confirmation before exiting on back. On each resume
 * with both a username and a password stored, it requests registration, marks file messages whose
 * files are gone once backup data has been recorded, and hands over to the root screen.
 * Registration is requested with a dialerguiintent local broadcast, and exit is announced with a
 * splash_intent local broadcast. If either credential is missing, onResume returns at once and the
 * buttons stay on screen.
 */
package com.elvalio.itelmobiledialer.dialer.starter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.TagLogger;

import java.io.File;

public class StartUpActivity extends BaseActivity {

    TagLogger logger = new TagLogger("startUp");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        logger.log("onCreate start up");
    }

    /**
     * Any other view ID is ignored. This screen stays below the one it starts and runs its
     * onResume check again when the user comes back.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.signup:
                startActivity(new Intent(this, SignupActivity.class));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.exit_confirmation)
                .setTitle(R.string.exit_title)
                .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Listeners of splash_intent are told to exit before this screen finishes;
                        // the No button only closes the dialog.
                        Intent intent = new Intent("splash_intent");
                        intent.putExtra("exit", "");
                        LocalBroadcastManager.getInstance(StartUpActivity.this).sendBroadcast(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.no_button, null)
                .show();
    }

    /**
     * Synchronized on this activity; the broadcast carries only an empty start_registration extra
     * and no credentials.
     */
    private synchronized void startRegistration() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences preferences = getSharedPreferences("DialerPref", MODE_PRIVATE);
        // Both keys must be non-empty. LoginActivity writes password only after a success
        // broadcast, so a failed login attempt does not get past this check.
        if (!(preferences.getString("username", "").length() > 0 && preferences.getString("password", "").length() > 0))
            return;
        startRegistration();

        // Both values default to 0 when absent, so the sweep runs only once a backup date or size
        // has been stored.
        long backup_date = getSharedPreferences("DialerPref", MODE_PRIVATE).getLong("last_backup_date", 0);
        long backup_size = getSharedPreferences("DialerPref", MODE_PRIVATE).getLong("last_backup_size", 0);
        // After a restored backup, messages whose files no longer exist are marked as removed
        if (backup_size != 0 || backup_date != 0) {
            // Each row whose file_path is set but names no existing file gets delivery status 404
            // by its callerid; rows with an empty path are skipped. The do-while reads a row
            // before it calls moveToNext, so it relies on the count check above.
            Cursor cursor = DataHelper.getInstance(this).loadGroupFileMessages();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    Log.e("HTTP", "Cursor total downloaded file: group " + cursor.getCount());
                    cursor.moveToFirst();
                    do {
                        Log.e("HTTP", "Cursor Pending File  group messages: Download " + cursor.getString(cursor.getColumnIndex("callerid")) + " " + cursor.getString(cursor.getColumnIndex("file_path")) + " " + cursor.getString(cursor.getColumnIndex("deliverystatus")));
                        String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                        if (!android.text.TextUtils.isEmpty(filePath)) {
                            File file = new File(filePath);
                            if (!file.exists()) {
                                DataHelper.getInstance(this).updateGroupMessageDeliveryStatus(cursor.getString(cursor.getColumnIndex("callerid")), 404);
                            }
                        }
                    } while (cursor.moveToNext());
                }
                // Closed whether or not any row was read.
                cursor.close();
            }

            // The same sweep for one-to-one messages, updated through updateMessageDeliveryStatus
            // instead of the group variant.
            Cursor oneToOneCursor = DataHelper.getInstance(this).loadFileMessages();
            if (oneToOneCursor != null) {
                if (oneToOneCursor.getCount() > 0) {
                    Log.e("HTTP", "Cursor total downloaded file:  " + oneToOneCursor.getCount());
                    oneToOneCursor.moveToFirst();
                    do {
                        Log.e("HTTP", "Cursor Pending File messages: Download " + oneToOneCursor.getString(oneToOneCursor.getColumnIndex("callerid")) + " " + oneToOneCursor.getString(oneToOneCursor.getColumnIndex("file_path")) + " " + oneToOneCursor.getString(oneToOneCursor.getColumnIndex("deliverystatus")));
                        String filePath = oneToOneCursor.getString(oneToOneCursor.getColumnIndex("file_path"));
                        if (!android.text.TextUtils.isEmpty(filePath)) {
                            File file = new File(filePath);
                            if (!file.exists()) {
                                DataHelper.getInstance(this).updateMessageDeliveryStatus(oneToOneCursor.getString(oneToOneCursor.getColumnIndex("callerid")), 404);
                            }
                        }
                    } while (oneToOneCursor.moveToNext());
                }
                oneToOneCursor.close();
            }
        }
        // Reached whether or not a backup was recorded. finish only schedules destruction, so the
        // startActivity that follows still opens RootActivity.
        finish();
        startActivity(new Intent(this, RootActivity.class));

    }
}
