/*
 * Lets the user pick where to forward the selected messages, from three pages: recent chats, group
 * chats and app contacts. changeTab switches the tab buttons, the header and the page; the search
 * box sends each edit to whichever page is current; and the chosen target arrives through
 * onChanged, which sends through MessageSelection, shows a toast and closes. The page order set in
 * onCreate must match the indices that changeTab passes to the ViewPager.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.adapter.FragmentTabAdapter;
import com.elvalio.itelmobiledialer.customview.CheckableImageView;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatHistoryFragment;
import com.elvalio.itelmobiledialer.ims.chatHistory.StatusListener;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.MessageSelection;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.Group;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.GroupLookup;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.StringCallback;
import com.elvalio.itelmobiledialer.phonebook.ContactListFragment;
import com.elvalio.itelmobiledialer.phonebook.ContactType;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;

public class MessageForwardActivity extends BaseActivity implements StatusListener {

    TextView headerView;
    FragmentTabAdapter pagerAdapter;
    ViewPager viewPager;
    EditText searchEdit;
    CheckableImageView recentButton;
    CheckableImageView groupButton;
    CheckableImageView contactButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_forward_layout);
        headerView = findViewById(R.id.tvHeader);
        viewPager = findViewById(R.id.viewPager);
        searchEdit = findViewById(R.id.etSearch);
        // Each edit passes the whole search text to the current page, but only when that page
        // implements StringCallback; other pages get no search text.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pagerAdapter.currentFragment instanceof StringCallback)
                    ((StringCallback) pagerAdapter.currentFragment).onString(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Starts on the recent tab; changeTab then keeps exactly one of the three buttons checked,
        // matching the page it selects.
        recentButton = findViewById(R.id.civRecent);
        groupButton = findViewById(R.id.civGroup);
        contactButton = findViewById(R.id.civContact);
        recentButton.setChecked(true);
        groupButton.setChecked(false);
        contactButton.setChecked(false);
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        // Index 0 holds recent forward targets, 1 group forward targets and 2 contacts; changeTab
        // relies on these indices.
        pagerAdapter.addFragment(ChatHistoryFragment.newInstance(ChatHistoryFragment.ChatHistoryType.FORWARD));
        pagerAdapter.addFragment(ChatHistoryFragment.newInstance(ChatHistoryFragment.ChatHistoryType.FORWARD_GROUP));
        pagerAdapter.addFragment(ContactListFragment.newInstance(ContactType.APP_FOR_FORWARD));
        // With three pages, a limit of 3 keeps every page in memory, so switching tabs does not
        // rebuild them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
    }

    public void goBack(View view) {
        this.finish();
    }

    /**
     * Handles the cancel button as well as the three tabs; any other view id does nothing. The
     * group tab shows the same recent_chats header as the recent tab.
     */
    public void changeTab(View view) {
        int viewId = view.getId();

        if (viewId == R.id.cancel) {
            finish();
        } else if (viewId == R.id.civContact) {
            headerView.setText(R.string.bubbletone);
            recentButton.setChecked(false);
            groupButton.setChecked(false);
            contactButton.setChecked(true);
            viewPager.setCurrentItem(2);
        } else if (viewId == R.id.civGroup) {
            headerView.setText(R.string.recent_chats);
            recentButton.setChecked(false);
            groupButton.setChecked(true);
            contactButton.setChecked(false);
            viewPager.setCurrentItem(1);
        } else if (viewId == R.id.civRecent) {
            headerView.setText(R.string.recent_chats);
            recentButton.setChecked(true);
            groupButton.setChecked(false);
            contactButton.setChecked(false);
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public final void onChanged(String targetID, boolean isEncrypted) {
        // Targets found as groups are sent with the group flag set and with the group's own
        // encryption value instead of the one passed in; groupType 2 goes through sendAsSms
        // instead of forward.
        Group group = GroupLookup.findGroup(targetID);
        if (group != null) {
            if (group.groupType == 2) {
                MessageSelection.sendAsSms(targetID, true);
            } else {
                MessageSelection.forward(targetID, true, group.isEncrypted != 0);
            }
        } else {
            MessageSelection.forward(targetID, false, isEncrypted);
        }
        // The toast and finish follow every branch, so one chosen target ends the activity.
        ToastUtil.show(getString(R.string.forwarded));
        finish();
    }
}
