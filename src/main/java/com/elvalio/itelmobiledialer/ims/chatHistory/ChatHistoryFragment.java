/*
 * Shows a scrollable list of chat conversations, one row per conversation, loaded from DataHelper
 * on a background loader. The ChatHistoryType passed through newInstance picks which query runs.
 * An optional search string, pushed in through onString, switches to the matching search query.
 * Loader 0 is started by loadData and restarted by onResume and onString; onLoadFinished hands the
 * cursor to the adapter and toggles the spinner, the empty placeholder and the list. The adapter
 * turns each cursor row into a ChatHistoryItem through per-type caches, which are cleared on every
 * cursor swap. It renders a preview line from content markers and delivery codes, and on click
 * either opens the chat or, in the two forward modes, reports the chosen target to the host
 * activity.
 */
package com.elvalio.itelmobiledialer.ims.chatHistory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.braodcast.SignalBroadcaster;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.data.CommonData;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.data.PhotoCache;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.call.JoinConferenceAsDialogActivity;
import com.elvalio.itelmobiledialer.ims.chatWindow.DateFormatter;
import com.elvalio.itelmobiledialer.ims.chatWindow.OcidChatCallback;
import com.elvalio.itelmobiledialer.ims.chatWindow.MessageTypeChecker;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.GroupLookup;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.CallType;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.MessageTextHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.StringCallback;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;
import com.elvalio.itelmobiledialer.permissions.PermissionDialogActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.BaseFragment;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.MessageDialog;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.websocket.WebSocketSignallingManager;

import java.util.Locale;

/**
 * Loader callbacks drive the cursor for loader id 0, and StringCallback lets a search box push
 * query text into the same loader.
 */
public final class ChatHistoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, StringCallback {
    private RecyclerView recyclerView;
    TagLogger logger = new TagLogger("ChatHistory");
    private ProgressBar progressBar;
    TextView noDataPlaceholder;
    private ChatHistoryAdapter adapter;
    /**
     * Null or empty means an unfiltered load. Only onString changes it, and each change restarts
     * the loader.
     */
    String searchQuery;
    /**
     * Read from the "DialerPref" preference "pin_code_for_hide_chat" with a default of "". When a
     * search query equals it exactly, the history and conversation searches get a true flag.
     */
    String pinCode;
    /**
     * Starts as APP and is replaced in onCreate from the fragment arguments. It picks both the
     * query in loadCursor and the item cache in onBindViewHolder.
     */
    ChatHistoryType historyType = ChatHistoryType.APP;
    /**
     * Registered in onCreate and unregistered in onDestroy. Either extra only redraws the current
     * rows without requerying, so names, avatars and join-call buttons pick up freshly loaded
     * contact or call data.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey(SignalBroadcaster.SignalType.CONTACT_LOADED_IN_COMMON_DATA.toString())) {
                    adapter.notifyDataSetChanged();
                } else if (intent.getExtras().containsKey("fetchRunningGroupCalls")) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * -1 means the spinner has never been shown. It is read and written only inside the UI-thread
     * runnable posted from loadCursor.
     */
    long lastLoadTime = -1;

