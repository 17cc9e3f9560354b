/*
 * Sends the app's SMS receiver a hand-built SMS-DELIVER PDU in an SMS_RECEIVED broadcast. It
 * checks that the text lands once in the messages table and appears as a single conversation, even
 * when the same broadcast arrives twice. pdu writes the address in swapped-nibble digit pairs and
 * packs the text as 7-bit septets.
 */
package com.elvalio.itelmobiledialer.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.elvalio.itelmobiledialer.database.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {

    /** An SMS-DELIVER PDU from an international number, the text in the GSM 7-bit alphabet. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(4);
        // The address length counts digits, not bytes: it is 13 for 8801711000002, though only 7
        // bytes of digits follow.
        out.write(from.length());
        out.write(0x91);
        // Each byte holds two digits, with the second digit in the high nibble, so an odd count is
        // padded with F. For 8801711000002F the first pair 8,8 writes 0x88, the next pair 0,1
        // writes 0x10, and the last pair 2,F writes 0xF2.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0);
        out.write(0);
        out.write(new byte[]{0x42, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // The user data length counts septets, one per character, not bytes. "hello there" gives
        // 11, which packs into 77 bits, that is 10 bytes.
        out.write(text.length());
        int bits = 0, acc = 0;
        // Each character's 7 bits are ORed in above the bits still pending, and whole bytes are
        // flushed low end first. This relies on the characters having the same code in the 7-bit
        // alphabet, which holds for the lowercase letters and space used here.
        for (char c : text.toCharArray()) {
            acc |= c << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        // Leftover bits go out in one last, partly filled byte: 5 bits for an 11-character text.
        if (bits > 0) out.write(acc & 0xFF);
        return out.toByteArray();
    }

    @Test
    public void aDeviceSmsIsCopiedOnceIntoTheChats() {
        Application app = RuntimeEnvironment.getApplication();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("8801711000002", "hello there")});
        app.sendBroadcast(sms);
        // Idling the looper for a second lets the first copy be stored before the identical
        // broadcast is sent again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the same SMS delivered again adds no row
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();

        DataHelper db = DataHelper.getInstance(app);
        assertEquals(1, db.dbHelper.getReadableDatabase().rawQuery("SELECT * FROM messages", null).getCount());
        Cursor chats = db.getConversations();
        assertEquals(1, chats.getCount());
        chats.moveToFirst();
        // The single conversation row must give the sender's number as written into the PDU and
        // the text unpacked back from the septets.
        assertEquals("8801711000002", chats.getString(chats.getColumnIndex("number")));
        assertEquals("hello there", chats.getString(chats.getColumnIndex("messagecontent")));
        assertEquals(4, chats.getInt(chats.getColumnIndex("messagetype")));
    }
}
