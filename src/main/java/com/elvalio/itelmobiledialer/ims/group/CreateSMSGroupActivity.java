/*
 * Lets the user pick contacts for a new or edited SMS group chat, then sends the choice on to the
 * next screen. The launching intent supplies the group context: pre-selected and previous members,
 * name, id, mode, type, and the SMS and encryption flags. These values are passed on unchanged
 * when more than one contact is picked. Contacts come from a single loader whose query depends on
 * the shared searchText field, so each keystroke stores new text and restarts that loader, and
 * onLoadFinished hands the result to the adapter. The adapter's selectedViewIds map holds the
 * picks; the done button reads it, and every exit path clears it.
 */
package com.elvalio.itelmobiledialer.ims.group;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowLauncher;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

import java.util.ArrayList;

public class CreateSMSGroupActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {
    public boolean isSmsChat;
    private RecyclerView recyclerView;
    private CursorContactAdapter contactsAdapter;
    private TextView doneButton;
    private TextView cancelButton;
    private EditText searchField;
    private String searchText;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<String> selectedList;
    private ArrayList<String> previousList;
    private String groupName;
    /**
     * createMode, groupId and groupName keep the constructor defaults (1, "-1", "") unless the
     * intent has extras; this class only passes them on to the finalize screen.
     */
    private int createMode;
    private String groupId;
    private boolean isGroupChatCreator;
    private int groupType;
    /**
     * A value of 1 means encrypted: it shows the secret icon and becomes the boolean encryption
     * argument for a direct chat; any other value counts as plain.
     */
    private int encryptedFlag;

    private ImageView secretChatIcon;

    public CreateSMSGroupActivity() {
        groupName = "";
        createMode = 1;
        groupId = "-1";
        searchText = "";
        this.encryptedFlag = 0;
    }

    /**
     * Receives whatever loadCursor returned, which is null after a query error, and gives it to
     * the adapter.
     */
    public void onLoadFinished(Loader loader, Object data) {
        this.contactsAdapter.setCursor((Cursor)data);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.group_add_contacts_activity);
        if(this.getIntent().getExtras() != null) {
            // When the intent has no extras, these fields keep their defaults, and selectedList
            // stays null when handed to the adapter. When an individual extra is absent, CREATE
            // falls back to 1, IS_GROUP_CHAT_CREATOR to true, group_type to 2, IS_SMS_CHAT to
            // false and is_encrypted to 0.
            this.selectedList = (ArrayList)this.getIntent().getSerializableExtra("SELECTED_LIST");
            this.previousList = (ArrayList)this.getIntent().getSerializableExtra("PREVIOUS_LIST");
            this.groupName = this.getIntent().getStringExtra("GROUP_NAME");
            this.createMode = this.getIntent().getIntExtra("CREATE", 1);
            this.groupId = this.getIntent().getStringExtra("GROUP_ID");
            this.isGroupChatCreator = this.getIntent().getBooleanExtra("IS_GROUP_CHAT_CREATOR", true);
            this.groupType = this.getIntent().getIntExtra("group_type", 2);
            this.isSmsChat = this.getIntent().getBooleanExtra("IS_SMS_CHAT", false);

            encryptedFlag = getIntent().getIntExtra("is_encrypted", 0);

        }

