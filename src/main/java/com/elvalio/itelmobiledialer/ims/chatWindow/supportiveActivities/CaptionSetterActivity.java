/*
 * Shows a preview of the first picked image above a caption box. On send, every picked path goes
 * to ChatController.sendImage with the same trimmed caption, and the screen closes. An intent
 * without the path list closes at once.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.supportiveActivities;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The picked images with a caption, sent to the open chat together.
 */
public class CaptionSetterActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caption_setter);
        ArrayList<String> paths = getIntent().getStringArrayListExtra("KEY_FILE_PATH_LIST");
        // The return keeps paths.get(0) below from running on a missing or empty list.
        if (paths == null || paths.isEmpty()) {
            finish();
            return;
        }
        Glide.with(this).load(new File(paths.get(0))).error(R.drawable.file_broken).into((ImageView) findViewById(R.id.ivPreview));
        EditText caption = findViewById(R.id.etCaption);
        findViewById(R.id.ivSend).setOnClickListener(v -> {
            for (String path : paths) {
                // The caption is read at the tap, so each image of one send gets the same text.
                ChatController.getInstance().sendImage(path, caption.getText().toString().trim());
            }
            finish();
        });
        findViewById(R.id.close).setOnClickListener(v -> finish());
    }
}
