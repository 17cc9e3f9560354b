package com.elvalio.itelmobiledialer.ims.chatWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatHistoriesHolderActivity;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatListTest;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.LocationHolder;
import com.elvalio.itelmobiledialer.xdatabase.CompositeDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The chat window with Bob, from the app's start: voice notes, locations, images and files, and
 * contact cards, each sent to Bob through the switch (files through the HTTP stand-in) and shown
 * as Bob sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest extends AppOnSwitch {
    private Peer bob;

    /** Starts the app; Bob's first message gives his chat a row, and the row opens the chat. */
    private ChatWindowActivity openChatFrom(String bobsFirst) throws Exception {
        ChatHistoriesHolderActivity chats = startOnChats(A);
        bob = new Peer(B, "pb");
        ChatListTest.receive(bob, "first@127.0.0.1", bobsFirst);
        host.waitUntil("Bob's chat", () -> !ChatListTest.rows(chats, 0).isEmpty(), 20000);
        host.tap(ChatListTest.rows(chats, 0).get(0));
        return host.waitFor(ChatWindowActivity.class, 5000);
    }

    /** The row the list shows for message row i (its holder), or null. */
    private static RecyclerView.ViewHolder row(ChatWindowActivity chat, int i) {
        return ((RecyclerView) chat.findViewById(R.id.rvMessages)).findViewHolderForAdapterPosition(i);
    }

    /** The stored content of the message with that id. */
    private static String content(String callerId) {
        try (Cursor cursor = CompositeDb.MessageQueries.queryMessagesByCaller(callerId)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("content")) : null;
        }
    }

    @Test
    public void aLocationIsSharedAskedForAndShown() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        ChatWindowActivity chat = openChatFrom("location:{{59.93,30.31}}");
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        host.waitUntil("Bob's location", () -> row(chat, 0) instanceof LocationHolder, 20000);

        host.tap("ivAttach");
        host.tap("attachLocation");
        bob.await("MESSAGE", "location:{{55.75,37.62}}");
        host.tap("ivAttach");
        host.tap("attachAskLocation");
        bob.await("MESSAGE", "askLocation:{{{" + A + "||");

        // Bob asks for the location; answered once, his request is marked used
        ChatListTest.receive(bob, "ask@127.0.0.1", "askLocation:{{{" + B + "||1700000000.0}}}");
        host.waitUntil("Bob's request", () -> row(chat, 3) != null, 20000);
        row(chat, 3).itemView.findViewById(R.id.ivPreview).performClick();
        host.tap("btnShareOnce");
        bob.await("MESSAGE", "location:{{55.75,37.62}}");
        assertTrue(content("ask@127.0.0.1").startsWith("askLocationUsed:{{{" + B));
        bob.socket.close();
    }
}
