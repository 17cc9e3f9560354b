/*
 * Lets the user pick contacts for a chat or group from a list that reloads from the local database
 * as a search field changes. A cursor loader picks its query from one of three modes (SMS
 * contacts, encrypted buddy subscribers or plain subscribers) and hands the cursor to
 * ContactSelectAdapter, which holds the selection in selectedViewIds. The Done button branches on
 * the selection size: one contact opens a direct chat window, while several are forwarded with the
 * incoming intent extras to CreateGroupFinalizeActivity. Every exit path, including back and
 * cancel, clears the adapter's selection map.
 */
package com.elvalio.itelmobiledialer.ims.group;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowLauncher;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.util.ArrayList;
import java.util.Set;

public class CreateGroupActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public boolean isSmsChat;
    public boolean isSecretChat;
    private RecyclerView recyclerView;
    private ContactSelectAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<String> selectedList, previousList;
    private EditText searchField;
    private Button doneButton, cancelButton;
    private boolean isGroupCreator;
    private int groupType;
    /**
     * These defaults apply only when the activity starts without extras. With extras,
     * getStringExtra returns null for absent keys, so groupId and groupName can end up null.
     */
    private String groupName = "", groupId = "-1", searchText = "";
    /**
     * Read with a default of 1 and passed on unchanged to the finalize screen under the "CREATE"
     * key.
     */
    private int createMode = 1;
    /**
     * A value of 1 selects the buddy subscriber queries and shows the secret icon. Any other value
     * uses plain subscribers, unless isSmsChat is set.
     */
    private int encrypted = 0;
    private ImageView secretIcon;

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {

        // The loader id is ignored. The same loader 0 is started once in onCreate and restarted by
        // SearchWatcher, and each run reads the current searchText field.
        return new ContactCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                return loadCursor();
            }

            @Override
            public Cursor loadCursor() {
                Cursor c = null;
                // isSmsChat takes precedence over encrypted, so an SMS chat with is_encrypted 1
                // still lists all contacts. Within each mode, a null or empty searchText gives the
                // full list and anything else gives the matching search.
                if (isSmsChat) {
                    try {
                        if (searchText == null || searchText.length() == 0) {
                            c = DataHelper.getInstance(CreateGroupActivity.this).getAllContacts();
                        } else {
                            if (null != searchText) {
                                c = DataHelper.getInstance(CreateGroupActivity.this).searchContacts(searchText);
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else if (encrypted == 1) {
                    try {
                        if (searchText == null || searchText.length() == 0) {
                            c = DataHelper.getInstance(CreateGroupActivity.this).getBuddySubscribers();
                        } else {
                            if (null != searchText) {
                                c = DataHelper.getInstance(CreateGroupActivity.this).searchBuddySubscribers(searchText);
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (searchText == null || searchText.length() == 0) {
                            c = DataHelper.getInstance(CreateGroupActivity.this).getSubscribers();
                        } else {
                            if (null != searchText) {
                                c = DataHelper.getInstance(CreateGroupActivity.this).searchSubscribers(searchText);
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                }
                // c stays null when a query throws SQLException. It is returned as is, and
                // onLoadFinished then passes null to the adapter.
                if (c != null) {
                    // Registers the result against DataHelper.subscriberUri. This is skipped for
                    // null because there is no cursor to register.
                    setNotificationUri(c, DataHelper.subscriberUri);
                }
                return c;

            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each new cursor, including one produced after a search restart, replaces the adapter's
        // current one.
        adapter.setCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is releasing its cursor, so the adapter is given null and stops reading from
        // it.
        adapter.setCursor(null);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_add_contacts_activity);

        // The extras are read only when some extras exist. Otherwise selectedList and previousList
        // stay null and the other fields keep their defaults.
        if (getIntent().getExtras() != null) {
            selectedList = (ArrayList<String>) getIntent().getSerializableExtra("SELECTED_LIST");
            previousList = (ArrayList<String>) getIntent().getSerializableExtra("PREVIOUS_LIST");
            groupName = getIntent().getStringExtra("GROUP_NAME");
            createMode = getIntent().getIntExtra("CREATE", 1);
            groupId = getIntent().getStringExtra("GROUP_ID");
            isSecretChat = getIntent().getBooleanExtra("SECRET_CHAT", false);
            isGroupCreator = getIntent().getBooleanExtra("IS_GROUP_CHAT_CREATOR", true);
            groupType = getIntent().getIntExtra("group_type", 1);
            isSmsChat = getIntent().getBooleanExtra("IS_SMS_CHAT", false);
            encrypted = getIntent().getIntExtra("is_encrypted", 0);

            // While the user is still a member of the group (member flag 1), the own number is
            // added to the selection, never twice.
            if (!TextUtils.isEmpty(groupId)) {
                int memberFlag = DataHelper.getDefaultInstance().getMemberFlag(groupId);
                if (memberFlag == 1 && !selectedList.contains(AppPrefs.getUsername())) {
                    selectedList.add(AppPrefs.getUsername());
                }
            }
        }

        secretIcon = findViewById(R.id.iv_secret_chat);
        if (encrypted == 1)
            secretIcon.setVisibility(View.VISIBLE);
        else  secretIcon.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.group_recyclerView);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is built with selectedList after the own number may have been added to it
        // above.
        adapter = new ContactSelectAdapter(this, selectedList, isSmsChat, isGroupCreator);

        recyclerView.setAdapter(adapter);
        // onCreateLoader builds its query from the fields set above, so the loader has to start
        // after the extras are read.
        getSupportLoaderManager().initLoader(0, null, this);

        searchField = (EditText) findViewById(R.id.group_search_field);
        searchField.addTextChangedListener(new SearchWatcher());

        doneButton = (Button) findViewById(R.id.group_done_field);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches on the number of keys in the adapter's selection map: none shows a
                // toast, one opens a direct chat, and two or more go to the group finalize screen.
                if (adapter.selectedViewIds.size() <= 0) {
                    ToastUtil.show(AppContextHolder.context.getString(R.string.please_select_at_least_one_contact));
                } else if (adapter.selectedViewIds.size() == 1) {
                    // A bare action intent with no extras. Any receiver registered for "finish"
                    // gets it before the chat window opens.
                    Intent i = new Intent();
                    i.setAction("finish");
                    sendBroadcast(i);

                    Set<String> setOfKeys = adapter.selectedViewIds.keySet();
                    ArrayList<String> selectedList = new ArrayList<String>(setOfKeys);

                    // With exactly one key, get(0) is that contact. It is both the chat target and
                    // the contact whose messages are marked seen.
                    ChatWindowLauncher.openChatWindow(CreateGroupActivity.this, selectedList.get(0), false, isSmsChat, isSecretChat);
                    DataHelper.getInstance(CreateGroupActivity.this).markMessagesSeen(selectedList.get(0), 0);

                    adapter.selectedViewIds.clear();
                    CreateGroupActivity.this.finish();
                } else {

                    Set<String> setOfKeys = adapter.selectedViewIds.keySet();
                    ArrayList<String> selectedList = new ArrayList<String>(setOfKeys);
                    // Forwards every extra read in onCreate under the same keys, with
                    // SELECTED_LIST replaced by the current selection taken from the adapter's
                    // keys.
                    Intent intent = new Intent(CreateGroupActivity.this, CreateGroupFinalizeActivity.class);
                    intent.putExtra("SELECTED_LIST", selectedList);
                    intent.putExtra("PREVIOUS_LIST", previousList);
                    intent.putExtra("GROUP_NAME", groupName);
                    intent.putExtra("CREATE", createMode);
                    intent.putExtra("GROUP_ID", groupId);
                    intent.putExtra("IS_GROUP_CHAT_CREATOR", isGroupCreator);
                    intent.putExtra("IS_SMS_CHAT", isSmsChat);
                    intent.putExtra("group_type", groupType);
                    intent.putExtra("SECRET_CHAT", isSecretChat);
                    intent.putExtra("is_encrypted", encrypted);

                    startActivity(intent);
                    // Zero enter and exit animations, so the switch to the finalize screen is not
                    // animated.
                    overridePendingTransition(0, 0);
                    // The selection map is cleared before finishing, as the one-contact branch and
                    // onBackPressed also do.
                    adapter.selectedViewIds.clear();
                    CreateGroupActivity.this.finish();
                }
            }
        });

        cancelButton = (Button) findViewById(R.id.group_cancel_field);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes through onBackPressed so that it also clears the selection.
                CreateGroupActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        adapter.selectedViewIds.clear();
    }

    /**
     * Reruns the contact query on every text change in the search field.
     */
    final class SearchWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimming first means input of only spaces becomes empty, so loadCursor returns the
            // full list instead of searching for spaces.
            searchText = searchField.getText().toString().trim();
            // restartLoader drops the old load and calls onCreateLoader again, and the new loader
            // reads the updated searchText.
            getSupportLoaderManager().restartLoader(0, null, CreateGroupActivity.this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

}