        secretChatIcon = (ImageView) findViewById(R.id.iv_secret_chat);
        if(encryptedFlag == 1) {
            secretChatIcon.setVisibility(View.VISIBLE);
        } else {
            secretChatIcon.setVisibility(View.GONE);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.group_recyclerView);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The adapter must exist before the loader starts, because onLoadFinished writes into
        // contactsAdapter.
        this.contactsAdapter = new CursorContactAdapter(this, selectedList, isSmsChat);
        this.recyclerView.setAdapter(this.contactsAdapter);
        // Id 0 is the only loader; the search watcher restarts this same id.
        this.getSupportLoaderManager().initLoader(0, null, this);
        this.searchField = (EditText)this.findViewById(R.id.group_search_field);
        this.searchField.addTextChangedListener(new CreateSMSGroupActivity.SearchTextWatcher());
        this.doneButton = (TextView)this.findViewById(R.id.group_done_field);
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // Branches on the number of picks: none shows a toast, exactly one opens a direct
                // chat, and two or more go on to group finalization. For example, three picks
                // build a three-key list and start CreateGroupFinalizeActivity.
                if(contactsAdapter.selectedViewIds.size() <= 0) {
                    ToastUtil.showToast(AppContextHolder.appContext.getString(R.string.please_select_at_least_one_contact));
                } else {
                   if (contactsAdapter.selectedViewIds.size()  == 1) {
                       // a single contact opens a direct chat instead of a group
                       ArrayList contactList = new ArrayList<>(contactsAdapter.selectedViewIds.keySet());
                       ChatWindowLauncher.openChatWindow(CreateSMSGroupActivity.this, (String)contactList.get(0), false, isSmsChat, encryptedFlag == 1);
                       DataHelper.getInstance(CreateSMSGroupActivity.this).markMessagesSeen((String)contactList.get(0), 0);

                       // The key was already copied into contactList, so clearing the picks here
                       // does not affect the chat just opened.
                       contactsAdapter.selectedViewIds.clear();
                       finish();
                   } else {
                        // Copying the keys into a new list fixes the selection before the map is
                        // cleared below; the list follows the map's key order.
                        ArrayList contactList = new ArrayList<>(contactsAdapter.selectedViewIds.keySet());
                        Intent intent = new Intent(CreateSMSGroupActivity.this, CreateGroupFinalizeActivity.class);
                        intent.putExtra("SELECTED_LIST", contactList);
                        intent.putExtra("PREVIOUS_LIST", previousList);
                        intent.putExtra("GROUP_NAME", groupName);
                        intent.putExtra("CREATE", createMode);
                        intent.putExtra("GROUP_ID", groupId);
                        intent.putExtra("IS_GROUP_CHAT_CREATOR", isGroupChatCreator);
                        intent.putExtra("IS_SMS_CHAT", isSmsChat);

                        intent.putExtra("group_type", groupType);
                        intent.putExtra("is_encrypted", encryptedFlag);

                        CreateSMSGroupActivity.this.startActivity(intent);
                        Log.d("Halvard", "switching to create group finalize activity");
                        // Zero for both animations switches screens without a transition.
                        CreateSMSGroupActivity.this.overridePendingTransition(0, 0);

                        contactsAdapter.selectedViewIds.clear();
                        finish();
                    }
                }
            }
        });
        this.cancelButton = (TextView)this.findViewById(R.id.group_cancel_field);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View v) {
                     // Cancel goes through onBackPressed so that it also clears the picks.
                     CreateSMSGroupActivity.this.onBackPressed();
                }
        });

    }

    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass has handled the press, so every back exit, including cancel,
        // empties the picks.
        contactsAdapter.selectedViewIds.clear();
    }


    /**
     * Builds a fresh loader on each call; searchText is read when the load runs, so a restart
     * after typing queries with the new text.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ContactCursorLoader(this) {
                public final Object loadInBackground() {
                   return this.loadCursor();
                }

            public final Cursor loadCursor() {
                Cursor cursor = null;

                // Non-empty search text uses searchContactsWithoutEmail, and empty text loads
                // getContactNumbersOnly. Because the watcher trims, typing only spaces shows the
                // full list.
                try {
                    if(searchText != null && searchText.length() != 0) {
                        if(searchText != null) {
                            cursor = DataHelper.getInstance(CreateSMSGroupActivity.this).searchContactsWithoutEmail(searchText);
                        }
                    } else {
                        cursor = DataHelper.getInstance(CreateSMSGroupActivity.this).getContactNumbersOnly();
                    }
                } catch (SQLException e) {
                    // On an SQLException the error is printed and null is returned, so the adapter
                    // receives a null cursor.
                    e.printStackTrace();
                }

                if(cursor != null) {
                    // Calling getCount makes a lazily filled cursor run its query now, on the
                    // loader's background thread, instead of when the list first reads it.
                    cursor.getCount();
                    this.registerObserver(cursor, DataHelper.subscriberUri);
                }

                return cursor;
            }
        };
    }

    public void onLoaderReset(Loader loader) {
        // Removes the discarded cursor from the adapter so the list stops reading from it.
        this.contactsAdapter.setCursor(null);
    }

    private final class SearchTextWatcher implements TextWatcher {
        public final void afterTextChanged(Editable s) {

        }

        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trims the whole field rather than using the changed range, then restarts loader 0 so
            // a new query runs with that text.
            searchText = searchField.getText().toString().trim();
            getSupportLoaderManager().restartLoader(0, null, CreateSMSGroupActivity.this);
        }

    }
}