    /**
     * Puts the type under "KEY_CHAT_HISTORY_TYPE", the key onCreate requires; building the
     * fragment any other way finishes its activity.
     */
    public static Fragment newInstance(ChatHistoryType chatHistoryType) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_CHAT_HISTORY_TYPE", chatHistoryType);
        Fragment newInstance = new ChatHistoryFragment();
        newInstance.setArguments(bundle);
        return newInstance;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.chat_history_layout, viewGroup, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        noDataPlaceholder = view.findViewById(R.id.no_data_place_holder);
        progressBar = view.findViewById(R.id.pbLoading);
        recyclerView = view.findViewById(R.id.ims_history);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ChatHistoryAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() == null || !getArguments().containsKey("KEY_CHAT_HISTORY_TYPE")) {
            if (getActivity() != null && isAdded()) {
                getActivity().finish();
            }
        } else {
            historyType = (ChatHistoryType) getArguments().getSerializable("KEY_CHAT_HISTORY_TYPE");
        }
        new IntentFilter().addAction("GENERIC_HISTORY_RECEIVED_ACTION");
        // Listens for both the generic signal action and the message intent action. The receiver
        // itself only acts on the two extras it checks.
        IntentFilter intentFilter = new IntentFilter("com.elvalio.itelmobiledialer.signal");
        intentFilter.addAction("com.elvalio.itelmobiledialer.messageintent");
        LocalBroadcastManager.getInstance(AppContextHolder.getInstance().context).registerReceiver(receiver, intentFilter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Must use the same context and receiver as the registration in onCreate, or the receiver
        // keeps running after the fragment is gone.
        LocalBroadcastManager.getInstance(AppContextHolder.getInstance().context).unregisterReceiver(receiver);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onResume() {
        super.onResume();
        StringBuilder sb = new StringBuilder("onResume for ");
        sb.append(historyType.name());
        logger.log(sb.toString());
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        StringBuilder sb = new StringBuilder("setUserVisibleHint for ");
        sb.append(historyType.name());
        sb.append(" where isVisibleToUser = ");
        sb.append(isVisibleToUser);
        logger.log(sb.toString());
    }

    @Override
    public final void loadData() {
        StringBuilder sb = new StringBuilder("loadData for ");
        sb.append(historyType.name());
        logger.log(sb.toString());
        pinCode = getActivity().getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("pin_code_for_hide_chat", "");
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onString(String query) {
        if (isAdded() && getActivity() != null) {
            searchQuery = query;
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new ContactCursorLoader(getActivity()) {
            @Override
            public final Object loadInBackground() {
                return loadCursor();
            }

            @Override
            public final Cursor loadCursor() {
                // loadCursor runs on the loader's background thread, so the view changes are
                // posted to the UI thread. For example, a load at 0 s shows the spinner, a restart
                // at 30 s leaves the list visible, and one at 61 s shows the spinner again.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // Show the loading indicator at most once per minute
                        if (lastLoadTime == -1 || System.currentTimeMillis() >= lastLoadTime + 60000) {
                            progressBar.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            noDataPlaceholder.setVisibility(View.GONE);
                            lastLoadTime = System.currentTimeMillis();
                        }
                    }
                });
                // Stays null if the query throws or no case runs; onLoadFinished then shows the
                // placeholder.
                Cursor cursor = null;
                try {
                    // Unfiltered path. APP and FORWARD both use loadMainHistory, and FORWARD_GROUP
                    // limits the list to group history.
                    if (searchQuery == null || searchQuery.equals("")) {
                        switch (historyType) {
                            case APP:
                                cursor = DataHelper.getInstance(getActivity()).loadMainHistory();
                                break;
                            case ALL:
                                cursor = DataHelper.getInstance(getActivity()).getConversations();
                                break;
                            case FUTURE:
                                cursor = DataHelper.getInstance(getActivity()).loadScheduledMessages();
                                break;
                            case FORWARD:
                                cursor = DataHelper.getInstance(getActivity()).loadMainHistory();
                                break;
                            case FORWARD_GROUP:
                                cursor = DataHelper.getInstance(getActivity()).loadGroupHistory();
                                break;
                        }
                    } else {
                        // The PIN is read again on every search, so a PIN changed elsewhere
                        // applies to the next query. FUTURE's search takes no PIN flag.
                        pinCode = getActivity().getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("pin_code_for_hide_chat", "");
                        boolean equals = pinCode.equals(searchQuery);
                        switch (historyType) {
                            case APP:
                                cursor = DataHelper.getInstance(getActivity()).searchHistory(searchQuery, equals);
                                break;
                            case ALL:
                                cursor = DataHelper.getInstance(getActivity()).searchConversations(searchQuery, equals);
                                break;
                            case FUTURE:
                                cursor = DataHelper.getInstance(getActivity()).searchScheduledMessages(searchQuery);
                                break;
                            case FORWARD:
                                cursor = DataHelper.getInstance(getActivity()).searchHistory(searchQuery, equals);
                                break;
                            case FORWARD_GROUP:
                                cursor = DataHelper.getInstance(getActivity()).searchGroupConversations(searchQuery, equals);
                                break;
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    // Registers the result against DataHelper.MESSAGES_URI through the loader, so
                    // message-table changes notified on that URI can reach this cursor.
                    registerNotificationUri(cursor, DataHelper.MESSAGES_URI);
                }
                return cursor;
            }
        };
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
        boolean hasRows = true;
        if (cursor == null || cursor.getCount() <= 0) {
            hasRows = false;
        }
        progressBar.setVisibility(View.GONE);
        if (hasRows) {
            noDataPlaceholder.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            return;
        }
        noDataPlaceholder.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        Log.d("jdoe", "ChatHistoryFragment onLoaderReset()");
        adapter.swapCursor(null);
    }

    /**
     * Rows are read lazily from the cursor by position through the static cache of the current
     * history type, not converted up front.
     */
    public final class ChatHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Null until the first load finishes; getItemCount treats null as an empty list.
         */
        Cursor cursor = null;

        private ChatHistoryFragment getFragment() {
            return ChatHistoryFragment.this;
        }

        /**
         * All four caches are cleared because cached items are keyed by position in the previous
         * cursor. Without the clear, row 5 of a new search result could show row 5 of the old
         * list. The method is synchronized so a swap and the clear happen as one step.
         */
        public final synchronized void swapCursor(Cursor newCursor) {
            AllHistoryCache.clear();
            AppHistoryCache.clear();
            FutureHistoryCache.clear();
            GroupHistoryCache.clear();
            cursor = newCursor;
            notifyDataSetChanged();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ChatHistoryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_history_single_item, viewGroup, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (!(viewHolder instanceof ChatHistoryViewHolder)) {
                return;
            }
            final ChatHistoryViewHolder holder = (ChatHistoryViewHolder) viewHolder;
            // A closed cursor cannot be read, so the row is left as it is rather than throwing.
            if (cursor.isClosed()) {
                return;
            }
            // APP has no break and runs on into FORWARD, so both types read through
            // AppHistoryCache.
            switch (getFragment().historyType) {
                case APP:
                    holder.item = AppHistoryCache.getItem(position, cursor);
                case FORWARD:
                    holder.item = AppHistoryCache.getItem(position, cursor);
                    break;
                case ALL:
                    holder.item = AllHistoryCache.getItem(position, cursor);
                    break;
                case FUTURE:
                    holder.item = FutureHistoryCache.getItem(position, cursor);
                    break;
                case FORWARD_GROUP:
                    holder.item = GroupHistoryCache.getItem(position, cursor);
                    break;
                default:
                    break;
            }
            // A null item means no row could be built for this position, and nothing further is
            // drawn.
            if (holder.item == null) {
                return;
            }
            final ChatHistoryItem item = holder.item;
            // Group avatars come from CommonData.groupImagePaths by group id, and contacts from
            // PhotoCache by number. Each falls back to its own default drawable.
            if (item.isGroupChat) {
                ImageUtil.loadImage(getFragment().getActivity(), CommonData.groupImagePaths.get(item.groupId), holder.avatarView, R.drawable.ic_default_group_image);
            } else {
                String photoPath = PhotoCache.resolvePhotoPath(item.number);
                ImageUtil.loadImage(getFragment().getActivity(), photoPath, holder.avatarView, R.drawable.person_icon);
            }
            // Set after the photo load so the broadcast offer icon replaces whatever was just set
            // on the view.
            if (item.broadcastId > 0) {
                holder.avatarView.setImageDrawable(getFragment().getResources().getDrawable(R.drawable.bubble_tone_offer));
            }
            if (item.isEncrypted) {
                holder.secretIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.secretIndicator.setVisibility(View.GONE);
            }
            // This name must be set before the preview is built, because the preview and the
            // long-press dialog read it back from nameView as the sender name.
            String name = item.isGroupChat ? ContactDataHelper.getGroupName(item.groupId)
                    : ContactDataHelper.getContactName(item.number);
            holder.nameView.setText(name);
            holder.updateJoinCallButton(item);
            // Going by the strings used, messageType 1 is a message the other side deleted, and
            // any other status is one you deleted.
            if (item.mimeType == MimeType.Deleted) {
                if (item.messageType == 1) {
                    holder.lastMessageView.setText(getFragment().getString(R.string.thisMessageWasDeleted));
                } else {
                    holder.lastMessageView.setText(getFragment().getString(R.string.youDeletedThisMessage));
                }
                holder.lastMessageView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_received_message_deleted_indicator, 0, 0, 0);
            } else if (item.isConfidential) {
                holder.lastMessageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                if (item.messageType == 0) {
                    holder.lastMessageView.setText(getFragment().getString(R.string.sentASmokeMessage));
                } else {
                    holder.lastMessageView.setText(getFragment().getString(R.string.receivedASmokeMessage));
                }
            } else {
                holder.lastMessageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                String senderName = holder.nameView.getText().toString();
                TextView messageView = holder.lastMessageView;
                String content = item.content;
                // The row's direction is its messagetype; its deliverystatus holds the status code.
                int messageType = item.messageType;
                int statusCode = item.deliveryStatus;
                String number = item.number;
                boolean isGroupChat = item.isGroupChat;
                // File-transfer markers skip this whole chain and go to the outer branches. Checks
                // inside run in order and the first match wins; for example, content starting
                // "location:{{" that also contains "askLocation" is shown as a location share.
                if (!content.contains("sendFILE:{{{") && !content.contains("senderSendFILESender:{{{")) {
                    if (content.startsWith("location:{{")) {
                        // Outgoing codes 200, 3210 and 100 count as delivered and 404 as failed;
                        // any other code shows in progress. Incoming rows accept only 200 and 3210
                        // as success, and any code other than 150 or 404 sets no text here.
                        if (messageType == 0) {
                            if (statusCode != 200 && statusCode != 3210 && statusCode != 100) {
                                if (statusCode == 404) {
                                    messageView.setText(R.string.location_sending_failed);
                                } else {
                                    messageView.setText(R.string.location_sending_ongoing);
                                }
                            } else {
                                messageView.setText(R.string.location_sending_successful);
                            }
                        } else if (messageType == 1) {
                            if (statusCode != 200 && statusCode != 3210) {
                                if (statusCode == 150) {
                                    messageView.setText(R.string.location_receiving_ongoing);
                                } else if (statusCode == 404) {
                                    messageView.setText(R.string.location_receiving_failed);
                                }
                            } else {
                                messageView.setText(R.string.location_receiving_sucessful);
                            }
                        }
                    } else if (content.startsWith("sendBurnTimer:{{{")) {
                        // An outgoing 404 shows failure, while other undelivered codes set no
                        // text. Incoming rows are labelled only when delivered, with the sender
                        // name in front.
                        if (messageType == 0) {
                            if (statusCode != 200 && statusCode != 3210 && statusCode != 100) {
                                if (statusCode == 404) {
                                    messageView.setText(R.string.buring_message_send_failed);
                                }
                            } else {
                                messageView.setText(R.string.buring_message_send);
                            }
                        } else if (messageType == 1 && (statusCode == 200 || statusCode == 3210)) {
                            messageView.setText(senderName + " "
                                    + getFragment().getString(R.string.buring_message_received));
                        }
                    } else if (content.startsWith("contact:{{")) {
                        if (messageType == 0) {
                            if (statusCode != 200 && statusCode != 3210 && statusCode != 100) {
                                if (statusCode == 404) {
                                    messageView.setText(R.string.contact_sending_failed);
                                } else if (statusCode == 150) {
                                    messageView.setText(R.string.you_are_sending_a_contact);
                                }
                            } else {
                                messageView.setText(R.string.you_have_sent_a_contact);
                            }
                        } else if (messageType == 1) {
                            if (statusCode != 200 && statusCode != 3210) {
                                if (statusCode == 404) {
                                    messageView.setText(R.string.contact_receiving_failed);
                                } else if (statusCode == 150) {
                                    messageView.setText(R.string.you_are_receiving_a_contact);
                                }
                            } else {
                                messageView.setText(senderName + " "
                                        + getFragment().getString(R.string.has_sent_you_a_contact));
                            }
                        }
                    } else if (content.contains("askLocation")) {
                        if (messageType == 0) {
                            if (statusCode != 200 && statusCode != 3210 && statusCode != 100) {
                                if (statusCode == 404) {
                                    messageView.setText(R.string.location_asking_failed);
                                } else if (statusCode == 150) {
                                    messageView.setText(R.string.you_are_asking_for_location);
                                }
                            } else {
                                messageView.setText(R.string.you_have_asked_for_location);
                            }
                        } else if (messageType == 1) {
                            if (statusCode != 200 && statusCode != 3210) {
                                if (statusCode == 404) {
                                    messageView.setText(R.string.location_request_failed);
                                } else if (statusCode == 150) {
                                    messageView.setText(senderName + " "
                                            + getFragment().getString(R.string.is_asking_for_your_location));
                                }
                            } else {
                                messageView.setText(senderName + " "
                                        + getFragment().getString(R.string.has_asked_your_location));
                            }
                        }
                    } else if (content.startsWith("_SMS_INFO_{{")) {
                        String smsSender;
                        // messageType 0 and 3 are shown as sent by you. Every other status uses
                        // the contact name for the number.
                        if (messageType != 0 && messageType != 3) {
                            smsSender = ContactDataHelper.getContactName(number);
                        } else {
                            smsSender = getFragment().getString(R.string.you).replace(":", "");
                        }
                        if (isGroupChat) {
                            messageView.setText(smsSender + ": " + getFragment().getString(R.string.sent_group_sms));
                        } else {
                            messageView.setText(smsSender + ": " + content.substring(content.indexOf("}:::{")).replace("}:::{", "")
                                    .replace("}}", ""));
                        }
                    } else if (MessageTypeChecker.isMissedCallMessage(content)) {
                        if (MessageTextHelper.getCallType(content) == CallType.AUDIO) {
                            messageView.setText(getFragment().getString(R.string.missed_audio_call_from)
                                    + "  " + senderName);
                        } else {
                            messageView.setText(getFragment().getString(R.string.missed_video_call_from)
                                    + "  " + senderName);
                        }
                    } else if (content.startsWith("{{:VID_CONF:}}")) {
                        if (messageType == 0) {
                            messageView.setText(R.string.you_have_started_Conference);
                        } else {
                            messageView.setText(String.format(AppContextHolder.context.getString(R.string.someone_has_started_Conference),
                                    senderName));
                        }
                    } else if (messageType == 2) {
                        if (content.startsWith(getFragment().getString(R.string.missed_audio_call_from))) {
                            messageView.setText(getFragment().getString(R.string.missed_audio_call_from)
                                    + "  " + senderName);
                        } else if (content.startsWith(getFragment().getString(R.string.missed_video_call_from))) {
                            messageView.setText(getFragment().getString(R.string.missed_video_call_from)
                                    + "  " + senderName);
                        } else {
                            messageView.setText(content);
                        }
                    } else if (MessageTypeChecker.isAnimatedGif(content)) {
                        if (messageType == 1) {
                            messageView.setText(getFragment().getString(R.string.youHaveReceivedAGif));
                        } else {
                            messageView.setText(getFragment().getString(R.string.youHaveSentAGif));
                        }
                    } else if (!MessageTypeChecker.isStickerMessage(content)
                            && !MessageTypeChecker.isStickerFileMessage(content)
                            && !MessageTypeChecker.isStaticSticker(content)) {
                        if (messageType == 0) {
                            messageView.setText(getFragment().getString(R.string.you) + " " + content);
                        } else if (messageType != 3 && messageType != 5) {
                            messageView.setText(content);
                        } else {
                            messageView.setText(getFragment().getString(R.string.you) + " " + content);
                        }
                    } else if (messageType == 1) {
                        messageView.setText(getFragment().getString(R.string.youHaveReceivedASticker));
                    } else {
                        messageView.setText(getFragment().getString(R.string.youHaveSentASticker));
                    }
                } else if (messageType == 0) {
                    if (statusCode != 200 && statusCode != 3210 && statusCode != 100) {
                        if (statusCode == 404) {
                            messageView.setText(R.string.ft_sending_failed);
                        } else {
                            messageView.setText(R.string.ft_sending_ongoing);
                        }
                    } else {
                        messageView.setText(R.string.ft_sending_successful);
                    }
                } else if (messageType == 1) {
                    if (statusCode != 200 && statusCode != 3210) {
                        if (statusCode == 150) {
                            messageView.setText(R.string.ft_receiving_ongoing);
                        } else if (statusCode == 404) {
                            messageView.setText(R.string.ft_receiving_failed);
                        }
                    } else {
                        messageView.setText(R.string.ft_receiving_sucessful);
                    }
                }
            }
            // The stored time is shifted by the app's time adjustment before formatting; a date of
            // 10,000 ms with an adjustment of 2,000 is formatted as 8,000.
            holder.timeView.setText(DateFormatter.formatTime(item.date - AppPrefs.getTimeAdjustment()));
            holder.dateView.setText(DateFormatter.formatRelativeDate(item.date - AppPrefs.getTimeAdjustment()));
            // The mute icon follows isChatHidden. Groups pass their id with the number, one-to-one
            // chats pass "", and encryption is passed as 1 or 0.
            if (DataHelper.getInstance(getFragment().getActivity()).isChatHidden(item.number, item.isEncrypted ? 1 : 0,
                    item.isGroupChat ? item.groupId : "", item.isGroupChat)) {
                holder.muteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.muteIcon.setVisibility(View.GONE);
            }
            // Locale.ENGLISH keeps the badge in ASCII digits whatever the device locale; a count
            // of 0 hides the badge.
            if (item.unreadCount > 0) {
                holder.unreadCountView.setVisibility(View.VISIBLE);
                holder.unreadCountView.setText(String.format(Locale.ENGLISH, "%d", Integer.valueOf(item.unreadCount)));
            } else {
                holder.unreadCountView.setVisibility(View.GONE);
            }
            // Forward modes are only for choosing a target, so the options dialog is attached only
            // in the other modes. It receives the name and preview exactly as shown.
            if (getFragment().historyType != ChatHistoryType.FORWARD
                    && getFragment().historyType != ChatHistoryType.FORWARD_GROUP) {
                holder.holderView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View view) {
                        new MessageDialog(getFragment().getActivity())
                                .showOptions(item, getFragment().getActivity(), holder.nameView.getText().toString(),
                                        holder.lastMessageView.getText().toString());
                        return true;
                    }
                });
            }
            holder.holderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    ChatHistoryFragment fragment = getFragment();
                    Log.d("ChatHistory", "broadCastId: " + item.broadcastId);
                    Log.d("ChatHistory", "isEncrypted: " + item.isEncrypted);
                    // In forward modes a broadcast sender cannot be chosen; this is checked before
                    // the group-membership check.
                    if (item.broadcastId > 0 && (fragment.historyType == ChatHistoryType.FORWARD_GROUP
                            || fragment.historyType == ChatHistoryType.FORWARD)) {
                        ToastUtil.show("You can't forward a message to a broadcast sender");
                        return;
                    }
                    // Goes on when the list is not in a forward mode, or the item has no group id,
                    // or the user's member flag for the group is non-zero. So FORWARD with group
                    // "g" and flag 0 falls through to the toast.
                    if (fragment.historyType != ChatHistoryType.FORWARD_GROUP
                            && fragment.historyType != ChatHistoryType.FORWARD || item.groupId == null
                            || DataHelper.getDefaultInstance().getMemberFlag(item.groupId) != 0) {
                        // Normal mode opens the chat through a storage permission request whose
                        // callback gets the chat's parameters. Forward mode instead reports the
                        // chosen number or group to the host activity, but only if it implements
                        // StatusListener.
                        if (fragment.historyType != ChatHistoryType.FORWARD_GROUP
                                && fragment.historyType != ChatHistoryType.FORWARD) {
                            FragmentActivity activity = fragment.getActivity();
                            String target = item.isGroupChat ? item.groupId : item.number;
                            boolean isGroupChat = item.isGroupChat;
                            boolean isBroadcast = item.broadcastId > 0;
                            // A chat counts as group SMS when its group id contains
                            // "groupsmschat", or when messageType is 3, 4 or 5.
                            boolean isGroupSms = item.groupId != null && item.groupId.contains("groupsmschat")
                                    || item.messageType == 3 || item.messageType == 4 || item.messageType == 5;
                            boolean isEncrypted = item.isEncrypted;
                            // The row's ocid is passed only while search text is present,
                            // otherwise null.
                            String messageId = TextUtils.isEmpty(fragment.searchQuery) ? null : item.ocid;
                            PermissionDialogActivity.request(PermissionDialogActivity.PermissionType.Storage,
                                    new OcidChatCallback(activity, isGroupChat, target, isBroadcast, isGroupSms, isEncrypted, messageId));
                        } else if (fragment.getActivity() != null && fragment.isAdded()
                                && fragment.getActivity() instanceof StatusListener) {
                            ((StatusListener) fragment.getActivity()).onChanged(
                                    item.isGroupChat ? item.groupId : item.number, item.isEncrypted);
                        }
                        return;
                    }
                    ToastUtil.show("You can't forward a message to a group that you are not a member of");
                }
            });
        }

        @Override
        public final int getItemCount() {
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        }

        /**
         * Holds the row's views and the last item bound to it, which the click listeners capture.
         */
        public final class ChatHistoryViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView avatarView;
            ChatHistoryItem item;
            TextView lastMessageView;
            TextView dateView;
            TextView joinCallButton;
            TextView unreadCountView;
            TextView timeView;
            TextView nameView;
            View holderView;
            ImageView secretIndicator;
            ImageView muteIcon;

            /**
             * Starts the conference only if the group's member array, which includes the user and
             * the creator, is no longer than the SIP participant limit. With a limit of 4 and 5
             * members, the toast shows 4 instead.
             */
            private void onJoinCallClicked(ChatHistoryItem chatHistoryItem, View view) {
                if (GroupLookup.findGroup(chatHistoryItem.groupId).numberOfGroupMembersIncludingMyNumberAndCreatorsNumber.length <= SIPProvider.getInstance().maxConferenceCallParticipants) {
                    JoinConferenceAsDialogActivity.start(getFragment().getActivity(), chatHistoryItem.groupId);
                } else {
                    Toast.makeText(getFragment().getActivity(), String.format("Group video calling with more than %d member is not supported", new Object[]{Integer.valueOf(SIPProvider.getInstance().maxConferenceCallParticipants)}), Toast.LENGTH_LONG).show();
                }
            }

            /**
             * Looks up every view once, so binding does no further findViewById calls.
             */
            public ChatHistoryViewHolder(View view) {
                super(view);
                avatarView = view.findViewById(R.id.ivContactImage);
                unreadCountView = view.findViewById(R.id.tvUnreadCount);
                secretIndicator = view.findViewById(R.id.ivSecretChatIndicator);
                nameView = view.findViewById(R.id.tvName);
                joinCallButton = view.findViewById(R.id.joinCall);
                lastMessageView = view.findViewById(R.id.tvLastMessage);
                timeView = view.findViewById(R.id.tvTime);
                dateView = view.findViewById(R.id.tvDate);
                holderView = view.findViewById(R.id.holder);
                muteIcon = view.findViewById(R.id.ic_mute_chat_in_history);
            }

            // Shows the join button only for group chats with a running call
            final void updateJoinCallButton(ChatHistoryItem chatHistoryItem) {
                // All three conditions are needed: a group chat, its id among the numbers in
                // WebSocketSignallingManager.numberSet, and WSIM available. The listener is set
                // again on every bind so it captures the current item, not one from a recycled
                // row.
                if (!chatHistoryItem.isGroupChat || !WebSocketSignallingManager.numberSet.contains(chatHistoryItem.groupId) || !SIPProvider.getInstance().isWSIMAvailable()) {
                    joinCallButton.setVisibility(View.GONE);
                    return;
                }
                joinCallButton.setVisibility(View.VISIBLE);
                joinCallButton.setOnClickListener(view -> onJoinCallClicked(chatHistoryItem, view));
            }
        }
    }

    /**
     * Picks the query and the cache. FORWARD and FORWARD_GROUP also turn a click into target
     * selection and disable the long-press options.
     */
    public enum ChatHistoryType {
        ALL,
        APP,
        FUTURE,
        FORWARD,
        FORWARD_GROUP
    }
}
