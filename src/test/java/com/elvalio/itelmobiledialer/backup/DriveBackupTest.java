/*
 * Drives the app through its screens under Robolectric to check the chat backup to Drive, its
 * restore on a new install, and the upload of a call recording. Each test uses the host and peers
 * it inherits from AppOnSwitch: a peer speaks SIP over UDP to the app, backUp walks profile,
 * settings and backup until a backup size is stored, and logInToFirstRun logs in on a new install
 * until the first-run backup screen opens. Results are read directly: message queries the messages
 * table, uploaded reads Drive, and status reads the top screen's status text. A backup has to
 * finish before host.reinstall, and the first-run screen only opens after that log-in.
 */
package com.elvalio.itelmobiledialer.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.database.DialerDatabaseHelper;
import com.elvalio.itelmobiledialer.dialer.ProfileActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.dialer.call.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.starter.LoginActivity;
import com.elvalio.itelmobiledialer.dialer.starter.SignupActivity;
import com.elvalio.itelmobiledialer.dialer.starter.StartUpActivity;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatListTest;
import com.elvalio.itelmobiledialer.service.jobs.CallRecordUploaderJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import standin.Accounts;
import standin.GoogleSignInStandIn;

/** The chats backed up to Drive and restored on a new install, and a call recording uploaded, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest extends AppOnSwitch {

    @Test
    public void aBackupRestoredOnAFreshDatabaseBringsTheMessagesBack() throws Exception {
        startOnChats(A);
        Peer bob = new Peer(B, "pb");
        // Content-Length 17 is the length of "hello from before": 5 + 1 + 4 + 1 + 6 characters.
        bob.send("MESSAGE sip:" + A + "@127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + bob.socket.getLocalPort() + CRLF
                + "From: <sip:" + B + "@127.0.0.1>;tag=b" + CRLF + "To: <sip:" + A + "@127.0.0.1>" + CRLF + "Call-ID: call-1" + CRLF
                + "CSeq: 1 MESSAGE" + CRLF + "Content-Type: text/plain" + CRLF + "Content-Length: 17" + CRLF + CRLF + "hello from before");
        // Polls the app's database until the text is stored under Call-ID call-1, the key message
        // looks it up by.
        host.waitUntil("the message", () -> "hello from before".equals(message("call-1")), 20000);
        // The backup has to be on Drive before the reinstall, or the first-run screen would find
        // nothing to restore.
        backUp();

        host.reinstall();
        View restore = logInToFirstRun().findViewById(R.id.restore_backup);
        // The restore button only becomes visible once the first-run screen has found the backup.
        host.waitUntil("the backup found", () -> restore.getVisibility() == View.VISIBLE, 20000);
        host.tap("restore_backup");
        // The restore is over when the status text equals the backup_restored string.
        host.waitUntil("the restore", () -> status().equals(host.app.getString(R.string.backup_restored)), 20000);
        assertEquals("hello from before", message("call-1"));
        // Start-up then marks the messages whose files did not come back.
        assertEquals(true, host.app.getSharedPreferences("DialerPref", 0).getLong("last_backup_date", 0) > 0);
    }

    @Test
    public void aRecordingIsUploadedIntoTheCallRecordsFolder() throws Exception {
        // The user signed in to Google before (on the first-run screen).
        host = new AppHost();
        // The sign-in comes before startOnChats so the upload job has an account;
        // withNoAccountTheUploadJobEnds covers the case without one.
        GoogleSignInStandIn.signIn(host.app, "user1@example.com");
        startOnChats(A);
        Peer bob = new Peer(B, "pb");
        host.tab(host.app.getString(R.string.tab_dialpad));
        // Dials B one digit at a time, tapping the button whose id is button_ followed by that
        // digit.
        for (char digit : B.toCharArray()) host.tap("button_" + digit);
        host.tap("call");
        host.waitFor(CallFrameGUIActivity.class, 20000);
        String invite = bob.await("INVITE", "");
        // The (?s) flag lets .* run across lines, so the whole INVITE collapses to the digits of
        // its m=audio line; "m=audio 40000 RTP/AVP 0" gives 40000, the port to send voice to.
        int port = Integer.parseInt(invite.replaceAll("(?s).*\r\nm=audio (\\d+) .*", "$1"));
        StringBuilder answer = new StringBuilder("SIP/2.0 200 OK" + CRLF);
        // Only the header block before the first blank line is scanned; Via, From, Call-ID and
        // CSeq are copied into the 200 OK, To gets a tag added, and every other header is dropped.
        for (String line : invite.substring(0, invite.indexOf(CRLF + CRLF)).split(CRLF))
            if (line.matches("(Via|From|Call-ID|CSeq): .*")) answer.append(line).append(CRLF);
            else if (line.startsWith("To: ")) answer.append(line).append(";tag=b").append(CRLF);
        // The answer offers PCMU, payload 0, at Bob's socket port, so the app's audio goes to the
        // socket Bob sends from.
        String sdp = "v=0" + CRLF + "o=- 1 1 IN IP4 127.0.0.1" + CRLF + "s=b" + CRLF + "c=IN IP4 127.0.0.1" + CRLF + "t=0 0" + CRLF
                + "m=audio " + bob.socket.getLocalPort() + " RTP/AVP 0" + CRLF + "a=rtpmap:0 PCMU/8000" + CRLF;
        bob.send(answer + "Contact: <sip:" + B + "@127.0.0.1:" + bob.socket.getLocalPort() + ">" + CRLF + "Content-Type: application/sdp" + CRLF
                + "Content-Length: " + sdp.length() + CRLF + CRLF + sdp);
        // The app's ACK completes the call setup, so the record button acts on an answered call.
        bob.await("ACK", "");

        host.tap("tbRecord");
        File recordings = new File(host.app.getFilesDir(), "recordings");
        // 172 bytes are a 12-byte RTP header plus 160 PCMU samples, 20 ms at 8000 Hz; the first
        // byte 0x80 sets RTP version 2.
        byte[] voice = new byte[172];
        voice[0] = (byte) 0x80;
        // Each poll sends one more packet, and the check passes once the recordings folder holds
        // exactly one file larger than 3000 bytes.
        host.waitUntil("Bob's voice in the recording", () -> {
            try {
                // A G.711 voice packet from Bob's phone.
                bob.socket.send(new DatagramPacket(voice, voice.length, new InetSocketAddress("127.0.0.1", port)));
            } catch (Exception e) {
                // The lambda cannot throw a checked exception, so the send failure is wrapped.
                throw new IllegalStateException(e);
            }
            File[] files = recordings.listFiles();
            return files != null && files.length == 1 && files[0].length() > 3000;
        }, 20000);
        host.tap("btnEndCall");
        // Read after the call ends; the single file checked above is the one whose upload is
        // awaited.
        File recording = recordings.listFiles()[0];
        host.waitUntil("the upload", () -> uploaded(recording) != null, 20000);
        // The Drive copy in BubbleToneCallRecords has to match the local file byte for byte.
        assertArrayEquals(Files.readAllBytes(recording.toPath()), uploaded(recording));
    }

    /** Without a Google account a recording's upload job has nothing to do, and ends. */
    @Test
    public void withNoAccountTheUploadJobEnds() throws Exception {
        host = new AppHost();
        // Starts the job with startId 1 and a file path but with no Google account signed in on
        // this new host.
        CallRecordUploaderJob job = Robolectric.buildService(CallRecordUploaderJob.class,
                new Intent().putExtra("KEY_RECORDER_FILE_PATH", "call.wav")).create().startCommand(0, 1).get();
        // The job has to stop itself rather than stay running.
        assertTrue(shadowOf(job).isStoppedBySelf());
    }

    @Test
    public void withNoBackupTheFirstRunScreenSaysSoAfterSignIn() throws Exception {
        host = new AppHost();
        View restore = logInToFirstRun().findViewById(R.id.restore_backup);
        // With nothing backed up, the sign-in ends with the status text set to backup_not_found.
        host.waitUntil("the answer", () -> status().equals(host.app.getString(R.string.backup_not_found)), 20000);
        // The restore button stays hidden when no backup is found.
        assertEquals(View.GONE, restore.getVisibility());
    }

    @Test
    public void aRestoreCutOffMidwayLeavesTheDatabaseToKeepTheChats() throws Exception {
        startOnChats(A);
        backUp();
        host.reinstall();
        // The network to Drive breaks off halfway through a file's content; the new install reaches Drive through it.
        HttpServer breaking = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        breaking.createContext("/", exchange -> {
            // Drops the request URI's leading slash and appends the rest to Drive's root URL, so
            // each request is passed through to Drive.
            HttpURLConnection drive = (HttpURLConnection) new URL(host.drive.rootUrl() + exchange.getRequestURI().toString().substring(1)).openConnection();
            // Replies of 400 and above carry their body on the error stream, so that stream is
            // read instead.
            byte[] body = (drive.getResponseCode() < 400 ? drive.getInputStream() : drive.getErrorStream()).readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", drive.getContentType());
            // The full length is declared, but for alt=media requests (file content downloads)
            // only half is written; with a 1000-byte file the client gets 500 bytes and then the
            // close.
            exchange.sendResponseHeaders(drive.getResponseCode(), body.length);
            exchange.getResponseBody().write(body, 0, exchange.getRequestURI().toString().contains("alt=media") ? body.length / 2 : body.length);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        breaking.start();
        // commit writes the preference before the launch below, so the new install reaches Drive
        // through this server.
        host.app.getSharedPreferences("DialerPref", 0).edit().putString("drive_root_url", "http://127.0.0.1:" + breaking.getAddress().getPort() + "/").commit();
        View restore = logInToFirstRun().findViewById(R.id.restore_backup);
        host.waitUntil("the backup found", () -> restore.getVisibility() == View.VISIBLE, 20000);
        host.tap("restore_backup");
        // The failed restore says so and offers the backup again.
        host.waitUntil("the restore's failure", () -> restore.getVisibility() == View.VISIBLE, 20000);
        // stop(0) closes the server at once; the restore has already failed.
        breaking.stop(0);
        assertEquals("Google drive chat restore failed", ShadowToast.getTextOfLatestToast());

        // The user goes on without the backup: the database, not overwritten by half a backup, keeps Bob's message.
        ChatListTest.receive(new Peer(B, "pb"), "call-2", "hello after");
        // backup_next leaves the first-run screen without restoring, and the app goes on with the
        // database it has.
        host.tap("backup_next");
        host.waitUntil("Bob's message", () -> "hello after".equals(message("call-2")), 20000);
    }

    /** The settings entry of the profile tab asks for a Google account (the phone's), then backs up. */
    private void backUp() {
        // The backup copies the open database: the phone-book mirror, built at the log-in, is done first.
        host.waitForMirrored(B);
        // Profile tab, then the settings entry, then backup; each step waits for its screen before
        // the next tap.
        host.tab(host.app.getString(R.string.tab_profile));
        host.waitFor(ProfileActivity.class, 20000);
        host.tap("rl_settings");
        host.waitFor(SettingsActivity.class, 20000);
        host.tap("settings_backup");
        // A stored last_backup_size above zero marks the backup as finished.
        host.waitUntil("the backup", () -> host.app.getSharedPreferences("DialerPref", 0).getLong("last_backup_size", 0) > 0, 20000);
    }

    /** A new install: the user logs in, which opens the first-run screen; it asks for a Google account. */
    private BackupInFirstRunActivity logInToFirstRun() throws Exception {
        // The account has to be registered before the launch, or the log-in below would not
        // succeed.
        Accounts.put(A, "pa");
        host.grantAll().launch();
        host.waitFor(SignupActivity.class, 20000);
        // The view id "login" is tapped on three screens in turn: sign-up, start-up, then the
        // log-in form after typing.
        host.tap("login");
        host.waitFor(StartUpActivity.class, 20000);
        host.tap("login");
        host.waitFor(LoginActivity.class, 20000);
        host.type("username", A);
        host.type("password", "pa");
        host.tap("login");
        return host.waitFor(BackupInFirstRunActivity.class, 20000);
    }

    private byte[] uploaded(File recording) {
        try {
            // IOException is rethrown unchecked so this can be called inside waitUntil's lambda.
            return host.drive.read("BubbleToneCallRecords", recording.getName());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String status() {
        // Reads the top screen, so it only works while the first-run screen is in front.
        return ((TextView) host.top().findViewById(R.id.backup_status)).getText().toString();
    }

    private String message(String callId) {
        // Opens its own helper on mobiledialer.db each call and closes helper and cursor together;
        // it returns null when no row matches, so waitUntil keeps polling.
        try (DialerDatabaseHelper db = new DialerDatabaseHelper(host.app, "mobiledialer.db");
             Cursor cursor = db.getReadableDatabase().rawQuery("select messagecontent from messages where callerid = ?", new String[]{callId})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
