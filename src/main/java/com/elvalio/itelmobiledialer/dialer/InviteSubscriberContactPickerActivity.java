package com.elvalio.itelmobiledialer.dialer;

import android.net.Uri;
import android.os.Bundle;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.chatHistory.StatusListener;
import com.elvalio.itelmobiledialer.ims.chatWindow.sender.MediaSender;
import com.elvalio.itelmobiledialer.phonebook.ContactListFragment;
import com.elvalio.itelmobiledialer.phonebook.ContactType;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;

/**
 * Shares a file (INTENT_TYPE 2, its Uri in INTENT_VALUES), such as a call recording, with an app
 * user picked from the contacts: it goes to them as a chat file.
 */
public class InviteSubscriberContactPickerActivity extends BaseActivity implements StatusListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ContactListFragment.newInstance(ContactType.APP)).commit();
    }

    @Override
    public void onChanged(String number, boolean isEncrypted) {
        Uri file = getIntent().getParcelableExtra("INTENT_VALUES");
        if (getIntent().getIntExtra("INTENT_TYPE", 0) == 2 && file != null) {
            MediaSender.sendFile(file.getPath(), number, false, isEncrypted);
            ToastUtil.showToast(getString(R.string.sent));
        }
        finish();
    }
}
