package com.elvalio.itelmobiledialer.ims.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An SMS to a phone contact, started from the chat list's new-SMS screen and written in the SMS
 * chat it opens, goes out through the switch stand-in's SMS address.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsChatTest extends AppOnSwitch {

    @Test
    public void anSmsToAContactGoesOutThroughTheSwitch() throws Exception {
        // the phone book holds Bob and Carol; Carol has no account
        startOnChats(A);
        host.tap("btnNewChat");
        host.tap("openSMSChat");
        host.waitFor(CreateSMSGroupActivity.class, 20000);
        host.waitUntil("Carol in the list", () -> host.screen().contains("Carol"), 20000);
        host.tap("Carol");
        host.tap("group_done_field");
        host.waitFor(ChatWindowActivity.class, 10000);
        host.type("etMessage", "see you at six");
        host.tap("ivSend");
        host.waitUntil("the SMS at the switch", () -> !host.switchServer.sms.isEmpty(), 20000);
        assertEquals(C, host.switchServer.sms.get(0)[0]);
        assertTrue(host.switchServer.sms.get(0)[1].endsWith("see you at six"));
    }
}
