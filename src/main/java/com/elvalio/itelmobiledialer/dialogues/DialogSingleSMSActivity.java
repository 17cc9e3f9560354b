/*
 * A dimmed dialog for writing one text message to a number, showing the contact name for that
 * number or else the number itself. Send wraps the number and the text into a single string and
 * posts it, together with the group id, group type and encryption type, as a local broadcast on
 * the dialer GUI action under "outgoinggroupmessage", then closes. Cancel closes without sending,
 * and empty text makes Send do nothing.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ConfigUtil;

public class DialogSingleSMSActivity extends BaseActivity {

    private TextView cancelText;
    private TextView sendText;
    private TextView recipientText;
    private EditText messageInput;

    /**
     * Replaced in onCreate; getStringExtra returns null for an absent extra, so these strings can
     * end up null.
     */
    String groupId = "";
    String number = "";
    String groupType = "";
    int encryptionType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window dim settings are applied before super.onCreate and the layout are set.
        getWindow().getAttributes().dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.layout_single_sms_alert_dialog);

        number = getIntent().getStringExtra("number");
        groupId = getIntent().getStringExtra("group_id");
        groupType = getIntent().getStringExtra("group_type");
        encryptionType = getIntent().getIntExtra("encryption_type", 0);

        cancelText = (TextView) findViewById(R.id.tv_cancel);
        sendText = (TextView) findViewById(R.id.tv_send);
        recipientText = (TextView) findViewById(R.id.tvPIN);
        messageInput = (EditText) findViewById(R.id.et_message);

        Log.e("number_sms",  groupId + "  "+ number + "  "+ groupType);

        String senderName = ConfigUtil.getNameFromNumber(this, number);
        // A null or empty name falls back to showing the raw number.
        if (senderName == null || senderName.length() == 0) {
            senderName = number;
        }
        recipientText.setText(senderName);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String messageText = messageInput.getText().toString();

                // With empty text the dialog stays open and nothing is broadcast.
                if(messageText.length() > 0) {
                    Context context = DialogSingleSMSActivity.this;
                    Intent sendGroupMessage = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");

                    // For number "123" and text "hi" this gives "_SMS_INFO_{{123}:::{hi}}"; braces
                    // inside the text are not escaped.
                    String msg = "_SMS_INFO_{" + "{"+number + "}:::" + "{"  + messageText+ "}}";

                    // Positions are 0 group id, 1 wrapped message, 2 group type, 3 encryption
                    // type; the + "" concatenation turns a null groupType into the text "null".
                    String groupMessageArr[] = {
                            groupId,
                            msg,
                            groupType + "",
                            encryptionType + ""
                    };

                    sendGroupMessage.putExtra("outgoinggroupmessage", groupMessageArr);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(sendGroupMessage);

                    finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
