package com.elvalio.itelmobiledialer.ims.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An SMS to a phone contact, started from the chat list's new-SMS screen and written in the SMS
 * chat it opens, goes out through the switch stand-in's SMS address; so does an SMS group's, to
 * its members. Each stays in its chat, marked sent by the switch's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsChatTest extends AppOnSwitch {

    private int sent(String table, String text) {
        try (Cursor c = DataHelper.getInstance(host.app).dbHelper.getReadableDatabase()
                .rawQuery("select * from " + table + " where messagecontent=? and deliverystatus=200", new String[]{text})) {
            return c.getCount();
        }
    }

    /** From the chat list's new-SMS screen, the contacts picked; Done opens their chat (or the group's naming). */
    private void pick(String... names) {
        host.tap("btnNewChat");
        host.tap("openSMSChat");
        host.waitFor(CreateSMSGroupActivity.class, 20000);
        host.waitUntil("Carol in the list", () -> host.screen().contains("Carol"), 20000);
        for (String name : names) host.tap(name);
        host.tap("group_done_field");
    }

    private void send(String text) {
        host.waitFor(ChatWindowActivity.class, 10000);
        host.type("etMessage", text);
        host.tap("ivSend");
        host.waitUntil("the SMS at the switch", () -> host.switchServer.sms.size() == 1, 20000);
        host.waitUntil("the SMS in its chat", () -> host.screen().contains(text), 10000);
    }

    @Test
    public void anSmsToAContactOrAGroupGoesOutThroughTheSwitchAndStaysInItsChat() throws Exception {
        // the phone book holds Bob and Carol; Carol has no account
        startOnChats(A);
        pick("Carol");
        send("see you at six");
        assertEquals(C, host.switchServer.sms.get(0)[0]);
        assertTrue(host.switchServer.sms.get(0)[1].endsWith("see you at six"));
        host.waitUntil("the SMS marked sent", () -> sent("messages", "see you at six") == 1, 10000);

        host.back();
        host.switchServer.sms.clear();
        pick("Bob", "Carol");
        host.waitFor(CreateGroupFinalizeActivity.class, 10000);
        host.type("group_group_name_field", "friends");
        host.tap("group_done_field_2");
        send("dinner at eight");
        String to = host.switchServer.sms.get(0)[0];
        assertTrue(to, to.contains(B) && to.contains(C));
        host.waitUntil("the group's SMS marked sent", () -> sent("group_messages", "dinner at eight") == 1, 10000);
    }
}
