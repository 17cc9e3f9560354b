/*
 * Hosts three ChatHistoryFragment pages (ALL, APP, FUTURE) in a ViewPager under a row of text
 * tabs, and keeps the tab colours, the search box and the current fragment in step. Text typed in
 * the search box is trimmed and forwarded to whichever fragment is current, and switching pages
 * clears the search. A local broadcast receiver is registered in onCreate and unregistered in
 * onDestroy, and it shows a dialog when a native SMS delete fails. Back presses and resumes are
 * reported to the parent RootActivity, and a new-chat dialog launches group, private, secret or
 * SMS chat creation.
 */
package com.elvalio.itelmobiledialer.ims.chatHistory;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.adapter.FragmentTabAdapter;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.Controllable;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.StringCallback;
import com.elvalio.itelmobiledialer.ims.group.CreateGroupActivity;
import com.elvalio.itelmobiledialer.ims.group.CreateSMSGroupActivity;
import com.elvalio.itelmobiledialer.queue.UsernameTarget;
import com.elvalio.itelmobiledialer.service.history.HistoryRequestSender;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.MessageDialog;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.util.ArrayList;

public class ChatHistoriesHolderActivity extends BaseActivity implements Controllable {


    private ViewPager viewPager;
    private FragmentTabAdapter pagerAdapter;
    /**
     * Filled in onCreate in page order, and the adapter receives the fragments in that same order,
     * so each list index equals its ViewPager page number.
     */
    ArrayList<Fragment> fragments;
    TextView allChatsTab, bubbleChatsTab, futureChatsTab ;
    Fragment allFragment , appFragment , futureFragment;
    EditText searchBox;
    /**
     * The target of search text. It starts as allFragment and afterwards changes only in
     * onPageSelected.
     */
    Fragment currentFragment;
    UsernameTarget historyTarget;

    /**
     * Only prepares the empty list. The three fragments are created in onCreate, so they stay null
     * until then.
     */
    public ChatHistoriesHolderActivity()
    {
        fragments = new ArrayList<>();
        allFragment = null;
        appFragment = null;
        futureFragment = null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_histories);
        historyTarget = new UsernameTarget(AppPrefs.getUsername(), "-1");

        allChatsTab = (TextView) findViewById(R.id.allChats);
        bubbleChatsTab = (TextView) findViewById(R.id.bubbleChats);
        futureChatsTab = (TextView) findViewById(R.id.futureChats);

        searchBox = (EditText) findViewById(R.id.etSearch);
        searchBox.setMaxLines(1);

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Fires on every keystroke. The trimmed text goes only to a current fragment that
                // implements StringCallback, so "  ab " arrives as "ab", and any other fragment
                // type gets nothing.
                if (currentFragment!=null && currentFragment instanceof StringCallback){
                    ((StringCallback) currentFragment).onString(charSequence.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    // Initializing the ViewPager Object
    viewPager = (ViewPager)findViewById(R.id.viewPager);
    // With three pages, a limit of 2 keeps every fragment alive whichever page is showing, so no
    // page is torn down while swiping.
    viewPager.setOffscreenPageLimit(2);



    allFragment = ChatHistoryFragment.newInstance(ChatHistoryFragment.ChatHistoryType.ALL);
    fragments.add(allFragment);
    appFragment =ChatHistoryFragment.newInstance(ChatHistoryFragment.ChatHistoryType.APP);
    fragments.add(appFragment);
    futureFragment = ChatHistoryFragment.newInstance(ChatHistoryFragment.ChatHistoryType.FUTURE);
    fragments.add(futureFragment);
    // The listener is added after setCurrentItem(0), so onPageSelected never fires for the first
    // page. This assignment is what points search at page 0.
    currentFragment = allFragment;

    pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
    for (Fragment fragment : fragments) {
        pagerAdapter.addFragment(fragment);
    }
    viewPager.setAdapter(pagerAdapter);
    viewPager.setCurrentItem(0);

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pageNumber) {
            HorizontalScrollView mTabsScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollViewIMTab);
            // Clearing fires onTextChanged with an empty string while currentFragment still names
            // the page being left, so that page gets its filter reset before the switch below.
            searchBox.setText(null);
            //pass the position that is selected from swipe
            switch (pageNumber) {
                case 0:
                    allChatsTab.setTextColor(getResources().getColor(android.R.color.black));
                    bubbleChatsTab.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    futureChatsTab.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    currentFragment = allFragment;
                    break;
                case 1:
                    allChatsTab.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    bubbleChatsTab.setTextColor(getResources().getColor(android.R.color.black));
                    futureChatsTab.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    // Sets the strip's scroll x to the tab's left edge minus 300 px, which places
                    // the tab about 300 px in from the strip's left edge. Page 0 does not scroll
                    // the strip.
                    mTabsScrollView.scrollTo(bubbleChatsTab.getLeft()-300, bubbleChatsTab.getTop());
                    currentFragment = appFragment;
                    break;
                case 2:
                    allChatsTab.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    bubbleChatsTab.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    futureChatsTab.setTextColor(getResources().getColor(android.R.color.black));
                    mTabsScrollView.scrollTo(futureChatsTab.getLeft(), futureChatsTab.getTop());
                    currentFragment = futureFragment;
                    break;
            }
        }

