package com.elvalio.itelmobiledialer.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.backup.drive.BackupController;
import com.elvalio.itelmobiledialer.backup.drive.DriveBackupService;
import com.elvalio.itelmobiledialer.database.DialerDatabaseHelper;
import com.elvalio.itelmobiledialer.service.CallRecordUploadService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import standin.DriveServer;
import standin.GoogleSignInStandIn;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    private DriveServer drive;
    private Application app;

    @Before
    public void setUp() throws Exception {
        drive = new DriveServer(0);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DialerPref", 0).edit().putString("username", "8801711000001")
                .putString("drive_root_url", drive.rootUrl()).commit();
        GoogleSignInStandIn.signOut(app);
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    @Test
    public void aBackupRestoredOnAFreshDatabaseBringsTheMessagesBack() throws Exception {
        SQLiteDatabase db = new DialerDatabaseHelper(app, "mobiledialer.db").getWritableDatabase();
        ContentValues message = new ContentValues();
        message.put("callerid", "call-1");
        message.put("number", "8801711000002");
        message.put("date", 1700000000000L);
        message.put("messagecontent", "hello from before");
        message.put("received", 1);
        db.insert("messages", null, message);
        db.close();
        GoogleSignInStandIn.signIn(app, "user1@example.com");

        // The settings entry starts a backup this way.
        new BackupController(new DriveBackupService(DriveBackupService.createDriveService(app, GoogleSignIn.getLastSignedInAccount(app)))).startBackup();
        await(() -> app.getSharedPreferences("DialerPref", 0).getLong("last_backup_size", 0) > 0);

        app.deleteDatabase("mobiledialer.db");
        app.getSharedPreferences("DialerPref", 0).edit().clear().putString("username", "8801711000001")
                .putString("drive_root_url", drive.rootUrl()).commit();
        Activity screen = Robolectric.buildActivity(BackupInFirstRunActivity.class).setup().get();
        View restore = screen.findViewById(R.id.restore_backup);
        await(() -> restore.getVisibility() == View.VISIBLE);
        restore.performClick();
        await(() -> status(screen).equals(app.getString(R.string.backup_restored)));

        Cursor cursor = new DialerDatabaseHelper(app, "mobiledialer.db").getReadableDatabase()
                .rawQuery("select messagecontent from messages where callerid = ?", new String[]{"call-1"});
        cursor.moveToFirst();
        assertEquals("hello from before", cursor.getString(0));
        cursor.close();
        // Start-up then marks the messages whose files did not come back.
        assertEquals(true, app.getSharedPreferences("DialerPref", 0).getLong("last_backup_date", 0) > 0);
    }

    @Test
    public void aRecordingIsUploadedIntoTheCallRecordsFolder() throws Exception {
        byte[] audio = new byte[40000];
        new Random().nextBytes(audio);
        File recording = new File(app.getFilesDir(), "call_8801711000002.amr");
        Files.write(recording.toPath(), audio);
        GoogleSignInStandIn.signIn(app, "user1@example.com");

        Intent intent = new Intent(app, CallRecordUploadService.class).putExtra("KEY_RECORDER_FILE_PATH", recording.getPath());
        Robolectric.buildService(CallRecordUploadService.class, intent).create().startCommand(0, 1);
        await(() -> drive.read("BubbleToneCallRecords", recording.getName()) != null);
        assertArrayEquals(audio, drive.read("BubbleToneCallRecords", recording.getName()));
    }

    @Test
    public void withNoBackupTheFirstRunScreenSaysSoAfterSignIn() throws Exception {
        Activity screen = Robolectric.buildActivity(BackupInFirstRunActivity.class).setup().get();
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, GoogleSignInStandIn.signIn(app, "user1@example.com"));
        await(() -> status(screen).equals(app.getString(R.string.backup_not_found)));
        assertEquals(View.GONE, screen.findViewById(R.id.restore_backup).getVisibility());
    }

    private static String status(Activity screen) {
        return ((TextView) screen.findViewById(R.id.backup_status)).getText().toString();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
