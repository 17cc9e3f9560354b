/*
 * Tests the database layer under Robolectric by writing through DataHelper and reading back
 * through the xdatabase stores (CompositeDb, MessageDatabase, GroupLookup, BlockContacts,
 * MessageStatusDatabase) over one file. Before each test, open stores the user's number and
 * country code in DialerPref, clears the static DialerDatabase helper by reflection and takes a
 * new DataHelper for the new application. notified collects the content URIs the app reported as
 * changed, and PhoneBook supplies the phone book rows that the contact rebuild reads. Within each
 * test, a message is saved before any update that looks it up by caller ID.
 */
package com.elvalio.itelmobiledialer.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.Group;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.GroupLookup;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;
import com.elvalio.itelmobiledialer.service.burn.BurnLoadTask;
import com.elvalio.itelmobiledialer.service.burn.BurnMessageHelper;
import com.elvalio.itelmobiledialer.xdatabase.BlockContacts;
import com.elvalio.itelmobiledialer.xdatabase.CompositeDb;
import com.elvalio.itelmobiledialer.xdatabase.ContactDatabase;
import com.elvalio.itelmobiledialer.xdatabase.DialerDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageStatusDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The database layer as the app uses it: DataHelper and the xdatabase stores over one file.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * The user's own number, also written to DialerPref as username in open.
     */
    static final String ME = "8801711000001";
    static final String BOB = "8801711000002";
    /**
     * The phone book below names this number "Bob", so reads of CAROL's number come back with that
     * name.
     */
    static final String CAROL = "8801711000003";
    Application app;
    DataHelper db;

    @Before
    public void open() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Country code 880 matches the 880 prefix of all three numbers.
        app.getSharedPreferences("DialerPref", 0).edit().putString("username", ME).putInt("user_country_code", 880).commit();
        // the stores are static and opened once per process; each test has a new application
        java.lang.reflect.Field helper = DialerDatabase.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        // Clearing the static helper makes the stores open again for this test's application
        // instead of the previous test's.
        helper.set(null, null);
        db = DataHelper.resetInstance(app);
    }

    List<Uri> notified() {
        // Every URI the shadow content resolver recorded for this application, in order, so checks
        // see every change notified since the test began.
        List<Uri> uris = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri n : shadowOf(app.getContentResolver()).getNotifiedUris()) {
            uris.add(n.uri);
        }
        return uris;
    }

    /**
     * Stamps the entry with the current time; the tests use type 0 for a message the user sent and
     * 1 for one received.
     */
    static MessageEntry message(String callerId, String number, short type, String content) {
        MessageEntry e = new MessageEntry();
        e.callerId = callerId;
        e.number = number;
        e.type = type;
        e.content = content;
        e.time = System.currentTimeMillis();
        return e;
    }

    /** The phone book the contact import reads. */
    public static final class PhoneBook extends AppHost.Store {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows are built against the requested projection; MatrixCursor.addRow rejects a row
            // whose length differs from the column count, so each row's six values have to match
            // it.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(Phone.CONTENT_URI)) {
                // Phone rows are returned for the phones URI and one email row for the emails URI;
                // any other URI gets an empty cursor.
                cursor.addRow(new Object[]{"8801711000002", "Alice", "lk-alice", "7", 1, null});
                cursor.addRow(new Object[]{"8801711000003", "Bob", "lk-bob", "8", 0, null});
            } else if (uri.equals(Email.CONTENT_URI)) {
                cursor.addRow(new Object[]{"carol@example.com", "Carol", "lk-carol", "9", 0, null});
            }
            return cursor;
        }
    }

    @Test
    public void savesAndReadsBackWhatTheAppStores() {
        // contacts come from the phone book; a subscriber is a contact on the service
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        ContactDatabase.ContactTableBuilder.rebuildContactsTable();
        db.addSubscriber("8801711000002");
        assertTrue(notified().contains(DataHelper.contactsUri));
        assertTrue(notified().contains(DataHelper.subscriberUri));
        // "Bo" matches the "Bob" row, which has CAROL's number.
        Cursor contacts = db.searchContacts("Bo");
        assertTrue(contacts.moveToFirst());
        assertEquals("Bob", contacts.getString(contacts.getColumnIndex("name")));
        assertTrue(db.searchContacts("Carol").moveToFirst());
        // "Ali" finds 8801711000002 because the phone book names it Alice and it was just added as
        // a subscriber.
        Cursor subscribers = db.searchSubscribers("Ali");
        assertTrue(subscribers.moveToFirst());
        assertEquals("8801711000002", subscribers.getString(subscribers.getColumnIndex("subscribed_number")));

        // a sent and a received message, read back as the chat window reads them
        db.saveMessage(message("c1", "8801711000002", (short) 0, "hello"), true);
        db.saveMessage(message("c2", "8801711000002", (short) 1, "hi back"), true);
        assertTrue(notified().contains(DataHelper.MESSAGES_URI));
        // c2 was saved with type 1, so it reads back as received.
        Cursor cursor = CompositeDb.MessageQueries.queryMessagesByCaller("c2");
        assertTrue(cursor.moveToFirst());
        ChatMessage received = new ChatMessage(cursor);
        assertEquals("hi back", received.content);
        assertEquals(1, received.messageType);
        assertEquals(MimeType.Text, received.mimeType);
        Cursor history = db.loadMainHistory();
        // Both messages are with the same number, and the main history shows one row.
        assertEquals(1, history.getCount());

        // a group the user is in, and a message to it
        db.createGroup("g1", "Team", ME + ";8801711000002;8801711000003", 1, "1", 0);
        assertTrue(notified().contains(DataHelper.groupsUri));
        Group group = GroupLookup.findGroup("g1");
        assertEquals("Team", group.name);
        assertEquals(2, group.memberCountButMe);
        MessageEntry toGroup = message("c3", ME, (short) 0, "hello team");
        toGroup.groupId = "g1";
        toGroup.isGroup = true;
        db.saveGroupMessage(toGroup, true);
        Cursor groupMessage = CompositeDb.MessageQueries.queryMessagesByCaller("c3");
        assertTrue(groupMessage.moveToFirst());
        assertEquals("g1", groupMessage.getString(groupMessage.getColumnIndex("groupid")));

        // a blocked number, seen by both DataHelper and the block store
        db.addBlockContact("8801711000003");
        assertTrue(notified().contains(DataHelper.BLOCK_URI));
        assertTrue(BlockContacts.isBlocked("8801711000003"));
        Cursor blocked = db.getBlockedContacts();
        assertTrue(blocked.moveToFirst());
        // The blocked number is CAROL's, which the phone book names "Bob".
        assertEquals("Bob", blocked.getString(blocked.getColumnIndex("name")));
        db.deleteBlockContact("8801711000003");
        assertFalse(db.isBlocked("8801711000003"));
    }

    long delivery(String callerId) {
        // Reads the first row for the caller ID; the message must already be saved, or moveToFirst
        // fails and the column read throws.
        Cursor cursor = CompositeDb.MessageQueries.queryMessagesByCaller(callerId);
        cursor.moveToFirst();
        return cursor.getLong(cursor.getColumnIndex("deliverystatus"));
    }

    @Test
    public void deliveryStatusMovesOnlyForward() {
        MessageEntry sent = message("s1", BOB, (short) 0, "hello");
        db.saveMessage(sent, true);
        // 3210 is set first, and the later 200 must not replace it: the status stays at 3210.
        db.updateMessageDeliveryStatus("s1", 3210);
        // a delivery report that arrives after the seen report
        db.updateMessageDeliveryStatus("s1", 200);
        assertEquals(3210, delivery("s1"));

        // a scheduled message that goes out takes its send time as its date
        MessageEntry scheduled = message("s2", BOB, (short) 0, "later");
        // Scheduled 60 s ahead; when its 200 report comes, the date takes this time and
        // futuresendtime is cleared to 0.
        scheduled.futureSendTime = scheduled.time + 60000;
        db.saveMessage(scheduled, true);
        db.updateMessageDeliveryStatus("s2", 200);
        Cursor cursor = MessageDatabase.MessageQuery.getMessagesByCaller("s2");
        assertTrue(cursor.moveToFirst());
        assertEquals(scheduled.futureSendTime, cursor.getLong(cursor.getColumnIndex("date")));
        assertEquals(0, cursor.getLong(cursor.getColumnIndex("futuresendtime")));

        // a text that could not go out is kept for the retry until it is reported sent
        Conversation offline = new Conversation();
        offline.number = BOB;
        offline.callerId = "s3";
        // The content is the sender's number, a newline, then the text; only the text after the
        // newline is stored, "retry me".
        offline.content = ME + "\nretry me";
        db.saveMessage(offline);
        Cursor failed = db.getFailedMessages();
        assertTrue(failed.moveToFirst());
        assertEquals("retry me", failed.getString(failed.getColumnIndex("messagecontent")));
        // A status of 1 stores delivery status 200 and takes the message off the failed list.
        db.updateDeliveryStatus("s3", 1);
        assertEquals(200, delivery("s3"));
        assertEquals(0, db.getFailedMessages().getCount());
    }

    @Test
    public void burnTimers() throws Exception {
        // the service loads the stored timers when it starts
        new BurnLoadTask(new BurnMessageHelper(app)).execute().get();
        MessageEntry sent = message("b1", BOB, (short) 0, "burn me");
        // 30 s are stored as 30000 ms of burn_time, and the timer entry is set at least 30000 ms
        // after the delivery report.
        sent.burnTimeInSec = 30;
        db.saveMessage(sent, true);
        long before = System.currentTimeMillis();
        db.updateMessageDeliveryStatus("b1", 200);
        Cursor timers = db.getBurnMessageInfo();
        assertTrue(timers.moveToFirst());
        assertEquals("b1", timers.getString(timers.getColumnIndex("callerid")));
        assertEquals(30000, timers.getInt(timers.getColumnIndex("burn_time")));
        assertTrue(timers.getLong(timers.getColumnIndex("burn_entry_time")) >= before + 30000);
        assertTrue(notified().contains(DataHelper.burnMessageInfoUri));

        // a received burn message starts its timer only once it is delivered or seen
        MessageEntry received = message("b2", BOB, (short) 1, "burn me too");
        received.burnTimeInSec = 30;
        db.saveMessage(received, true);
        // b2 is neither delivered nor seen, so no timer is added and only b1's remains.
        db.burnMessageIfNeeded("b2");
        assertEquals(1, db.getBurnMessageInfo().getCount());

        // a burn message whose time ran out is not stored again from the history
        MessageEntry expired = message("b3", BOB, (short) 1, "gone");
        // Sent 60 s ago with a 5 s burn time, it ran out 55 s ago, so saveMessages leaves it out.
        expired.time -= 60000;
        expired.burnTimeInSec = 5;
        ArrayList<MessageEntry> history = new ArrayList<>();
        history.add(expired);
        db.saveMessages(history, true);
        assertFalse(CompositeDb.MessageQueries.queryMessagesByCaller("b3").moveToFirst());
    }

    @Test
    public void groupMembership() {
        // An empty name becomes "Group"; the empty member between ";;" and ME itself are left out,
        // leaving BOB and CAROL.
        db.createGroup("g2", "", ME + ";" + BOB + ";;" + CAROL, 1, null, 0);
        Group group = GroupLookup.findGroup("g2");
        assertEquals("Group", group.name);
        assertArrayEquals(new String[]{BOB, CAROL}, group.allOtherMembersNumberButMe);

        // a group message counts as seen by all once every other member has seen it
        MessageEntry sent = message("gm1", ME, (short) 0, "hello all");
        sent.groupId = "g2";
        sent.isGroup = true;
        db.saveGroupMessage(sent, true);
        MessageStatusDatabase.MessageStatusWriter.markSeen("gm1", BOB, System.currentTimeMillis());
        // Only BOB has seen it so far; CAROL's mark below completes the set.
        assertFalse(db.allGroupMessagesEligible("gm1"));
        MessageStatusDatabase.MessageStatusWriter.markSeen("gm1", CAROL, System.currentTimeMillis());
        assertTrue(db.allGroupMessagesEligible("gm1"));

        // leaving keeps the group and its messages; being added again makes the user a member
        db.leaveGroup("g2");
        // Leaving sets the member flag to 0 but keeps the group's messages.
        assertEquals(0, db.getMemberFlag("g2"));
        assertTrue(CompositeDb.MessageQueries.queryMessagesByCaller("gm1").moveToFirst());
        // Creating the same group id again sets the flag back to 1 and replaces the member list,
        // so only BOB counts besides ME.
        db.createGroup("g2", "Team", ME + ";" + BOB, 1, null, 0);
        assertEquals(1, db.getMemberFlag("g2"));
        assertEquals(1, GroupLookup.findGroup("g2").memberCountButMe);
    }
}
