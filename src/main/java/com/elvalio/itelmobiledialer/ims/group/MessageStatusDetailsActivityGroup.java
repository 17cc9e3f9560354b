/*
 * Shows delivery and read details for one message, identified by a call id within a group or
 * within a one-to-one chat when the group id is "-100". loadStatusData splits the message's status
 * rows into seen and delivered entries and works out how many recipients are expected. It also
 * puts the message itself into a ChatAdapter. showStatusLists then binds the entries to two
 * ListViews and prints how many recipients remain in each state. A local broadcast with
 * SEEN_DELIVERED_STATUS_UPDATED repeats both steps, and tapping a seen row toggles the static
 * selectedPosition and rebuilds the lists so that row shows its full timings.
 */
package com.elvalio.itelmobiledialer.ims.group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.CommonData;
import com.elvalio.itelmobiledialer.data.PhotoCache;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatAdapter;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.LocaleContextWrapper;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.LanguageSettings;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageDatabase;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageEligibilityDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageStatusDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageStatusDetailsActivityGroup extends BaseActivity {

    private RecyclerView messagesView;
    private LinearLayoutManager messagesLayoutManager;
    private ChatAdapter chatAdapter;
    private String callId;
    private String groupId;
    /**
     * Index of the expanded row in the seen list, or -1 for none; because it is static, every
     * instance shares it and it keeps its value after this screen closes.
     */
    private static int selectedPosition = -1;
    private ListView seenListView;
    private ListView deliveredListView;
    /**
     * loadStatusData fills these lists and the adapters built in showStatusLists share them; they
     * are cleared and refilled in place, never replaced.
     */
    private final ArrayList<StatusEntry> seenEntries;
    private final ArrayList<StatusEntry> deliveredEntries;
    private NestedScrollView scrollView;
    private SimpleDateFormat dateFormat;
    /**
     * Set false in the constructor and only set false again later, so onCreate picks the light
     * chat-window styles.
     */
    private boolean useDarkTheme;
    private int themeIndex;

    private final BroadcastReceiver statusReceiver;

    /**
     * Number of recipients the message should reach: 1 for a one-to-one chat, or the stored
     * eligibleCount for a group, which stays -1 when no eligibility row is found.
     */
    private int totalCount;

    public MessageStatusDetailsActivityGroup() {
        this.useDarkTheme = false;
        this.seenEntries = new ArrayList();
        this.deliveredEntries = new ArrayList();
        // Reloads only for intents carrying the SEEN_DELIVERED_STATUS_UPDATED extra; other
        // broadcasts on the same action are ignored.
        this.statusReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("SEEN_DELIVERED_STATUS_UPDATED")) {
                    loadStatusData();
                    showStatusLists();
                }
            }
        };
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(this.useDarkTheme) {
            this.themeIndex = PreferenceStore.getInt("APPLICATION_THEME_INDEX", 0);
            // The theme must be set before setContentView; an index other than 0, 1 or 2 leaves
            // the activity's default theme in place.
            switch(this.themeIndex) {
                case 0:
                    this.setTheme(R.style.Blue_ChatWindowDark);
                    break;
                case 1:
                    this.setTheme(R.style.Bounty_ChatWindowDark);
                    break;
                case 2:
                    this.setTheme(R.style.Graphite_ChatWindowDark);
            }
        } else {
            this.themeIndex = PreferenceStore.getInt("APPLICATION_THEME_INDEX", 0);
            switch(this.themeIndex) {
                case 0:
                    this.setTheme(R.style.Blue_ChatWindow);
                    break;
                case 1:
                    this.setTheme(R.style.Bounty_ChatWindow);
                    break;
                case 2:
                    this.setTheme(R.style.Graphite_ChatWindow);
            }
        }

        this.setContentView(R.layout.group_message_status_details_activity_layout);
        // Pattern is day, full month name, year, then 24-hour time, in the device locale; the
        // adapter applies it to millisecond timestamps.
        this.dateFormat = new SimpleDateFormat("dd MMMM, yyyy HH:mm", Locale.getDefault());
        // Both ids must be present and non-empty, otherwise the activity is asked to finish.
        if (!this.getIntent().hasExtra("KEY_CALL_ID") || !this.getIntent().hasExtra("KEY_GROUP_ID")) {
            this.finish();
        } else {
            this.callId = this.getIntent().getStringExtra("KEY_CALL_ID");
            this.groupId = this.getIntent().getStringExtra("KEY_GROUP_ID");
            this.useDarkTheme = false;
            if (TextUtils.isEmpty(this.callId) || TextUtils.isEmpty(this.groupId)) {
                this.finish();
            }
        }

        setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        ActionBar actionBar = this.getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            this.getDelegate().getSupportActionBar().setTitle(this.getString(R.string.messageInfo));
        }

        this.seenListView = this.findViewById(R.id.lvSeen);
        this.deliveredListView = this.findViewById(R.id.lvDelivered);
        this.messagesView = (RecyclerView) this.findViewById(R.id.rvMessages);
        chatAdapter = new ChatAdapter(false, ChatAdapter.AdapterType.INFO, this);
        this.messagesLayoutManager = new LinearLayoutManager(this);
        this.messagesLayoutManager.setStackFromEnd(false);
        this.messagesView.setLayoutManager(messagesLayoutManager);
        this.messagesView.setAdapter(chatAdapter);
        this.scrollView = this.findViewById(R.id.sv);
        this.loadStatusData();
        this.showStatusLists();
        // Posting delays the scroll until the layout has run, because view positions are not set
        // before layout.
        scrollView.post(() -> scrollToFirstPosition());

        IntentFilter intentFilter = new IntentFilter("com.elvalio.itelmobiledialer.xdatabase");
        // Registered on the application context's LocalBroadcastManager and removed from the same
        // one in onDestroy.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(this.statusReceiver, intentFilter);
    }

    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(this.statusReceiver);
    }

    private void showStatusLists() {
        // The adapters are rebuilt on every call rather than notified, so a new selectedPosition
        // or reloaded entries show at once.
        MessageStatusDetailsActivityGroup.StatusAdapter seenAdapter = new MessageStatusDetailsActivityGroup.StatusAdapter(this, seenEntries, ListType.SEEN);
        seenListView.setAdapter(seenAdapter);
        seenListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Tapping the expanded row collapses it back to -1, and tapping any other row
                // expands that row instead. Only the seen list gets this listener.
                if(position == selectedPosition) {
                    selectedPosition = -1;
                } else {
                    selectedPosition = position;
                }

                showStatusLists();
            }
        });

        MessageStatusDetailsActivityGroup.StatusAdapter deliveredAdapter = new MessageStatusDetailsActivityGroup.StatusAdapter(this, deliveredEntries, ListType.DELIVERED);
        deliveredListView.setAdapter(deliveredAdapter);
        TextView seenRemain = (TextView) findViewById(R.id.seen_remaining);
        TextView deliveryRemain = (TextView) findViewById(R.id.delivery_remaining);
        // The seen count is total minus seen entries. The delivered count subtracts both lists,
        // because seen entries are kept out of the delivered list. With totalCount 5, two seen
        // entries and one delivered-only entry, this shows 3 and 2 remaining.
        seenRemain.setText(totalCount - seenEntries.size() + " " + getString(R.string.remaining));
        deliveryRemain.setText(totalCount - deliveredEntries.size() - seenEntries.size() + " " + getString(R.string.remaining));
    }

    private void loadStatusData() {
        seenEntries.clear();
        deliveredEntries.clear();
        // Each row of message_status_table with this call id holds one recipient's status for the
        // message.
        Cursor statusCursor = MessageStatusDatabase.readDb.query("message_status_table", null, "callerid=?", new String[]{this.callId}, null, null, null);
        // The cursor is used only when it has a first row; otherwise cursor is null and the loop
        // is skipped, but statusCursor is still closed below.
        Cursor cursor = statusCursor == null || statusCursor.getCount() <= 0 || !statusCursor.moveToFirst() ? null : statusCursor;

        if (cursor != null && cursor.moveToFirst()) {
            ToastUtil.logCursor(cursor);

            do {
                long seenTime = cursor.getLong(cursor.getColumnIndex("seen_time"));
                long deliveredTime = cursor.getLong(cursor.getColumnIndex("delivery_time"));
                String number = cursor.getString(cursor.getColumnIndex("number"));
                // A non-zero seen time puts the row in the seen list with both times. Otherwise a
                // non-zero delivery time puts it in the delivered list with seen time 0. Rows with
                // both times 0 go into neither list.
                if (seenTime != 0L) {
                        seenEntries.add(new StatusEntry(number, seenTime, deliveredTime));
                } else if (deliveredTime != 0L) {
                        deliveredEntries.add(new StatusEntry(number, 0L, deliveredTime));
                }
            } while (cursor.moveToNext());
        }
        if (statusCursor != null) {
            statusCursor.close();
        }

        Cursor messageCursor;
        // "-100" marks a one-to-one chat rather than a group
        if(groupId.compareTo("-100") == 0) {
            messageCursor = MessageDatabase.MessageQuery.getMessagesByCaller(callId);
            totalCount = 1;
        } else {
            messageCursor = GroupMessageDatabase.GroupMessageQuery.searchGroupMessagesByCaller(groupId, "", callId);

            int eligibleCount = -1;
            // Reads the stored number of recipients eligible for this group message, keyed by call
            // id.
            Cursor eligibilityCursor = GroupMessageEligibilityDatabase.readDatabase.query("group_message_eligible_table", new String[]{"eligibleCount"}, "callerid=?", new String[]{callId}, null, null, null);
            if (eligibilityCursor != null && eligibilityCursor.moveToFirst() && eligibilityCursor.getCount() != 0) {
                eligibleCount = eligibilityCursor.getInt(eligibilityCursor.getColumnIndex("eligibleCount"));
            }
            if (eligibilityCursor != null) {
                eligibilityCursor.close();
            }

            totalCount = eligibleCount;
        }

        // A cursor with rows is passed to the chat adapter; an empty one is closed here instead.
        if (messageCursor != null && messageCursor.moveToFirst()) {
            this.chatAdapter.swapCursor(messageCursor);
            this.chatAdapter.notifyDataSetChanged();
        } else if (messageCursor != null) {
            messageCursor.close();
        }

    }

    private void scrollToFirstPosition() {
        // Adds the marker's parent's top to the marker's own top, giving the marker's offset
        // within the parent's container, and uses that as the vertical scroll target.
        int defaultY = ((View) this.findViewById(R.id.firstPosition).getParent()).getTop()
                + this.findViewById(R.id.firstPosition).getTop();
        this.scrollView.scrollTo(0, defaultY);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return false;
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On API 24 and later the base context is wrapped with the saved language so resources resolve
     * in that locale; older versions use the context unchanged.
     */
    public void attachBaseContext(Context newBase) {
        String langCode = LanguageSettings.getLanguage();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.attachBaseContext(LocaleContextWrapper.wrap(newBase, langCode));
        } else {
            super.attachBaseContext(newBase);
        }

    }

    /**
     * One recipient's status: the number, plus seen and delivered times in milliseconds, where 0
     * means not yet.
     */
    static final class StatusEntry {
        final String number;
        final long seenTime;
        final long deliveredTime;
        StatusEntry(String number, long seenTime, long deliveredTime) {
            this.number = number;
            this.seenTime = seenTime;
            this.deliveredTime = deliveredTime;
        }
    }

    /**
     * Binds StatusEntry rows for either list; listType decides which time fields are shown.
     */
    final class StatusAdapter extends ArrayAdapter<MessageStatusDetailsActivityGroup.StatusEntry> {

        private final ListType listType;
        private final Context context;

        final LayoutInflater inflater;

        StatusAdapter(Context context, List<MessageStatusDetailsActivityGroup.StatusEntry> list, ListType listType) {
            super(context, 0, list);
            this.context = context;
            // The context must be an Activity, because its inflater is obtained through a cast.
            this.inflater = ((Activity) context).getLayoutInflater();
            this.listType = listType;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            MessageStatusDetailsActivityGroup.StatusAdapter.ViewHolder viewHolder;
            // Recycled rows reuse the views found when they were first inflated, which are stored
            // as the row's tag.
            if (convertView == null) {
                itemView = this.inflater.inflate(R.layout.message_status_details_list_single_item, parent, false);
                viewHolder = new MessageStatusDetailsActivityGroup.StatusAdapter.ViewHolder();
                viewHolder.profileImage = (ImageView)itemView.findViewById(R.id.ivProfilePhoto);
                viewHolder.nameView = (TextView)itemView.findViewById(R.id.tvNameOfQuotee);
                viewHolder.readLabel = (TextView)itemView.findViewById(R.id.tvReadLabel);
                viewHolder.readTimeView = (TextView)itemView.findViewById(R.id.tvReadTime);
                viewHolder.deliveredLabel = (TextView)itemView.findViewById(R.id.tvDeliveredLabel);
                viewHolder.deliveredTimeView = (TextView)itemView.findViewById(R.id.tvDeliveredTime);
                itemView.setTag(viewHolder);
            } else {
                viewHolder = (MessageStatusDetailsActivityGroup.StatusAdapter.ViewHolder)convertView.getTag();
            }

            MessageStatusDetailsActivityGroup.StatusEntry entry = this.getItem(position);

            String contactName = "";
            String path = null;

            if(entry != null) {
                // The name falls back to the raw number when the name cache has no entry for it.
                contactName = entry.number;
                if (CommonData.ContactNameCache.containsKey(entry.number)) {
                    contactName = CommonData.ContactNameCache.get(entry.number);
                }

                // The photo path is looked up in PhotoCache first, then in the contact photo
                // cache; person_icon is passed to loadImage as the fallback drawable.
                path = PhotoCache.resolvePhotoPath(entry.number);
                if(path == null) {
                    path = CommonData.ContactPhotoCache.get(entry.number);
                }
            }
            ImageUtil.loadImage(MessageStatusDetailsActivityGroup.this, path, viewHolder.profileImage, R.drawable.person_icon);

            viewHolder.nameView.setText(contactName);
            // Delivered rows show only the delivery time. Seen rows show only the read time,
            // except the expanded row, which also shows both labels and the delivery time.
            if (this.listType == ListType.DELIVERED) {
                viewHolder.readTimeView.setVisibility(View.GONE);
                viewHolder.readLabel.setVisibility(View.GONE);
                viewHolder.deliveredLabel.setVisibility(View.GONE);
                viewHolder.deliveredTimeView.setVisibility(View.VISIBLE);
            } else {
                if(selectedPosition != -1 && selectedPosition == position) {
                    viewHolder.deliveredTimeView.setVisibility(View.VISIBLE);
                    viewHolder.readLabel.setVisibility(View.VISIBLE);
                    viewHolder.deliveredLabel.setVisibility(View.VISIBLE);
                    viewHolder.readTimeView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deliveredTimeView.setVisibility(View.GONE);
                    viewHolder.readLabel.setVisibility(View.GONE);
                    viewHolder.deliveredLabel.setVisibility(View.GONE);
                    viewHolder.readTimeView.setVisibility(View.VISIBLE);
                }
            }

            if (entry != null) {
                // A time of zero shows the pending string instead of a formatted date.
                viewHolder.readTimeView.setText(entry.seenTime == 0L ? AppContextHolder.appContext.getString(R.string.pending) : MessageStatusDetailsActivityGroup.this.dateFormat.format(entry.seenTime));
                viewHolder.deliveredTimeView.setText(entry.deliveredTime == 0L ? AppContextHolder.appContext.getString(R.string.pending) : MessageStatusDetailsActivityGroup.this.dateFormat.format(entry.deliveredTime));
            }

            return itemView;
        }

        final class ViewHolder {
            ImageView profileImage;
            TextView nameView;
            TextView readLabel;
            TextView readTimeView;
            TextView deliveredLabel;
            TextView deliveredTimeView;

        }
    }

    /**
     * Selects which visibility rules StatusAdapter applies to a row.
     */
    enum ListType {
        SEEN,
        DELIVERED
    }
}
