package com.elvalio.itelmobiledialer.ims.chatWindow.stickers;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatHistoriesHolderActivity;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatListTest;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Stickers and GIFs, from the app's start: the sticker Bob sends shows in his chat, and there a sticker of the
 * sticker panel and a GIF that the GIF search (the HTTP stand-in's) found reach Bob.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerAndGifTest extends AppOnSwitch {

    /** The first item of a panel's list once it is loaded (takes taps). */
    View first(int listId) {
        host.waitUntil("the panel's first item", () -> {
            RecyclerView.ViewHolder first = ((RecyclerView) host.top().findViewById(listId)).findViewHolderForAdapterPosition(0);
            return first != null && first.itemView.hasOnClickListeners();
        }, 20000);
        return ((RecyclerView) host.top().findViewById(listId)).findViewHolderForAdapterPosition(0).itemView;
    }

    /** A row of the chat draws that sticker. */
    static boolean shows(ChatWindowActivity chat, int sticker) {
        RecyclerView list = chat.findViewById(R.id.rvMessages);
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView preview = list.getChildAt(i).findViewById(R.id.ivPreview);
            if (preview != null && preview.getDrawable() != null && shadowOf(preview.getDrawable()).getCreatedFromResId() == sticker) return true;
        }
        return false;
    }

    @Test
    public void bobsStickerShowsAndAStickerAndASearchedGifReachHim() throws Exception {
        ChatHistoriesHolderActivity chats = startOnChats(A);
        Peer bob = new Peer(B, "pb");
        ChatListTest.receive(bob, "s1@127.0.0.1", "static_sticker:{{b33}}");
        host.waitUntil("Bob's chat", () -> !ChatListTest.rows(chats, 0).isEmpty(), 20000);
        host.tap(ChatListTest.rows(chats, 0).get(0));
        ChatWindowActivity chat = host.waitFor(ChatWindowActivity.class, 20000);
        host.waitUntil("Bob's sticker", () -> shows(chat, R.drawable.b33), 20000);

        host.tap("ivStickers");
        first(R.id.rvStickers).performClick();
        bob.await("MESSAGE", CRLF + CRLF + "static_sticker:{{b32}}");

        // the GIF panel opens on the trending GIFs; what is typed then searches
        host.tap("ivGif");
        first(R.id.rvGifList);
        host.type("etMessage", "cat");
        first(R.id.rvGifList).performClick();
        bob.await("MESSAGE", CRLF + CRLF + "animated_gif:{{w=64;h=48;LINK=" + host.http.baseUrl() + "/gif/files/cat.gif}}");
        bob.socket.close();
    }
}