        @Override
        public void onPageScrolled(int pageNumber, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

    });

    // callOnClick runs the tab's click listener if one is set. When that listener routes to
    // onClick, this colours the tabs for page 0.
    allChatsTab.callOnClick();

    IntentFilter actionFilter = new IntentFilter();
    actionFilter.addAction("NATIVE_SMS_DELETE_FAILED_ACTION");
    // Paired with the unregister in onDestroy. The filter holds only this one action.
    LocalBroadcastManager.getInstance(this).registerReceiver(smsFailedReceiver, actionFilter);
}

    @Override
    public void onResume()
    {
        // Runs before super.onResume. It dismisses notification 10002, requests the main history
        // with -1L, and tells the parent activity that this child resumed.
        NotificationHelper.getInstance(this).notificationManager.cancel(10002);
        HistoryRequestSender.sendMainHistoryRequest(this, -1L);
        ((RootActivity)getParent()).onChildResumed();
        super.onResume();
    }

    /**
     * Setting a different page triggers onPageSelected, which repeats the colouring, clears the
     * search and updates currentFragment. Tapping the tab that is already current only recolours,
     * because ViewPager does not re-select the same item.
     */
    public void onClick(View view)
    {
        Log.v("Tab id", "" + view.getId());
        switch (view.getId()) {
            case R.id.allChats:
                allChatsTab.setTextColor(getResources().getColor(android.R.color.black));
                bubbleChatsTab.setTextColor(getResources().getColor(android.R.color.darker_gray));
                futureChatsTab.setTextColor(getResources().getColor(android.R.color.darker_gray));
                viewPager.setCurrentItem(0);
                break;
            case R.id.bubbleChats:
                allChatsTab.setTextColor(getResources().getColor(android.R.color.darker_gray));
                bubbleChatsTab.setTextColor(getResources().getColor(android.R.color.black));
                futureChatsTab.setTextColor(getResources().getColor(android.R.color.darker_gray));
                viewPager.setCurrentItem(1);
                break;
            case R.id.futureChats:
                allChatsTab.setTextColor(getResources().getColor(android.R.color.darker_gray));
                bubbleChatsTab.setTextColor(getResources().getColor(android.R.color.darker_gray));
                futureChatsTab.setTextColor(getResources().getColor(android.R.color.black));
                viewPager.setCurrentItem(2);
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only request code 1001 is handled here. RESULT_OK reads the selected numbers and group
        // name and logs the numbers, RESULT_CANCELED shows a toast, and any other result code is
        // ignored.
        if (requestCode==1001)
        {
            if (resultCode==Activity.RESULT_OK)
            {
                ArrayList<String> selectedNumbers = intent.getStringArrayListExtra("selectednumbers");
                String groupName = intent.getStringExtra("groupname");
                Log.d("DialerPref", "Selected numbers " + selectedNumbers);
            }
            else if (resultCode==Activity.RESULT_CANCELED)
            {
                ToastUtil.showToast(AppContextHolder.context.getString(R.string.selection_cancelled));
            }
        }
        else
        {
            // Every other request code is passed on to the base class.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back is handed to the parent RootActivity instead of super, so this activity never
        // finishes itself here. With no parent, the press does nothing.
        if (getParent() != null) {
            ((RootActivity)getParent()).onChildBackPressed();
        }
    }

    private BroadcastReceiver smsFailedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("NATIVE_SMS_DELETE_FAILED_ACTION".equals(action)) {
                MessageDialog messageDialog = new MessageDialog(ChatHistoriesHolderActivity.this);
                messageDialog.show();
            }
        }
    };
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smsFailedReceiver);
    }

    /** The new-chat button: the menu of group, private, secret and SMS chats. */
    public void showOverflowMenu(View view) {
        onRequest(RequestType.OpenOptionMenu);
    }

    @Override
    public final void onRequest(RequestType type) {
        // Only OpenOptionMenu is acted on, and other request types do nothing. A new full-screen
        // dialog is built on each call and shown at the top of the window.
        if (type == RequestType.OpenOptionMenu) {
                final Dialog dialog = new Dialog(this, R.style.FullScreenDialog);
                LinearLayout overlay = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.ims_group_options_menu,
                    null
                );

                dialog.setContentView(overlay);

                // The overlay is the dialog's root layout, so a tap outside the four option rows
                // dismisses the dialog.
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                LinearLayout openChat = (LinearLayout) dialog.findViewById(R.id.openChat);
                LinearLayout openPrivateChat = (LinearLayout) dialog.findViewById(R.id.openPrivateChat);
                LinearLayout openSecretChat = (LinearLayout) dialog.findViewById(R.id.openSecretChat);
                LinearLayout openSMSChat = (LinearLayout) dialog.findViewById(R.id.openSMSChat);
                // Each option starts its creation screen and then dismisses the dialog. The extras
                // differ: open chat sends group_type 1, private sends 0, secret sends 0 with
                // is_encrypted 1 and SECRET_CHAT true, and SMS sends group_type 2 with IS_SMS_CHAT
                // true to CreateSMSGroupActivity.
                openChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ChatHistoriesHolderActivity.this, CreateGroupActivity.class);
                        intent.putExtra("group_type", 1);
                        intent.putExtra("is_encrypted", 0);
                        intent.putExtra("IS_SMS_CHAT", false);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                openPrivateChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ChatHistoriesHolderActivity.this, CreateGroupActivity.class);
                        intent.putExtra("group_type", 0);
                        intent.putExtra("is_encrypted", 0);
                        intent.putExtra("IS_SMS_CHAT", false);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                openSecretChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ChatHistoriesHolderActivity.this, CreateGroupActivity.class);
                        intent.putExtra("group_type", 0);
                        intent.putExtra("is_encrypted", 1);
                        intent.putExtra("IS_SMS_CHAT", false);
                        intent.putExtra("SECRET_CHAT", true);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                openSMSChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("text view SMS ", "chat pressed");
                        Intent intent = new Intent(ChatHistoriesHolderActivity.this, CreateSMSGroupActivity.class);
                        intent.putExtra("group_type", 2);
                        intent.putExtra("is_encrypted", 0);
                        intent.putExtra("IS_SMS_CHAT",true);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });

                dialog.getWindow().setGravity(Gravity.TOP);
                dialog.show();
        }
    }
}
