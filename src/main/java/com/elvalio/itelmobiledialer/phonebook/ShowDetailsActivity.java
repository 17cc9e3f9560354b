package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.CommonData;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowLauncher;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ConfigUtil;
import com.elvalio.itelmobiledialer.wrappres.CallHelper;

/**
 * A contact's or number's details: its name and number, a call (an app call to an app user, a
 * paid call to anyone else) and, for app users, a chat. Callers give "number", and may give
 * "name", "isSubscriber" and "contactId".
 */
public class ShowDetailsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_details);
        final String number = getIntent().getStringExtra("number");
        String name = getIntent().getStringExtra("name");
        // a caller that gives the number alone leaves the name to the phone book
        if (name == null) name = ConfigUtil.getDisplayName(this, number);
        final boolean isSubscriber = getIntent().getBooleanExtra("isSubscriber", CommonData.subscribers.containsKey(number));
        ((TextView) findViewById(R.id.person_name)).setText(name);
        ((TextView) findViewById(R.id.mobile_no)).setText(number);
        findViewById(R.id.back_arrow_button).setOnClickListener(v -> finish());
        findViewById(R.id.btn_call).setOnClickListener(v -> {
            if (isSubscriber) CallHelper.makeAudioCall(number);
            else CallHelper.makePaidCall(number);
        });
        View chat = findViewById(R.id.btn_chat);
        chat.setVisibility(isSubscriber ? View.VISIBLE : View.GONE);
        chat.setOnClickListener(v -> ChatWindowLauncher.openChatWindow(this, number, false, false, false));
    }
}
