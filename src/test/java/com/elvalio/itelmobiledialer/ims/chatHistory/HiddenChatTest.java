package com.elvalio.itelmobiledialer.ims.chatHistory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppOnSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A chat hidden behind a PIN from the chat list's options: the list shows it again only while the
 * search field holds the right PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenChatTest extends AppOnSwitch {

    /** Types pin into the open PIN dialog and presses its button. */
    static void enterPin(String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.type_your_pin_layout)).getChildAt(0)).setText(pin);
        dialog.findViewById(R.id.set_pin_button).performClick();
    }

    static void hideOrShow(ChatHistoriesHolderActivity chats) {
        RecyclerView list = chats.fragments.get(0).getView().findViewById(R.id.ims_history);
        list.getChildAt(0).performLongClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
    }

    @Test
    public void aHiddenChatShowsOnlyForItsPin() throws Exception {
        register(ChatListTest.A);
        Peer bob = new Peer(ChatListTest.B, "pb");
        ChatHistoriesHolderActivity chats = ChatListTest.openChats();
        new ChatListTest().receive(bob, "m1@127.0.0.1", "a secret");
        waitFor(() -> ChatListTest.rows(chats, 0).contains("a secret"));

        // the first PIN given hides the chat
        hideOrShow(chats);
        enterPin("1234");
        waitFor(() -> ChatListTest.rows(chats, 0).isEmpty());

        EditText search = chats.findViewById(R.id.etSearch);
        search.setText("9999");
        waitFor(() -> ChatListTest.rows(chats, 0).isEmpty());
        search.setText("1234");
        waitFor(() -> ChatListTest.rows(chats, 0).contains("a secret"));

        // a wrong PIN does not show it again for good
        hideOrShow(chats);
        enterPin("4321");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chats.getString(R.string.pin_does_not_match), ShadowToast.getTextOfLatestToast());
        search.setText("");
        waitFor(() -> ChatListTest.rows(chats, 0).isEmpty());
        bob.socket.close();
    }
}
