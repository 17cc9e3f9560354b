/*
 * Shows an offline-message form and sends it as a request. The name and email fields are prefilled
 * from the current visitor. On send, the form first blocks when offline or reconnecting, but only
 * when hosted by ReveChatActivity. Next it checks for blank fields and a well-formed email. It
 * then packs the values into a FileInfo, builds the request through MessageFactory and hands it to
 * MessageSender. Afterwards it clears the subject and message and stores the sent text as a local
 * chat item.
 */
package com.elvalio.revechatsdk.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.Utility.AppUtils;
import com.elvalio.revechatsdk.Utility.VisitorHolder;
import com.elvalio.revechatsdk.visitor.VisitorInfo;
import com.elvalio.revechatsdk.message.OfflineMessageRequest;
import com.elvalio.revechatsdk.message.factory.MessageFactory;
import com.elvalio.revechatsdk.message.sender.MessageSender;
import com.elvalio.revechatsdk.model.FileInfo;

public final class OfflineMessageFragment extends Fragment implements View.OnClickListener {

    EditText subjectField, messageField, nameField, emailField;
    TextView titleView;
    private Button sendButton;

    public OfflineMessageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an AppCompatActivity with a support action bar, since the cast and the
        // title call run unconditionally.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        appCompatActivity.getSupportActionBar().setTitle
                (getString(AppResources.Strings.revechatsdk_title_offline_window));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstance) {
        View v = inflater
                .inflate(AppResources.Layouts.revechatsdk_fragment_offline_msg, viewGroup, false);
        nameField = v.findViewById(AppResources.Ids.editTextName);
        emailField = v.findViewById(AppResources.Ids.editTextEmail);
        messageField = v.findViewById(AppResources.Ids.editTextMessage);
        subjectField = v.findViewById(AppResources.Ids.editTextSubject);
        titleView = v.findViewById(AppResources.Ids.textTitleContent);

        Bundle bundle = getArguments();
        // The "title_message" argument is optional; without arguments the title keeps its layout
        // text.
        if (bundle != null) {
            String text = bundle.getString("title_message");
            AppLogger.logDebug("OfflineMessageSendingDialog", "titleMessage:" + text);
            titleView.setText(text);
        }

        sendButton = v.findViewById(AppResources.Ids.buttonSend);
        sendButton.setOnClickListener(this);

        // VisitorHolder.visitor must be set before this view is created, because its name and
        // email are read directly.
        VisitorInfo visitorInfo = VisitorHolder.visitor;
        nameField.setText(visitorInfo.name);
        emailField.setText(visitorInfo.email);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.Ids.buttonSend) {
            // Hosts other than ReveChatActivity skip both connectivity checks and go straight to
            // validation.
            if (getActivity() instanceof ReveChatActivity) {
                ReveChatActivity reveChatActivity = (ReveChatActivity) getActivity();

                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    reveChatActivity.showSnackBar(
                            getString(AppResources.Strings.revechatsdk_no_internet));
                    return;
                }

                // Any pending reconnect attempt blocks sending, even when the network is up.
                if (reveChatActivity.reconnectAttempts > 0) {
                    reveChatActivity.showSnackBar(getString
                            (AppResources.Strings.revechatsdk_connection_problem));
                    return;
                }
            }

            String subject = this.subjectField.getText().toString().trim();
            AppLogger.logDebug("OfflineMessageSendingDialog", "subject:" + subject);
            String msg = this.messageField.getText().toString().trim();
            AppLogger.logDebug("OfflineMessageSendingDialog", "Message:" + msg);
            String name = this.nameField.getText().toString().trim();
            AppLogger.logDebug("OfflineMessageSendingDialog", "Name:" + name);
            String email = this.emailField.getText().toString().trim();
            AppLogger.logDebug("OfflineMessageSendingDialog", "Email:" + email);

            // Blank fields are checked before the email, so an empty subject with a bad email
            // shows only the blank-field toast.
            if ((subject.isEmpty()) || (msg.isEmpty()) || (name.isEmpty())) {
                Toast.makeText(getActivity(),
                        getString(AppResources.Strings.revechatsdk_field_blank), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // An email address is required and must be well-formed
            if ((TextUtils.isEmpty(email)) || (!Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
                Toast.makeText(getActivity(),
                        getString(AppResources.Strings.revechatsdk_field_email),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // The fields map as: name to name, email to path, visitor token to url, subject to
            // thumb, message to type. Name and email are re-read from their fields, untrimmed,
            // unlike the checked values.
            FileInfo msgInfo = new FileInfo();
            msgInfo.name = this.nameField.getText().toString();
            msgInfo.path = this.emailField.getText().toString();
            msgInfo.url = VisitorHolder.visitor.token;
            msgInfo.thumb = subject;
            msgInfo.type = msg;

            OfflineMessageRequest offlineMessageRequest = MessageFactory.INSTANCE
                    .createOfflineMessageRequest(msgInfo);
            MessageSender.INSTANCE.send(offlineMessageRequest);

            System.out.println("offline message sent !");

            // Only subject and message are cleared; name and email stay filled for a later
            // message.
            subjectField.setText("");
            messageField.setText("");
            Toast.makeText(getActivity(),
                    getString(AppResources.Strings.revechatsdk_msg_sent), Toast.LENGTH_SHORT).show();
            // The trimmed message text is saved locally with the current time.
            ChatFileInfo msgModel = new ChatFileInfo(msg, System.currentTimeMillis(), 1);
            ChatUtils.saveChatItem(getContext(), msgModel);
            return;
        }
    }
}
