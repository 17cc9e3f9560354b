package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.BlockedContactActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.contactmanager.ContactManagerServiceContact;
import com.elvalio.itelmobiledialer.signalling.LastContacts;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.Accounts;
import standin.Nonces;
import standin.SwitchServer;

/**
 * The phone book, the directory search and blocking, between the app (A, registered by its
 * DialerService) and a second user (B, a plain SIP endpoint) through the switch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    static final String CRLF = "\r\n", A = "79123450001", B = "79123450002", CAROL = "79123450003";
    private SwitchServer switchServer;
    private Application app;
    private DatagramSocket peer;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /** The device's phone book: B as "Bob" and Carol, who does not use the app. */
    public static final class PhoneBook extends ContentProvider {
        static final String[][] ROWS = {{"+7 912 345-00-02", "Bob", "lk-bob", "1"}, {"+7 912 345-00-03", "Carol", "lk-carol", "2"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) return cursor;
            for (String[] row : ROWS) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    values[i] = column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? row[0]
                            : column.equals(ContactsContract.Contacts.DISPLAY_NAME) ? row[1]
                            : column.equals(ContactsContract.Contacts.LOOKUP_KEY) ? row[2]
                            : column.equals(ContactsContract.Data.CONTACT_ID) ? row[3] : null;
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

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        switchServer = new SwitchServer(0);
        Accounts.put(A, "pa");
        Accounts.put(B, "pb");
        app.getSharedPreferences("DialerPref", 0).edit().putString("username", A).putString("password", "pa")
                .putInt("user_country_code", 7).putString("switch_ip", "127.0.0.1")
                .putString("switch_port", String.valueOf(switchServer.port())).commit();
        // the flag is static: an earlier test's registration does not count
        SIPProvider.isRegistered = false;
        Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        waitFor(() -> SIPProvider.isRegistered);
        peer = new DatagramSocket(0);
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[65535];
            while (!peer.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                    peer.receive(p);
                    received.add(new String(buffer, 0, p.getLength(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    return;
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
        // B registers under the name the directory knows them by
        String headers = "Expires: 600" + CRLF;
        send(request("REGISTER", B, "reg" + B, headers, ""));
        String challenge = await("SIP/2.0 401");
        String nonce = challenge.replaceAll("(?s).*nonce=\"([^\"]*)\".*", "$1");
        send(request("REGISTER", B, "reg" + B, headers + "Authorization: Digest username=\"" + B + "\", nonce=\"" + nonce
                + "\", response=\"" + Nonces.digest(nonce, B, "pb") + "\"" + CRLF, ""));
        await("SIP/2.0 200");
    }

    @After
    public void stop() {
        peer.close();
        switchServer.stop();
        // the next test's app has a data folder of its own: the client and the open database go
        SIPProvider.getInstance().shutdown(false);
        DataHelper.getInstance(app).close();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // the app's delayed posts (the contact load waits a second) come due as time goes on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private void send(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        peer.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", switchServer.port())));
    }

    private String await(String start) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String message = received.poll(50, TimeUnit.MILLISECONDS);
            if (message != null && message.startsWith(start)) return message;
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no " + start);
    }

    private String request(String method, String to, String callId, String headers, String body) {
        return method + " sip:" + to + "@127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + peer.getLocalPort() + CRLF
                + "From: \"Bob Peer\" <sip:" + B + "@127.0.0.1>;tag=peer" + CRLF + "To: <sip:" + to + "@127.0.0.1>" + CRLF
                + "Call-ID: " + callId + CRLF + "CSeq: 1 " + method + CRLF + headers + "Content-Length: " + body.length()
                + CRLF + CRLF + body;
    }

    /** B writes to A. */
    private void message(String callId, String text) throws Exception {
        send(request("MESSAGE", A, callId, "Timestamp: " + System.currentTimeMillis() + CRLF + "X-iTelInfo: e2e=0;OCID="
                + callId + ";" + CRLF + "Content-Type: text/plain" + CRLF, text));
    }

    private int count(String sql, String... args) {
        try (Cursor c = DataHelper.getInstance(app).dbHelper.getReadableDatabase().rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    /** The row of the list that shows text, laid out as the screen shows it. */
    private View row(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.person_name);
            if (name != null && name.getText().toString().equals(text)) return list.getChildAt(i);
            if (name == null && ((TextView) list.getChildAt(i)).getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void thePhoneBooksContactsAreListedWithTheAppUsersMarked() throws Exception {
        Robolectric.buildService(ContactManagerServiceContact.class).create().startCommand(0, 1);
        waitFor(() -> count("select * from contacts") == 2);
        // the app asks the switch which of them use it (the profile tab starts this once the phone
        // book may be read)
        LastContacts.reset(app);
        waitFor(() -> count("select * from subscriber where number=?", B) == 1);

        AllContactActivity contacts = Robolectric.buildActivity(AllContactActivity.class).setup().get();
        RecyclerView list = contacts.findViewById(R.id.list);
        waitFor(() -> row(list, "Carol") != null && row(list, "Bob") != null);
        assertNotNull(((ImageView) row(list, "Bob").findViewById(R.id.contact_row_bubble_icon)).getDrawable());
        assertEquals(View.VISIBLE, row(list, "Bob").findViewById(R.id.contact_person_status_icon).getVisibility());
        assertNull(((ImageView) row(list, "Carol").findViewById(R.id.contact_row_bubble_icon)).getDrawable());
        assertEquals(View.GONE, row(list, "Carol").findViewById(R.id.contact_person_status_icon).getVisibility());
    }

    @Test
    public void theDirectoryFindsARegisteredUserAndAnEmptyQueryIsNotAsked() throws Exception {
        AllContactActivity contacts = Robolectric.buildActivity(AllContactActivity.class).setup().get();
        RecyclerView list = contacts.findViewById(R.id.list);
        // without a query the contact list offers no directory search
        assertNull(row(list, contacts.getString(R.string.directory_search)));
        ((EditText) contacts.findViewById(R.id.searchText)).setText("bob p");
        waitFor(() -> row(list, contacts.getString(R.string.directory_search)) != null);
        row(list, contacts.getString(R.string.directory_search)).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DirectorySearchActivity.class.getName(), intent.getComponent().getClassName());

        DirectorySearchActivity search = Robolectric.buildActivity(DirectorySearchActivity.class, intent).setup().get();
        ListView results = search.findViewById(R.id.list);
        waitFor(() -> results.getAdapter().getCount() == 1);
        assertEquals(B, search.adapter.getItem(0).number);
        assertEquals("Bob Peer", search.adapter.getItem(0).name);

        ((EditText) search.findViewById(R.id.searchText)).setText("  ");
        search.findViewById(R.id.btn_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(search.getString(R.string.enter_search_text), ShadowToast.getTextOfLatestToast());
        assertEquals("the earlier answer stays", 1, results.getAdapter().getCount());
    }

    @Test
    public void aBlockedUsersMessageIsRefusedUntilTheyAreUnblocked() throws Exception {
        // the chat's menu asks for the block
        Intent block = new Intent("CONTACT_BLOCK_ACTION").putExtra("BLOCK_CONTACT_NUMBER", B);
        LocalBroadcastManager.getInstance(app).sendBroadcast(block);
        waitFor(() -> DataHelper.getInstance(app).isBlocked(B));
        message("m1@127.0.0.1", "while blocked");
        await("SIP/2.0 403");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("select * from messages where messagecontent=?", "while blocked"));

        BlockedContactActivity blocked = Robolectric.buildActivity(BlockedContactActivity.class).setup().get();
        ListView list = blocked.findViewById(R.id.lv_blocked_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.ll_block_status).performClick();
        waitFor(() -> !DataHelper.getInstance(app).isBlocked(B));
        waitFor(() -> list.getAdapter().getCount() == 0);

        message("m2@127.0.0.1", "after unblocking");
        waitFor(() -> count("select * from messages where messagecontent=?", "after unblocking") == 1);
    }
}
