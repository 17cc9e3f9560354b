package com.elvalio.itelmobiledialer.ims.group;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.database.DataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;


/**
 * A group of three made and changed on the group screens by the app's user (2001, registered by
 * its DialerService), with the two others (2002, 2003) plain SIP endpoints on the switch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends AppOnSwitch {
    static final String A = "2001", B = "2002", C = "2003";
    private Peer b, c;

    @Before
    public void start() throws Exception {
        register(A);
        b = new Peer(B, "pb");
        c = new Peer(C, "pc");
    }

    @After
    public void stop() {
        b.socket.close();
        c.socket.close();
    }

    private CreateGroupFinalizeActivity open(Intent intent) {
        return Robolectric.buildActivity(CreateGroupFinalizeActivity.class, intent.setClass(app, CreateGroupFinalizeActivity.class)
                .putExtra("group_type", 1).putExtra("IS_GROUP_CHAT_CREATOR", true)).setup().get();
    }

    @Test
    public void aGroupOfThreeIsRenamedLosesAMemberAndTalksToTheRest() throws Exception {
        // the contact picker hands the finalize screen the two contacts picked
        CreateGroupFinalizeActivity screen = open(new Intent().putExtra("SELECTED_LIST", new ArrayList<>(Arrays.asList(B, C))));
        ((EditText) screen.findViewById(R.id.group_group_name_field)).setText("team");
        screen.findViewById(R.id.group_done_field_2).performClick();
        String subscribe = b.await("SUBSCRIBE", "Subject: team");
        c.await("SUBSCRIBE", "Subject: team");
        String groupId = subscribe.substring(subscribe.indexOf("sip:") + 4, subscribe.indexOf('@'));
        // the switch's answer opens the new group's chat (storage permission first) and closes the screen
        waitFor(screen::isFinishing);
        // the group's details (its creator among them) come back from the switch
        waitFor(() -> A.equals(DataHelper.getInstance(app).getGroupCreatorNumber(groupId)));

        // the admin opens the group again, renames it and takes 2003 out
        ArrayList<String> members = new ArrayList<>(Arrays.asList(A, B, C));
        CreateGroupFinalizeActivity editor = open(new Intent().putExtra("CREATE", 0).putExtra("GROUP_ID", groupId)
                .putExtra("GROUP_NAME", "team").putExtra("SELECTED_LIST", members).putExtra("PREVIOUS_LIST", new ArrayList<>(members)));
        ((EditText) editor.findViewById(R.id.group_group_name_field)).setText("crew");
        RecyclerView rows = editor.findViewById(R.id.rvParticipants);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.tvName)).getText().toString().contains(C)) {
                rows.getChildAt(i).findViewById(R.id.ivRemove).performClick();
                break;
            }
        }
        editor.findViewById(R.id.group_done_field_2).performClick();
        // the two changes may reach the switch in either order, so 2003 may miss the new name
        b.await("UPDATE", "Subject: \"crew");
        b.await("UPDATE", "X-Members: " + C + CRLF);
        c.await("UPDATE", "X-Members: " + C + CRLF);

        // what the group's chat sends reaches 2002 and no longer 2003
        Intent message = new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("outgoinggroupmessage", new String[]{groupId, "hello crew", "1", "0"});
        LocalBroadcastManager.getInstance(app).sendBroadcast(message);
        b.await("MESSAGE", CRLF + CRLF + "hello crew");
        assertNull(c.poll("MESSAGE", "", 1500));
    }
}
