package com.elvalio.itelmobiledialer.ims.chatHistory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppOnSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A chat hidden behind a PIN from the chat list's options: the list shows it again only while the
 * search field holds the right PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenChatTest extends AppOnSwitch {

    /** Long-presses the first chat and picks "Hide chat", which asks for the PIN. */
    void hideOrShow(ChatHistoriesHolderActivity chats, String pin) {
        RecyclerView list = chats.fragments.get(0).getView().findViewById(R.id.ims_history);
        list.getChildAt(0).performLongClick();
        shadowOf((AlertDialog) host.dialog()).clickOnItem(2);
        host.run(100);
        ((EditText) ((ViewGroup) host.view("type_your_pin_layout")).getChildAt(0)).setText(pin);
        host.tap("set_pin_button");
    }

    @Test
    public void aHiddenChatShowsOnlyForItsPin() throws Exception {
        ChatHistoriesHolderActivity chats = startOnChats(A);
        Peer bob = new Peer(B, "pb");
        ChatListTest.receive(bob, "m1@127.0.0.1", "a secret");
        host.waitUntil("the chat", () -> ChatListTest.rows(chats, 0).contains("a secret"), 20000);

        // the first PIN given hides the chat
        hideOrShow(chats, "1234");
        host.waitUntil("the chat hidden", () -> ChatListTest.rows(chats, 0).isEmpty(), 20000);

        host.type("etSearch", "9999");
        host.waitUntil("nothing for a wrong PIN", () -> ChatListTest.rows(chats, 0).isEmpty(), 20000);
        host.type("etSearch", "1234");
        host.waitUntil("the chat for its PIN", () -> ChatListTest.rows(chats, 0).contains("a secret"), 20000);

        // a wrong PIN does not show it again for good
        hideOrShow(chats, "4321");
        assertEquals(chats.getString(R.string.pin_does_not_match), ShadowToast.getTextOfLatestToast());
        host.type("etSearch", "");
        host.waitUntil("the chat still hidden", () -> ChatListTest.rows(chats, 0).isEmpty(), 20000);
        bob.socket.close();
    }
}
