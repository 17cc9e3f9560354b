/*
 * Takes the text of a confide message. On send it passes the text, with the intent's KEY_NUMBER
 * and IS_GROUP, to ChatController.sendConfideText, then closes.
 */
package com.elvalio.itelmobiledialer.ims.confide;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;

/**
 * Writes a confide message: the other side can open it once. An empty one is not sent.
 */
public class SendConfideMessageActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_confide);
        EditText text = findViewById(R.id.etConfide);
        findViewById(R.id.ivSend).setOnClickListener(v -> {
            String message = text.getText().toString();
            // Only the check trims. Whitespace-only text is refused with a toast and the screen
            // stays open, while sent text keeps its spaces.
            if (TextUtils.isEmpty(message.trim())) {
                ToastUtil.show(getString(R.string.cannotSendEmptyMessage));
                return;
            }
            ChatController.getInstance().sendConfideText(getIntent().getStringExtra("KEY_NUMBER"),
                    getIntent().getBooleanExtra("IS_GROUP", false), message);
            finish();
        });
        findViewById(R.id.close).setOnClickListener(v -> finish());
    }
}
