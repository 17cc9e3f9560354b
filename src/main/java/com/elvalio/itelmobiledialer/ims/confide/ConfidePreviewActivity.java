/*
 * Shows a confide message's text and optional image. Without a caller id it shows the intent's own
 * text and path. With one it loads the stored message and broadcasts that it was seen, and
 * onDestroy deletes it from the one-to-one or group chat. The fields set in onCreate are what
 * onDestroy needs to find the message.
 */
package com.elvalio.itelmobiledialer.ims.confide;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.braodcast.LocalBroadcaster;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.MessageTypeChecker;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.MessageTextHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.xdatabase.CompositeDb;

import java.io.File;

/**
 * Opens a confide message. The sender sees its own text (KEY_TEXT, KEY_FILE_PATH); a received one
 * (KEY_CALLER_ID) is shown once: the sender is told it was seen, and it is gone from the chat once
 * the screen closes (a rotation, which only rebuilds the screen, keeps it).
 */
public class ConfidePreviewActivity extends BaseActivity {
    private String callerId;
    private String number;
    private String groupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confide_preview);
        String text = getIntent().getStringExtra("KEY_TEXT");
        String filePath = getIntent().getStringExtra("KEY_FILE_PATH");
        callerId = getIntent().getStringExtra("KEY_CALLER_ID");
        if (callerId != null) {
            Cursor cursor = CompositeDb.MessageQueries.queryMessagesByCaller(callerId);
            try {
                // No stored row, e.g. a message already opened and deleted, closes the screen.
                // Number then stays null, so onDestroy deletes nothing, and the finally block
                // still closes the cursor.
                if (!cursor.moveToFirst()) {
                    finish();
                    return;
                }
                String content = cursor.getString(cursor.getColumnIndex("content"));
                number = cursor.getString(cursor.getColumnIndex("number"));
                groupId = cursor.getString(cursor.getColumnIndex("groupid"));
                filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                // A file message's content is not shown raw; only its caption is used as the text.
                text = MessageTypeChecker.isFileMessage(content) ? MessageTextHelper.getCaption(content) : content;
            } finally {
                cursor.close();
            }
            Intent seen = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            // A group message is reported by group id, a one-to-one message by number; isGroup
            // tells the receiver which one it got.
            seen.putExtra("seen", TextUtils.isEmpty(groupId) ? number : groupId);
            seen.putExtra("callID", callerId);
            seen.putExtra("isGroup", !TextUtils.isEmpty(groupId));
            LocalBroadcaster.send(seen);
        }
        ((TextView) findViewById(R.id.tvConfideText)).setText(text);
        ImageView image = findViewById(R.id.ivPreview);
        // An empty path, or a file no longer on disk, hides the image view instead of loading it.
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            Glide.with(this).load(new File(filePath)).into(image);
        } else {
            image.setVisibility(View.GONE);
        }
        findViewById(R.id.close).setOnClickListener(v -> finish());
    }

    @Override
    public void onDestroy() {
        // The delete runs only for a received message whose row was found. A non-empty group id
        // picks deleteGroupMessage over deleteMessage.
        if (callerId != null && number != null && !isChangingConfigurations()) {
            if (TextUtils.isEmpty(groupId)) {
                DataHelper.getDefaultInstance().deleteMessage(number, callerId);
            } else {
                DataHelper.getDefaultInstance().deleteGroupMessage(groupId, callerId);
            }
        }
        super.onDestroy();
    }
}
