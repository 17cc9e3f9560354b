/*
 * Asks the switch for, sets and clears call forwarding through local broadcasts. Each request goes
 * out on the dialer GUI action with its request key as the extra. The switch's answers come back
 * on three actions to one receiver, which rewrites the status line. The query is sent once the
 * receiver is registered, so its answer can land here.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * Where the switch forwards this user's calls: asks on opening, sets a number or turns forwarding
 * off. DialerService sends the requests and broadcasts the switch's answer, the forwarding number
 * (empty when calls are not forwarded).
 */
public class CallForwardingActivity extends BaseActivity {
    private TextView statusText;
    private EditText numberEdit;

    private final ForwardingReceiver receiver = new ForwardingReceiver();

    private final class ForwardingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A disable answer carries its result under its own key, while query and set answers
            // carry the forwarding number; an empty or missing value reads as forwarding off.
            String number = intent.hasExtra("call_forwarding_disable_status")
                    ? intent.getStringExtra("call_forwarding_disable_status") : intent.getStringExtra("call_forwarding_number");
            statusText.setText(number == null || number.isEmpty() ? getString(R.string.call_forwarding_off)
                    : getString(R.string.call_forwarding_on, number));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_forwarding);
        statusText = findViewById(R.id.tvForwardingStatus);
        numberEdit = findViewById(R.id.etForwardingNumber);
        IntentFilter filter = new IntentFilter("CALL_FORWARDING_QUERY_ACTION");
        filter.addAction("CALL_FORWARDING_ADD_OR_CHANGE_ACTION");
        filter.addAction("CALL_FORWARDING_DISABLE_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        findViewById(R.id.btnSetForwarding).setOnClickListener(v -> {
            // Only digits are kept, so "+880 17-11" is sent as "8801711"; input with no digits
            // sends nothing and leaves the status unchanged.
            String number = numberEdit.getText().toString().replaceAll("\\D", "");
            if (!number.isEmpty()) sendToDialer("call_forwarding_add_or_change_request", number);
        });
        findViewById(R.id.btnDisableForwarding).setOnClickListener(v -> sendToDialer("call_forwarding_disable_request", ""));
        sendToDialer("call_forwarding_query_request", "");
    }

    private void sendToDialer(String key, String value) {
        // Each request first shows the asking text, which stays until the receiver writes an
        // answer.
        statusText.setText(R.string.call_forwarding_asking);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Unregistering stops answers that arrive after this screen is gone from reaching its
        // views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
