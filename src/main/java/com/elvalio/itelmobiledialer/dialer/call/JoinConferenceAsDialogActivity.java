/*
 * Shows a dialog-style choice for joining a group conference with audio or with video. The choice
 * is sent as a local broadcast to the dialer, carrying the group ID and a video flag, and the
 * dialog then closes. Callers open it through start, which passes the group ID as an extra.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;

public class JoinConferenceAsDialogActivity extends AppCompatActivity {
    String groupId = "";

    public static void start(Context context, String groupId) {
        Intent starter = new Intent(context, JoinConferenceAsDialogActivity.class);
        // Needed because start may be called with a context that is not an Activity, such as an
        // application or service context.
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starter.putExtra("GROUP_ID", groupId);
        context.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_conference_as_dialog);
        // This replaces the empty default; if the intent has no GROUP_ID extra, groupId becomes
        // null.
        groupId = getIntent().getStringExtra("GROUP_ID");

        findViewById(R.id.joinWithAudio).setOnClickListener(this::joinWithAudio);
        findViewById(R.id.joinWithVideo).setOnClickListener(this::joinWithVideo);

    }

    private void joinWithAudio(View view) {
        // Video status 0 means audio only; the dialog closes right after the broadcast is sent.
        sendJoinBroadcast(groupId, 0);
        finish();
    }

    private void joinWithVideo(View view) {
        // Video status 1 asks the dialer to join with video.
        sendJoinBroadcast(groupId, 1);
        finish();
    }

    private void sendJoinBroadcast(String groupId, int videoStatus) {
        Intent joinIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        joinIntent.putExtra("makevideoconferencecall", groupId);
        joinIntent.putExtra("videoStatus", videoStatus);
        // Sent through LocalBroadcastManager, so only receivers in this app's process registered
        // for this action get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(joinIntent);
    }
}
