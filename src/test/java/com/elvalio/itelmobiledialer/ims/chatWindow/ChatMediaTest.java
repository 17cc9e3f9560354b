package com.elvalio.itelmobiledialer.ims.chatWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.media.MediaRecorder;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatHistoriesHolderActivity;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatListTest;
import com.elvalio.itelmobiledialer.ims.chatWindow.audio.AudioPlayer;
import com.elvalio.itelmobiledialer.ims.chatWindow.supportiveActivities.CaptionSetterActivity;
import com.elvalio.itelmobiledialer.ims.chatWindow.supportiveActivities.ContactShareActivity;
import com.elvalio.itelmobiledialer.ims.chatWindow.supportiveActivities.FullScreenImageGalleryActivity;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.AttachmentViewHolder;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.AudioBubbleHolder;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.ContactBubbleHolder;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.LocationHolder;
import com.elvalio.itelmobiledialer.xdatabase.CompositeDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The chat window with Bob, from the app's start: voice notes, locations, images and files, and
 * contact cards, each sent to Bob through the switch (files through the HTTP stand-in) and shown
 * as Bob sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest extends AppOnSwitch {
    private Peer bob;

    @After
    public void closeBob() {
        if (bob != null) bob.socket.close();
    }

    /** Starts the app; Bob's first message gives his chat a row, and the row opens the chat. */
    private ChatWindowActivity openChatFrom(String bobsFirst) throws Exception {
        ChatHistoriesHolderActivity chats = startOnChats(A);
        bob = new Peer(B, "pb");
        ChatListTest.receive(bob, "first@127.0.0.1", bobsFirst);
        host.waitUntil("Bob's chat", () -> !ChatListTest.rows(chats, 0).isEmpty(), 20000);
        host.tap(ChatListTest.rows(chats, 0).get(0));
        return host.waitFor(ChatWindowActivity.class, 20000);
    }

    /** The row the list shows for message row i (its holder), or null. */
    private static RecyclerView.ViewHolder row(ChatWindowActivity chat, int i) {
        return ((RecyclerView) chat.findViewById(R.id.rvMessages)).findViewHolderForAdapterPosition(i);
    }

    /** A column (content, file_path ...) of the stored message with that id. */
    private static String stored(String callerId, String column) {
        try (Cursor cursor = CompositeDb.MessageQueries.queryMessagesByCaller(callerId)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        }
    }

    /** Waits for the file of the message with that id to be downloaded, and gives what it holds. */
    private String downloaded(String callerId) throws Exception {
        host.waitUntil("the download", () -> stored(callerId, "file_path") != null && new File(stored(callerId, "file_path")).length() > 0, 20000);
        return new String(Files.readAllBytes(new File(stored(callerId, "file_path")).toPath()));
    }

    /** Bob sends a file he put at the file server; the text of the message is what Bob's app sends. */
    private void bobSendsFile(String callId, String name, byte[] bytes) throws Exception {
        Files.write(host.http.file(name).toPath(), bytes);
        ChatListTest.receive(bob, callId, "sendFILE:{{{" + name + ":::::caption{{}}}}}");
    }

    /** What the file server holds of the file a file message names. */
    private String uploaded(String message) throws Exception {
        String name = message.replaceAll("(?s).*sendFILE:\\{\\{\\{([^:]*):::::.*", "$1");
        return new String(Files.readAllBytes(host.http.file(name).toPath()));
    }

    @Test
    public void aVoiceNoteIsRecordedSentAndOneReceivedPlays() throws Exception {
        ChatWindowActivity chat = openChatFrom("hello");
        host.tap("ivRecord");
        MediaRecorder recorder = ReflectionHelpers.getField(chat, "recorder");
        // what the microphone gave the recorder's file
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), "voice".getBytes());
        host.tap("ivRecord");
        assertEquals("voice", uploaded(bob.await("MESSAGE", "sendFILE:{{{")));

        bobSendsFile("voice@127.0.0.1", "bob.m4a", "bob's voice".getBytes());
        assertEquals("bob's voice", downloaded("voice@127.0.0.1"));
        host.waitUntil("Bob's voice note", () -> row(chat, 2) instanceof AudioBubbleHolder, 20000);
        row(chat, 2).itemView.findViewById(R.id.ivPlayButton).performClick();
        assertTrue(AudioPlayer.getInstance().mediaPlayer.isPlaying());
        assertEquals(stored("voice@127.0.0.1", "file_path"), AudioPlayer.getInstance().currentMessage.path);
    }

    /** A voice note that could not be sent (the microphone gave nothing) is neither shown as sent nor counted unread. */
    @Test
    public void aVoiceNoteThatIsNotSentIsNotShownSent() throws Exception {
        openChatFrom("hello");
        host.tap("ivRecord");
        host.tap("ivRecord");
        host.back();
        ChatHistoriesHolderActivity chats = host.waitFor(ChatHistoriesHolderActivity.class, 20000);
        host.waitUntil("the note's row", () -> ChatListTest.rows(chats, 0).contains(chats.getString(R.string.ft_sending_ongoing)), 20000);
        assertEquals(View.GONE, chats.findViewById(R.id.tvUnreadCount).getVisibility());
    }

    @Test
    public void anImageWithACaptionAndAFileAreSentAndAReceivedFileShows() throws Exception {
        ChatWindowActivity chat = openChatFrom("hello");
        // the phone's camera takes the photo; its document picker gives notes.txt
        host.tap("ivAttach");
        host.tap("attachGallery");
        FullScreenImageGalleryActivity gallery = host.waitFor(FullScreenImageGalleryActivity.class, 20000);
        // the first tile takes a photo, which comes back selected
        ((RecyclerView) gallery.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivPreview).performClick();
        host.waitUntil("the photo", () -> ((TextView) gallery.findViewById(R.id.tvCount)).getText().toString().equals("1"), 20000);
        host.tap("ivNext");
        host.waitFor(CaptionSetterActivity.class, 20000);
        host.type("etCaption", "my cat");
        host.tap("ivSend");
        assertFalse(uploaded(bob.await("MESSAGE", "caption{{my cat}}")).isEmpty());

        host.waitFor(ChatWindowActivity.class, 20000);
        host.tap("ivAttach");
        host.tap("attachDocument");
        assertEquals("my notes", uploaded(bob.await("MESSAGE", ".txt:::::")));
        // the attach menu's camera hands its photo to the caption screen
        host.tap("ivAttach");
        host.tap("attachCamera");
        host.waitFor(CaptionSetterActivity.class, 20000);
        host.type("etCaption", "my dog");
        host.tap("ivSend");
        assertFalse(uploaded(bob.await("MESSAGE", "caption{{my dog}}")).isEmpty());

        bobSendsFile("file@127.0.0.1", "report.pdf", "bob's report".getBytes());
        assertEquals("bob's report", downloaded("file@127.0.0.1"));
        host.waitUntil("Bob's file", () -> row(chat, 3) instanceof AttachmentViewHolder, 20000);
    }

    /** A file Bob sends with a blank caption (his app then sends the name alone) is downloaded and shows. */
    @Test
    public void aFileReceivedWithoutACaptionIsDownloadedAndShows() throws Exception {
        // Bob wrote while the app was off: the chat list fetches that from the history, and the file comes after
        host = new AppHost();
        bob = new Peer(B, "pb");
        ChatListTest.receive(bob, "first@127.0.0.1", "hello");
        BooleanSupplier synced = host.heard("GENERIC_HISTORY_RECEIVED_ACTION");
        ChatHistoriesHolderActivity chats = startOnChats(A);
        host.waitUntil("the history", synced, 20000);
        Files.write(host.http.file("notes.txt").toPath(), "bob's notes".getBytes());
        ChatListTest.receive(bob, "plain@127.0.0.1", "sendFILE:{{{notes.txt}}}");
        assertEquals("bob's notes", downloaded("plain@127.0.0.1"));
        host.tap(ChatListTest.rows(chats, 0).get(0));
        ChatWindowActivity chat = host.waitFor(ChatWindowActivity.class, 20000);
        host.waitUntil("Bob's file", () -> row(chat, 1) instanceof AttachmentViewHolder, 20000);
    }

    @Test
    public void aContactCardIsSharedAndOneReceivedShows() throws Exception {
        ChatWindowActivity chat = openChatFrom("hello");
        host.tap("ivAttach");
        host.tap("attachContact");
        ContactShareActivity share = host.waitFor(ContactShareActivity.class, 20000);
        host.waitUntil("Bob and Carol", () -> host.screen().contains("Carol"), 20000);
        ListView contacts = (ListView) ((ViewGroup) share.findViewById(R.id.contactListHolder)).getChildAt(0);
        shadowOf(contacts).performItemClick(1);
        host.tap("ivSend");
        String card = uploaded(bob.await("MESSAGE", "Carol.vcf"));
        assertTrue(card, card.contains("FN:Carol") && card.contains("+7 912 345-00-03"));

        bobSendsFile("card@127.0.0.1", "dave.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dave\r\nTEL:+79123450004\r\nEND:VCARD\r\n".getBytes());
        downloaded("card@127.0.0.1");
        host.waitUntil("Bob's card", () -> row(chat, 2) instanceof ContactBubbleHolder
                && ((TextView) row(chat, 2).itemView.findViewById(R.id.tvContactName)).getText().toString().equals("Dave"), 20000);
        assertEquals("+79123450004", ((TextView) row(chat, 2).itemView.findViewById(R.id.tvContactNumber)).getText().toString());
    }

    @Test
    public void aLocationIsSharedAskedForAndShown() throws Exception {
        // the phone's location fix is 55.75, 37.62
        ChatWindowActivity chat = openChatFrom("location:{{59.93,30.31}}");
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
        assertTrue(stored("ask@127.0.0.1", "content").startsWith("askLocationUsed:{{{" + B));
    }
}
