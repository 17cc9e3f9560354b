package com.elvalio.itelmobiledialer.ims.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An SMS to a phone contact, started from the chat list's "new SMS" screen and written in the SMS
 * chat it opens, goes out through the switch stand-in's SMS address.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsChatTest extends AppOnSwitch {

    @Test
    public void anSmsToAContactGoesOutThroughTheSwitch() throws Exception {
        register("79001110000");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a phone contact without the app, as the contact import stores it
        ContentValues bob = new ContentValues();
        bob.put("contact_id", 7);
        bob.put("name", "Bob");
        bob.put("number", "+7 900 111 22 33");
        bob.put("processed_number", "79001112233");
        bob.put("lookup_key", "lk-bob");
        DataHelper.getInstance(app).dbHelper.getWritableDatabase().insert("contacts", null, bob);

        CreateSMSGroupActivity picker = Robolectric.buildActivity(CreateSMSGroupActivity.class,
                new Intent().putExtra("IS_SMS_CHAT", true).putExtra("group_type", 2)).setup().get();
        RecyclerView contacts = picker.findViewById(R.id.group_recyclerView);
        waitFor(() -> contacts.getChildCount() == 1);
        contacts.getChildAt(0).findViewById(R.id.group_row_layout).performClick();
        picker.findViewById(R.id.group_done_field).performClick();

        // one contact picked: its SMS chat opens
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertTrue(chat.getBooleanExtra("KEY_IS_SMS_CHAT", false));
        ChatWindowActivity window = Robolectric.buildActivity(ChatWindowActivity.class, chat).setup().get();
        ((EditText) window.findViewById(R.id.etMessage)).setText("see you at six");
        window.findViewById(R.id.ivSend).performClick();

        waitFor(() -> !switchServer.sms.isEmpty());
        assertEquals("79001112233", switchServer.sms.get(0)[0]);
        assertTrue(switchServer.sms.get(0)[1].endsWith("see you at six"));
    }
}
