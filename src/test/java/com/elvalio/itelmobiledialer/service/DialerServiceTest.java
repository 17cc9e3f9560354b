package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatListTest;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DialerService as the splash screen starts it for a signed-up user: it registers, registers
 * anew when the network changes, keeps the registration alive, sends what a screen hands it and
 * saves and notifies what comes in.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerServiceTest extends AppOnSwitch {
    private int count(String sql, String... args) {
        try (Cursor c = DataHelper.getInstance(host.app).dbHelper.getReadableDatabase().rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    private boolean notified(String text) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
        return false;
    }

    @Test
    public void theServiceRegistersKeepsItAliveAndCarriesMessagesBothWays() throws Exception {
        // The switch grants a registration for 10 s only.
        host = new AppHost();
        host.switchServer.maxExpires = 10;
        startOnChats(A);
        Peer bob = new Peer(B, "pb");

        // The phone had another address before the network changed: the service registers anew from the current one.
        String before = host.switchServer.registration(A);
        SIPProvider.localIp = "10.0.0.9";
        host.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        host.waitUntil("a new registration", () -> !before.equals(host.switchServer.registration(A)), 10000);
        long granted = System.currentTimeMillis();

        // the chat window's outgoing text, as it hands it to the service
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("outgoingmessage", new String[]{B, "lunch at one?", "", "0"}));
        bob.await("MESSAGE", "lunch at one?");

        ChatListTest.receive(bob, "s1@127.0.0.1", "yes, see you");
        host.waitUntil("the message saved", () -> count("select * from messages where number=? and messagecontent=? and messagetype=1",
                B, "yes, see you") == 1, 20000);
        host.waitUntil("its notification", () -> notified("yes, see you"), 20000);

        // The 10 s granted have passed: the registration lives on only if the service renewed it.
        host.waitUntil("the grant's end", () -> System.currentTimeMillis() > granted + 11000, 15000);
        assertTrue(host.switchServer.isRegistered(A));
        bob.socket.close();
    }
}
