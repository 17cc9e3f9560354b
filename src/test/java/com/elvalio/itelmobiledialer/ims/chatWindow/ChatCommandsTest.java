package com.elvalio.itelmobiledialer.ims.chatWindow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The commands the chat window's edit dialog hands the dialer service: what the other side reads
 * as an edit, and an empty text that is not sent at all.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatCommandsTest {
    private final ArrayList<Intent> commands = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        ChatController.getInstance().open("79001112233", false, true);
    }

    private static ChatMessage message(long scheduledTime) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"callerid", "number", "messagecontent", "messagetype", "date", "editcount", "futuresendtime"});
        cursor.addRow(new Object[]{"c1", "79001112233", "hello", 0, 1000L, 2, scheduledTime});
        cursor.moveToFirst();
        return new ChatMessage(cursor);
    }

    private void save(String text, ChatMessage message) {
        EditText field = new EditText(app);
        field.setText(text);
        new SaveEditedMessageListener(field, new Dialog(app), message).onClick(field);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEditGoesOutWithTheNextEditCountAndAnEmptyOneNotAtAll() {
        save("", message(0));
        assertTrue(commands.isEmpty());

        save("hello again", message(0));
        assertArrayEquals(new String[]{"79001112233", "hello again", "c1", "3", "1000", "1", ""},
                commands.get(0).getStringArrayExtra("editmessage"));

        // A scheduled message keeps its time when only its text changes.
        save("later", message(5000));
        assertEquals("5000", commands.get(1).getStringArrayExtra("editfuturemessage")[3]);
    }
}
