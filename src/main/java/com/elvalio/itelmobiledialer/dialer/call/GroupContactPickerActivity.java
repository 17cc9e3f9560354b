/*
 * Shows a searchable contact list and a hidden dial pad so the user can choose one number to add
 * to a group, then announces it with a local broadcast and closes. Tapping a contact row, pressing
 * Done, or pressing the call key with a typed number all end in addGroupMember, which sends the
 * group id and number and always finishes, even when there is no number to send. Search text is
 * trimmed into searchQuery, which restarts loader 0; the loader queries contacts using that query
 * and the group's member count, and the resulting cursor is swapped into ContactAdapter.
 * searchQuery is shared state: the loader reads it when it runs, and the adapter reads it to
 * decide whether an empty result still shows one explanatory row. A receiver registered in
 * onCreate and removed in onDestroy closes the screen on request and refreshes the call-duration
 * label.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.Group;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.GroupLookup;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.DtmfTonePlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class GroupContactPickerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks
{    
    /**
     * Replaced in onCreate by the "groupID" extra, which is null when the extra is absent; sent as
     * the first element of the broadcast array.
     */
    String groupId = "";
    /**
     * Text last read from the clipboard by the paste button; it is inserted into the number view
     * only when it is made entirely of digits.
     */
    String pastedNumber;
    LinearLayout dialpadContainer;
    /**
     * Cursor position applied to the number view when the long-press popup is dismissed; the copy,
     * paste and select-all handlers each update it before dismissal.
     */
    int selectionPosition;
    RelativeLayout contactListContainer;
    EditText searchText;
    /**
     * Trimmed search text, or null when the field is blank, so an empty string never reaches the
     * loader; both the loader and getItemCount read it.
     */
    String searchQuery;
    private RecyclerView memberList = null;
    private ContactAdapter adapter = null;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Taken from the "multiple_selection" extra, which defaults to true, and handed to the
     * adapter, which keeps its own copy.
     */
    private boolean multipleSelection;
    TextView callDurationText;
    Button dialpadButton;
    NumberView numberView;
    ImageButton addContactButton;
    ImageButton deleteButton;
    DtmfTonePlayer dtmfPlayer;
    /**
     * Number of the most recently checked row, or null; Done passes it to addGroupMember, where
     * null means the activity finishes without broadcasting.
     */
    String selectedMemberNumber;

    /**
     * Looked up once from groupId; its member count is passed to every contact query the loader
     * runs.
     */
    private Group group;
    /**
     * Handles both actions registered in onCreate: the finish action closes the picker, and the
     * dialer action carries a formatted call duration that is shown through the
     * touch_to_return_to_call format string.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("CALL_PROGRESSING_PAGE_FINISH_INTENT".equals(action))
                finish();
            else if ("com.elvalio.dialer.broadcastfromdialer".equals(action))
            {
                final String durationString = intent.getStringExtra("display_duration");
                // The label is assigned later in onCreate than the receiver is registered, and the
                // duration extra may be missing, so both are checked before the text is formatted.
                if (callDurationText != null)
                    if (durationString != null)
                        callDurationText.setText(String.format(getString(R.string.touch_to_return_to_call),
                                durationString));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_progressing_contact_picker);
        // Keeps the soft keyboard hidden when the window opens, even though the search field is an
        // EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        multipleSelection = getIntent().getBooleanExtra("multiple_selection", true);
        this.groupId = getIntent().getStringExtra("groupID");
        this.group = GroupLookup.findGroup(groupId);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CALL_PROGRESSING_PAGE_FINISH_INTENT");
        intentFilter.addAction("com.elvalio.dialer.broadcastfromdialer");
        // Registration must stay paired with the unregister call in onDestroy; local broadcasts
        // are delivered only while the receiver is registered.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        contactListContainer = findViewById(R.id.contact_list_container);
        dialpadContainer = findViewById(R.id.dialpad_container);
        dialpadButton = findViewById(R.id.dialpad_button);
        // The button starts hidden; its click swaps the contact list for the dial pad, and
        // onBackPressed and exit swap them back.
        dialpadButton.setVisibility(View.GONE);
        dialpadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                contactListContainer.setVisibility(View.GONE);
                dialpadContainer.setVisibility(View.VISIBLE);
            }
        });

        addContactButton = findViewById(R.id.add_contact);
        addContactButton.setVisibility(View.GONE);

        cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        doneButton = findViewById(R.id.done);
        // Done commits whatever selectedMemberNumber holds at click time; because the row
        // checkboxes are hidden, it is usually null here, so the press just closes the screen.
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String memberNumber = selectedMemberNumber;
                addGroupMember(memberNumber);
            }
        });

        searchText = findViewById(R.id.searchText);
        // Every keystroke goes through SearchTextWatcher, which reloads only when the trimmed
        // query actually changes.
        searchText.addTextChangedListener(new SearchTextWatcher());

        memberList = findViewById(R.id.member_list);
        layoutManager = new LinearLayoutManager(this);
        memberList.setLayoutManager(layoutManager);
        // The adapter must exist before the loader is initialised, because onLoadFinished swaps
        // the cursor straight into it and initLoader can report already-loaded data at once.
        adapter = new ContactAdapter(multipleSelection);
        memberList.setAdapter(adapter);

        // Id 0 is the only loader id that onLoadFinished and onLoaderReset act on.
        getSupportLoaderManager().initLoader(0, null, this);

        numberView = findViewById(R.id.tvNumber);
        // The delete key is shown only while the number holds at least one non-blank character;
        // for example "  " hides it.
        numberView.addTextChangedListener(new android.text.TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                if ((s != null) && (s.toString().trim().length() > 0))
                    deleteButton.setVisibility(View.VISIBLE);
                else
                    deleteButton.setVisibility(View.GONE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        // Returning false from onCreateActionMode stops the system text-selection toolbar, so the
        // custom copy/paste/select-all popup built in the long-click handler takes its place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            numberView.setCustomSelectionActionModeCallback(new ActionMode.Callback()
            {
                public boolean onActionItemClicked(ActionMode mode, MenuItem item)
                {
                    return false;
                }
                public boolean onCreateActionMode(ActionMode mode, Menu menu)
                {
                    return false;
                }
                public void onDestroyActionMode(ActionMode mode)
                {
                }
                public boolean onPrepareActionMode(ActionMode mode, Menu menu)
                {
                    return false;
                }
            });
        numberView.setLongClickable(true);
        // Long press opens a small popup with copy, paste and select-all buttons, positioned just
        // below the middle of the number view.
        numberView.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(final View v)
            {
                final android.widget.EditText text = numberView;
                final android.content.Context context = getApplicationContext();
                // Clipboard text is read now only to decide whether paste is enabled; on newer
                // platforms only the first clip item is used, and only when it carries text.
                String clipText = "";
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    clipText = ((android.text.ClipboardManager) context
                            .getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString();
                else
                {
                    android.content.ClipboardManager clipboardManager
                            = (android.content.ClipboardManager) context
                            .getSystemService(android.content.Context.CLIPBOARD_SERVICE);

                    final android.content.ClipData clip = clipboardManager.getPrimaryClip();
                    if (clip != null)
                    {
                        final android.content.ClipData.Item item = clip.getItemAt(0);
                        if (item.getText() != null)
                            clipText = item.getText().toString();
                    }
                }
                // With no number to copy or select and nothing to paste, the long press is
                // consumed without showing any popup.
                if ((text.getText().length() == 0) && (clipText.length() == 0))
                    return true;
                final android.widget.PopupWindow popup = new android.widget.PopupWindow(context);
                final android.view.View layout = (android.view.View) ((android.view.LayoutInflater) context
                        .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.tooltip_layout, null);
                popup.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setFocusable(true);
                popup.setContentView(layout);
                popup.setBackgroundDrawable(new BitmapDrawable());

                // The popup is centred horizontally on the view and its top is placed half the
                // view height less 20 pixels above the view's bottom; for a view at y 100 and 60
                // high, topOffset is 10 and y is 150, and with x 0, width 400 and popup width 200,
                // x is 100.
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                final Rect anchorRect = new Rect(location[0], location[1], location[0] + v.getWidth(),
                        location[1] + v.getHeight());
                layout.measure(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                // The result is discarded; the measure call above is what fills in the measured
                // sizes, and only the width is used.
                layout.getMeasuredHeight();
                int popupWidth = layout.getMeasuredWidth();

                final int topOffset = anchorRect.height() / 2 - 20;
                int x = (int) (anchorRect.centerX() - (popupWidth / 2));
                int y = anchorRect.bottom - topOffset;
                popup.showAtLocation(v, 0, x, y);

                // Length is captured at long-press time, and the button handlers use this snapshot
                // rather than the current length.
                final int length = text.getText().length();
                // The default position restored on dismiss is the current cursor end, so the popup
                // leaves the cursor where it was unless an action moves it.
                selectionPosition = text.getSelectionEnd();
                android.widget.Button button = (android.widget.Button) layout.findViewById(R.id.copy_button);
                button.setOnClickListener(new android.view.View.OnClickListener()
                {
                    public void onClick(android.view.View v)
                    {
                        // Copy acts only when the number had text at long-press time and a
                        // non-empty range is selected; for "12345" with a selection from 1 to 3,
                        // "23" is copied and a toast confirms it.
                        if (length > 0)
                        {
                            final int start = text.getSelectionStart();
                            selectionPosition = text.getSelectionEnd();
                            if (selectionPosition != start)
                            {
                                String selectedText = text.getText().toString().substring(start, selectionPosition);
                                try
                                {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                                        ((android.text.ClipboardManager) context
                                                .getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                                                .setText(selectedText);
                                    else
                                    {
                                        android.content.ClipboardManager clipboardManager
                                                = (android.content.ClipboardManager) context
                                                .getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                                        android.content.ClipData clip = android.content.ClipData
                                                .newPlainText("Copied Text", selectedText);
                                        clipboardManager.setPrimaryClip(clip);
                                    }
                                    com.elvalio.itelmobiledialer.util.ToastUtil.showToast(com.elvalio.itelmobiledialer.util.AppContextHolder.context.getString(R.string.text_copied_to_clipboard));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                        else
                        {
                            // With no text, the cursor is reset to 0 before the popup closes.
                            selectionPosition = 0;
                        }
                        popup.dismiss();
                    }
                });
                button = (android.widget.Button) layout.findViewById(R.id.paste_button);
                // Paste is enabled only if the clipboard had text at long-press time; the click
                // handler reads the clipboard again, because its contents may have changed since
                // then.
                if (clipText.length() > 0)
                {
                    button.setEnabled(true);
                    button.setOnClickListener(new android.view.View.OnClickListener()
                    {
                        public void onClick(android.view.View v)
                        {
                            try
                            {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                                {
                                    android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) context
                                            .getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                                    pastedNumber = clipboardManager.getText().toString();
                                }
                                else
                                {
                                    android.content.ClipData clip = ((android.content.ClipboardManager) context
                                            .getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                                            .getPrimaryClip();
                                    // If the clipboard has been emptied in the meantime, the popup
                                    // closes and the number is left unchanged.
                                    if (clip == null)
                                    {
                                        popup.dismiss();
                                        return;
                                    }
                                    android.content.ClipData.Item item = clip.getItemAt(0);
                                    pastedNumber = item.getText().toString();
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                popup.dismiss();
                                return;
                            }
                            // Only text made of one or more digits is accepted; text containing
                            // "+", spaces or dashes is rejected with a toast.
                            if (pastedNumber.matches("[0-9]+"))
                            {
                                int startSelection = text.getSelectionStart();
                                int endSelection = text.getSelectionEnd();
                                // If the whole text is selected, the pasted digits replace it;
                                // otherwise they replace the selected range. For "12345" with the
                                // cursor at 2 and no selection, pasting "9" gives "129345" and the
                                // cursor goes to 3.
                                if (endSelection - startSelection == length)
                                    text.setText(pastedNumber);
                                else
                                {
                                    final CharSequence ctext = text.getText()
                                            .subSequence(0, length);
                                    text.setText(new StringBuilder("")
                                            .append(ctext, 0, startSelection).append(pastedNumber)
                                            .append(ctext, endSelection, length));
                                }
                                // The cursor is placed after the pasted digits; the dismiss
                                // listener applies this position to the view.
                                selectionPosition = startSelection + pastedNumber.length();
                            }
                            else
                            {
                                String msg = com.elvalio.itelmobiledialer.util.AppContextHolder.context.getString(R.string.non_numeric_characters);
                                com.elvalio.itelmobiledialer.util.ToastUtil.showToast(msg);
                            }
                            popup.dismiss();
                        }
                    });
                }
                else
                {
                    button.setEnabled(false);
                    // With paste disabled, the position restored on dismiss is just the current
                    // cursor end.
                    selectionPosition = text.getSelectionEnd();
                }
                button = (android.widget.Button) layout.findViewById(R.id.select_all_button);
                button.setOnClickListener(new android.view.View.OnClickListener()
                {
                    public void onClick(android.view.View v)
                    {
                        // Select-all leaves the popup open so copy can be pressed next; with no
                        // text, it resets the cursor and closes the popup instead.
                        if (length > 0)
                        {
                            text.selectAll();
                        }
                        else
                        {
                            selectionPosition = 0;
                            popup.dismiss();
                        }
                    }
                });
                popup.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener()
                {
                    public void onDismiss()
                    {
                        // Every dismissal, including a tap outside the popup, moves the cursor to
                        // selectionPosition, which collapses any selection made through the popup.
                        text.setSelection(selectionPosition);
                    }
                });
                return true;
            }
        });
        deleteButton = (ImageButton) findViewById(R.id.delete);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                // Long press clears the whole number; returning false leaves the long press
                // unconsumed.
                setNumber("");
                return false;
            }
        });
        dtmfPlayer = new DtmfTonePlayer();
        findViewById(R.id.button_0).setLongClickable(true);
        findViewById(R.id.button_0).setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                // Long press on 0 plays the zero tone but enters "+", following the same
                // replace-selection-then-insert path as the digit keys.
                playTone(0);
                clearIfAllSelected();
                appendDigit("+");
                return true;
            }
        });
        callDurationText = findViewById(R.id.tv_call_duration);
        callDurationText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // The paid-call view is hidden only if the shared layout contains one.
        final View paidCall = findViewById(R.id.tvPaidCall);
        if (paidCall != null)
            paidCall.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes the dial pad and returns to the contact list; only a second back press
        // leaves the activity.
        if (dialpadContainer.getVisibility() == View.VISIBLE)
        {
            dialpadContainer.setVisibility(View.GONE);
            contactListContainer.setVisibility(View.VISIBLE);
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregistering here pairs with the registration in onCreate, so the receiver can no
        // longer finish or update a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The loader reads searchQuery and the group's member count each time it loads, so
        // restartLoader after a search change picks up the new query.
        return new com.elvalio.itelmobiledialer.customview.ContactCursorLoader(this)
        {
            @Override
            public Object loadInBackground()
            {
                return loadContacts();
            }

            @Override
            public Cursor loadContacts()
            {
                Cursor cursor = null;
                try
                {
                    // A SQLException leaves the cursor null, which the adapter shows as an empty
                    // list.
                    cursor = com.elvalio.itelmobiledialer.xdatabase.ContactDatabase.ContactQuery
                            .queryContactsFiltered(
                                    searchQuery, group.numberOfGroupMembersIncludingMyNumberAndCreatorsNumber);
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                if (cursor != null)
                {
                    Log.e("count", " " + String.valueOf(cursor.getCount()));
                    // Only a non-null cursor is attached, together with the subscriber URI.
                    attachCursor(cursor, com.elvalio.itelmobiledialer.database.DataHelper.subscriberUri);
                }

                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        final Cursor cursor = (Cursor) data;

        // Results are applied only for loader id 0, which is the only loader this activity starts.
        if (loader.getId() == 0)
            adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // On reset the adapter drops its cursor and redraws with no contact rows.
        if (loader.getId() == 0)
            adapter.swapCursor(null);
    }

    /**
     * Click handler that closes the dial pad and shows the contact list again; unlike
     * onBackPressed, it never leaves the activity when the dial pad is already hidden.
     */
    public void exit(View view)
    {
        if (dialpadContainer.getVisibility() == View.VISIBLE)
        {
            dialpadContainer.setVisibility(View.GONE);
            contactListContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared click handler for the dial pad keys, delete and call, dispatched by view id; the tone
     * index is the digit itself for 0 to 9, 10 for star and 11 for hash.
     */
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.button_1:
                playTone(1);
                // Each key first clears a number that is fully selected, so typing replaces a
                // select-all instead of inserting inside it.
                clearIfAllSelected();
                appendDigit("1");
                break;
            case R.id.button_2:
                playTone(2);
                clearIfAllSelected();
                appendDigit("2");
                break;
            case R.id.button_3:
                playTone(3);
                clearIfAllSelected();
                appendDigit("3");
                break;
            case R.id.button_4:
                playTone(4);
                clearIfAllSelected();
                appendDigit("4");
                break;
            case R.id.button_5:
                playTone(5);
                clearIfAllSelected();
                appendDigit("5");
                break;
            case R.id.button_6:
                playTone(6);
                clearIfAllSelected();
                appendDigit("6");
                break;
            case R.id.button_7:
                playTone(7);
                clearIfAllSelected();
                appendDigit("7");
                break;
            case R.id.button_8:
                playTone(8);
                clearIfAllSelected();
                appendDigit("8");
                break;
            case R.id.button_9:
                playTone(9);
                clearIfAllSelected();
                appendDigit("9");
                break;
            case R.id.button_0:
                playTone(0);
                clearIfAllSelected();
                appendDigit("0");
                break;
            case R.id.button_star:
                playTone(10);
                clearIfAllSelected();
                appendDigit("*");
                break;
            case R.id.button_hash:
                playTone(11);
                clearIfAllSelected();
                appendDigit("#");
                break;
            case R.id.delete:
                deleteDigit();
                break;
            case R.id.call:
                // The call key adds the typed number as a member and finishes; with an empty
                // number nothing happens and the picker stays open.
                if ((numberView.getText() != null) && (numberView.getText().toString().length() > 0))
                {
                    final String numberString = getNumber();
                    addGroupMember(numberString);
                }
                break;
        }

        // Focus returns to the number view after every key so its cursor and selection stay
        // active.
        numberView.requestFocus();
    }

    /**
     * Plays the tone for the given key index through the player created in onCreate.
     */
    private void playTone(int num)
    {
        dtmfPlayer.playTone(num);
    }

    /**
     * Binds contacts from the loader cursor to rows, or shows a single empty-state row; a row tap
     * adds that contact at once, while the checkbox logic tracks a selection for the Done button.
     */
    final class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        // view type of the empty-list row
        private static final int ITEM_EMPTY = 10;

        /**
         * Contact id checked in single-selection mode, or -1 when nothing is checked.
         */
        long selectedId = -1;
        boolean multipleSelection;
        Cursor cursor;
        /**
         * Checked contacts keyed by their _id; the value is always true, and only the presence of
         * a key matters.
         */
        HashMap<Long, Boolean> checkedIds = new HashMap<>();

        public ContactAdapter(boolean multipleSelection)
        {
            this.multipleSelection = multipleSelection;
        }

        private GroupContactPickerActivity getActivity()
        {
            return GroupContactPickerActivity.this;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            if (viewType == ITEM_EMPTY)
            {
                View rowView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_empty_description, viewGroup, false);
                return new EmptyViewHolder(rowView);
            }
            else
            {
                View rowView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.call_progressing_contact_member_row, viewGroup, false);
                return new ContactViewHolder(rowView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v, final int position)
        {
            try
            {
                if (v instanceof ContactViewHolder)
                {
                    final ContactViewHolder holder = (ContactViewHolder) v;

                    if (cursor != null)
                    {
                        try
                        {
                            // Holders are reused, so the cursor is moved to this holder's position
                            // before any column is read.
                            cursor.moveToPosition(holder.getAdapterPosition());
                            final String name = cursor.getString(cursor.getColumnIndex("name"));
                            final String number = cursor.getString(cursor.getColumnIndex("processed_number"));
                            final String processedNumber = cursor.getString(cursor.getColumnIndex("processed_number"));
                            String formattedNumber;
                            // Formatting uses the device country on newer platforms; when
                            // formatting returns null or an empty string, the raw number is shown
                            // instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                formattedNumber = PhoneNumberUtils.formatNumber(number,
                                        Locale.getDefault().getCountry());
                            else
                                formattedNumber = PhoneNumberUtils.formatNumber(number);

                            if (TextUtils.isEmpty(formattedNumber))
                                formattedNumber = number;

                            holder.numberText.setText(formattedNumber);
                            holder.nameText.setText(name);
                            final String uri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                            final long id = cursor.getLong(cursor.getColumnIndex("_id"));

                            // The checkbox state is restored from checkedIds on every bind because
                            // holders are recycled, although the box itself is kept hidden.
                            holder.checkBox.setChecked(checkedIds.containsKey(id));
                            holder.checkBox.setVisibility(View.GONE);
                            // A stored profile picture takes priority over the contact's photo
                            // URI; the file's last-modified time is used as the Glide signature,
                            // so a replaced picture gets a new cache key.
                            if (ProfileManager.isValidImage(getActivity(), processedNumber))
                            {
                                final File file = ProfileManager.getProfilePictureFile(getActivity(), processedNumber);

                                String config = file.getAbsolutePath();
                                String url_key = String.valueOf(file.lastModified());
                                Glide.with(getActivity()).load(config).centerCrop().thumbnail(0.25f)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .signature(new StringSignature(url_key))
                                        .into(holder.contactImage);
                            }
                            else
                            {
                                if ((uri != null) && (uri.length() > 0))
                                {
                                    Glide.with(getActivity()).load(uri).centerCrop().thumbnail(0.1f)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .into(holder.contactImage);
                                }
                                else
                                    holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                            }

                            // A row tap adds that contact's processed number straight away and
                            // closes the picker.
                            holder.rowView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    addGroupMember(processedNumber);
                                }
                            });

                            holder.checkBox.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // In multiple selection, selectedMemberNumber follows only the
                                    // latest click: checking any row sets it, and unchecking any
                                    // row clears it to null even if other rows stay checked.
                                    if (multipleSelection)
                                    {
                                        if (((CheckBox) v).isChecked())
                                        {
                                            checkedIds.put(id, true);
                                            selectedMemberNumber = processedNumber;
                                        }
                                        else
                                        {
                                            checkedIds.remove(id);
                                            selectedMemberNumber = null;
                                        }
                                    }
                                    else
                                    {
                                        // In single selection there are three cases: no current
                                        // selection, re-clicking the selected row to clear it, or
                                        // moving the selection to this row and removing the
                                        // previous id from checkedIds.
                                        if (selectedId == -1)
                                        {
                                            selectedId = id;
                                            checkedIds.put(id, true);
                                            selectedMemberNumber = processedNumber;
                                        }
                                        else if (selectedId == id)
                                        {
                                            selectedId = -1;
                                            checkedIds.remove(id);
                                            selectedMemberNumber = null;
                                        }
                                        else
                                        {
                                            checkedIds.remove(selectedId);
                                            selectedId = id;
                                            checkedIds.put(id, true);
                                            selectedMemberNumber = processedNumber;
                                        }

                                        // A full redraw is needed so the previously selected row's
                                        // checkbox shows as unchecked.
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                        catch (Exception ex)
                        {
                            Log.e("ContactsFragment", "Error: " + ex.getMessage());
                        }
                    }
                }
                else if (v instanceof EmptyViewHolder)
                {
                    ((EmptyViewHolder) v).emptyDescription.setText(R.string.empty_contact_list);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount()
        {
            try
            {
                // With an active search, an empty or missing cursor still yields one row so the
                // empty-state message can appear; for example, searching "ann" with no matches
                // gives a count of 1.
                if ((searchQuery != null) && !searchQuery.equals(""))
                {
                    if (cursor == null)
                        return 1;
                    else if (cursor.getCount() == 0)
                        return 1;
                    else
                        return cursor.getCount();
                }
                // Without a search, an empty result shows no rows at all.
                if (cursor == null)
                    return 0;
                else if (cursor.getCount() == 0)
                    return 0;
                else
                    return cursor.getCount();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return 0;
            }
        }

        @Override
        public int getItemViewType(final int position)
        {
            // Any null or empty cursor makes every position use the empty-state view type;
            // otherwise the default type 0 selects contact rows.
            if (cursor == null)
                return ITEM_EMPTY;
            else if (cursor.getCount() == 0)
                return ITEM_EMPTY;
            return super.getItemViewType(position);
        }

        /**
         * Stores the new cursor, or null on reset, and redraws the whole list.
         */
        public void swapCursor(Cursor cursor)
        {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        /**
         * Caches the row's views; the row root is cast to LinearLayout, so the row layout must
         * have one at its root.
         */
        public final class ContactViewHolder extends RecyclerView.ViewHolder
        {
            LinearLayout rowView;
            ImageView statusIcon;
            ImageView contactImage;
            ImageView subscriberIcon;
            androidx.appcompat.widget.AppCompatCheckBox checkBox;
            TextView nameText;
            TextView numberText;

            public ContactViewHolder(View itemView)
            {
                super(itemView);
                rowView = (LinearLayout) itemView;
                statusIcon = itemView.findViewById(R.id.contact_person_status_icon);
                contactImage = itemView.findViewById(R.id.contact_image);
                subscriberIcon = itemView.findViewById(R.id.subscriber_icon);
                checkBox = itemView.findViewById(R.id.check_box);
                nameText = itemView.findViewById(R.id.contact_name);
                numberText = itemView.findViewById(R.id.contact_number);
            }
        }

        /**
         * Holds the single text view used for the empty-state message.
         */
        public final class EmptyViewHolder extends RecyclerView.ViewHolder
        {
            public TextView emptyDescription;

            public EmptyViewHolder(View itemView)
            {
                super(itemView);
                emptyDescription = itemView.findViewById(R.id.empty_description);
            }
        }
    }

    /**
     * Turns search-field edits into loader restarts; only onTextChanged does any work.
     */
    final class SearchTextWatcher implements TextWatcher
    {
        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The field's full text is read rather than the changed slice, then trimmed, and blank
            // text becomes null so clearing the field removes the filter.
            final String query = searchText.getText().toString().trim();
            String q = TextUtils.isEmpty(query) ? null : query;
            // The loader restarts only when the normalised query differs from the current one,
            // with nulls treated as equal; typing "ann " after "ann" trims to the same query and
            // does not reload.
            if (((searchQuery != null) || (q != null))
                    && ((searchQuery == null) || !searchQuery.equals(q)))
            {
                searchQuery = q;
                getSupportLoaderManager().restartLoader(0, null, GroupContactPickerActivity.this);
            }
        }
    }

    /**
     * Replaces the whole number and places the cursor at its end; the argument must not be null.
     */
    public final synchronized void setNumber(String number)
    {
        numberView.setText(number);
        numberView.setSelection(number.length());
    }

    /**
     * Removes a character through the number view and hides the delete key once the number is
     * empty.
     */
    private synchronized void deleteDigit()
    {
        numberView.deleteCharacter();
        if (numberView.length() == 0)
            deleteButton.setVisibility(View.GONE);
    }

    /**
     * Returns the number view's text exactly as typed, without trimming or normalising it.
     */
    private synchronized String getNumber()
    {
        String number = numberView.getText().toString();
        return number;
    }

    /**
     * Inserts the character through the number view and makes sure the delete key is visible.
     */
    synchronized void appendDigit(String digit)
    {
        numberView.insertText(digit);
        if (deleteButton.getVisibility() != View.VISIBLE)
            deleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the number only when a non-empty selection covers all of it; for "123", a selection
     * from 0 to 3 clears it, while a cursor at 0 with no selection does not.
     */
    void clearIfAllSelected()
    {
        final int textLength = numberView.getText().length();
        final int selstart = numberView.getSelectionStart();
        final int selend = numberView.getSelectionEnd();
        if ((selstart == 0) && (selend == textLength) && (selstart != selend))
            numberView.setText("");
    }

    /**
     * A null number is not broadcast, but the activity finishes in every case.
     */
    void addGroupMember(String memberNumber)
    {
        if (memberNumber != null)
            broadcastGroupMember("addgroupmember", groupId, memberNumber);
        finish();
    }

    /**
     * Sends the dialer GUI intent with one extra, keyed by intentType, whose array holds the group
     * id, the member number, a group type and an e2e flag, the last two fixed at "1".
     */
    private void broadcastGroupMember(String intentType, String groupId, String memberNumber)
    {
        String groupType = "1";
        String e2e = "1";

        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");

        intent.putExtra(intentType, new String[] { groupId, memberNumber, groupType, e2e });
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate to the cancel and done views; both are declared as ImageView, so the
     * layout must provide views of that type.
     */
    ImageView cancelButton, doneButton;
}
