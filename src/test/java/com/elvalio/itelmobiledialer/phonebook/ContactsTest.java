/*
 * Drives the app end to end as user A, signed in to the SIP switch that AppOnSwitch runs, with B
 * as a peer endpoint on it. The tests cover the mirrored phone book and which contacts use the
 * app, the directory search reached from the contact list, and blocking and then unblocking a
 * sender. Checks read the app's SQLite database directly through count. They read list rows
 * through row, which lays the RecyclerView out at a fixed size so that its children exist. Most
 * steps poll with host.waitUntil for up to 20 s, because the state changes only after the action
 * returns.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.BlockedContactActivity;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatHistoriesHolderActivity;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatListTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/**
 * The phone book, the directory search and blocking, from the app's start as A (AppOnSwitch), with
 * B a plain SIP endpoint at the switch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends AppOnSwitch {

    /**
     * Returns how many rows the query yields, or -1 when SQLite throws. Inside waitUntil a -1 just
     * fails that poll, so the wait continues until the table is back.
     */
    private int count(String sql, String... args) {
        // The try-with-resources closes the cursor on both the normal and the exception path.
        try (Cursor c = DataHelper.getInstance(host.app).dbHelper.getReadableDatabase().rawQuery(sql, args)) {
            return c.getCount();
        } catch (SQLiteException e) {
            // the mirroring swaps its new contacts table in by renames: between them there is none
            return -1;
        }
    }

    /** The row of the list that shows text, laid out as the screen shows it. */
    private View row(RecyclerView list, String text) {
        // A RecyclerView has no child views until it is measured and laid out. Only rows that fit
        // in the exact 480 by 1600 area become children, so the text searched for must fall within
        // that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // A contact row holds a person_name TextView, and its text is compared. A row without one
        // is read as a TextView itself, as the directory search row is. If no child matches, the
        // method returns null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.person_name);
            if (name != null && name.getText().toString().equals(text)) return list.getChildAt(i);
            if (name == null && ((TextView) list.getChildAt(i)).getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void thePhoneBooksContactsAreListedWithTheAppUsersMarked() throws Exception {
        startOnChats(A);
        new Peer(B, "pb");
        // This waits for exactly three mirrored rows. During the table swap count gives -1, which
        // simply keeps the wait polling.
        host.waitUntil("the phone book mirrored", () -> count("select * from contacts") == 3, 20000);
        // the profile tab asks the switch which of them use the app once the phone book may be read
        host.tab(host.app.getString(R.string.tab_profile));
        host.waitUntil("B known as an app user", () -> count("select * from subscriber where number=?", B) == 1, 20000);

        host.tab(host.app.getString(R.string.tab_contacts));
        RecyclerView list = host.waitFor(AllContactActivity.class, 20000).findViewById(R.id.list);
        // The wait re-runs row on each poll, laying the list out again, so rows bound after the
        // first try are found. Both rows must exist before their icons are read.
        host.waitUntil("Bob and Carol listed", () -> row(list, "Carol") != null && row(list, "Bob") != null, 20000);
        // An app user, Bob, shows a bubble drawable and a visible status icon. Carol, who does not
        // use the app, has no drawable and her status icon is GONE.
        assertNotNull(((ImageView) row(list, "Bob").findViewById(R.id.contact_row_bubble_icon)).getDrawable());
        assertEquals(View.VISIBLE, row(list, "Bob").findViewById(R.id.contact_person_status_icon).getVisibility());
        assertNull(((ImageView) row(list, "Carol").findViewById(R.id.contact_row_bubble_icon)).getDrawable());
        assertEquals(View.GONE, row(list, "Carol").findViewById(R.id.contact_person_status_icon).getVisibility());
    }

    @Test
    public void theDirectoryFindsARegisteredUserAndAnEmptyQueryIsNotAsked() throws Exception {
        startOnChats(A);
        new Peer(B, "pb", "Bob Peer");
        host.tab(host.app.getString(R.string.tab_contacts));
        AllContactActivity contacts = host.waitFor(AllContactActivity.class, 20000);
        RecyclerView list = contacts.findViewById(R.id.list);
        String directorySearch = contacts.getString(R.string.directory_search);
        // without a query the contact list offers no directory search
        assertNull(row(list, directorySearch));
        // Once a query is typed, the list gains a row whose text is the directory_search string.
        // The row is found by that text, not by an id.
        host.type("searchText", "bob p");
        host.waitUntil("the directory search row", () -> row(list, directorySearch) != null, 20000);
        row(list, directorySearch).performClick();

        DirectorySearchActivity search = host.waitFor(DirectorySearchActivity.class, 20000);
        ListView results = search.findViewById(R.id.list);
        // The adapter must hold exactly one result, B, with the number and display name B
        // registered with.
        host.waitUntil("B found", () -> results.getAdapter().getCount() == 1, 20000);
        assertEquals(B, search.adapter.getItem(0).number);
        assertEquals("Bob Peer", search.adapter.getItem(0).name);

        // A query of only spaces is refused on the screen with a toast. The earlier single result
        // stays in the adapter instead of being cleared.
        host.type("searchText", "  ");
        host.tap("btn_search");
        assertEquals(search.getString(R.string.enter_search_text), ShadowToast.getTextOfLatestToast());
        assertEquals("the earlier answer stays", 1, results.getAdapter().getCount());
    }

    @Test
    public void aBlockedUsersMessageIsRefusedUntilTheyAreUnblocked() throws Exception {
        ChatHistoriesHolderActivity chats = startOnChats(A);
        Peer bob = new Peer(B, "pb");
        openChat(chats, bob, "m1@127.0.0.1", "hello from bob");
        // the chat's menu blocks him
        host.tap("btnMenu");
        host.tap("block");
        // The block is confirmed in the database before B sends again, so the refusal below is
        // tested against a stored block.
        host.waitUntil("the block", () -> DataHelper.getInstance(host.app).isBlocked(B), 20000);
        ChatListTest.receive(bob, "m2@127.0.0.1", "while blocked");
        // The app must answer B's MESSAGE with a 403 while B is blocked.
        bob.await("SIP/2.0 403", "m2@127.0.0.1");
        // Running 300 ms after the 403 gives any late save time to land before the table is
        // asserted to hold no such row. This assert does not poll, so a -1 from count would fail
        // it.
        host.run(300);
        assertEquals(0, count("select * from messages where messagecontent=?", "while blocked"));

        // the profile's settings list the blocked users; a tap unblocks
        host.back();
        host.tab(host.app.getString(R.string.tab_profile));
        host.tap("rl_settings");
        host.tap("settings_blocked_contacts");
        ListView list = host.waitFor(BlockedContactActivity.class, 20000).findViewById(R.id.lv_blocked_list);
        host.waitUntil("B listed", () -> list.getAdapter().getCount() == 1, 20000);
        // Tapping the row's block status unblocks B. The wait needs both the database flag cleared
        // and the list emptied.
        host.tap("ll_block_status");
        host.waitUntil("the unblock", () -> !DataHelper.getInstance(host.app).isBlocked(B) && list.getAdapter().getCount() == 0, 20000);

        // A message sent after unblocking must be stored again, which shows the block is lifted
        // and not only hidden from the list.
        ChatListTest.receive(bob, "m3@127.0.0.1", "after unblocking");
        host.waitUntil("the message", () -> count("select * from messages where messagecontent=?", "after unblocking") == 1, 20000);
    }
}
