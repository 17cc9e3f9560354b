/*
 * Shows the phone's contacts in a searchable list and acts on the one tapped. In SMS mode it
 * returns the tapped contact's number to its caller; otherwise it stars the contact and closes.
 * The search box sets searchQuery and restarts loader 0. The loader then picks one of four
 * DataHelper queries from searchQuery and sendSmsFlag. Its cursor goes through onLoadFinished into
 * ContactAdapter, which binds rows from it. While a filter is set, the adapter adds one last row
 * that opens DirectorySearchActivity with the same query.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.data.CommonData;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ConfigUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class AllContactActivity extends BaseActivity implements LoaderManager.LoaderCallbacks
{
    private RecyclerView.LayoutManager layoutManager;
    private ContactAdapter adapter = null;
    private RecyclerView recyclerView = null;
    private EditText searchText = null;
    private Handler handler = null;
    private final int modeDefault = 1;
    private final int modeAlternate = 2;
    /**
     * Value 1 selects SMS picking mode. onCreate overwrites this from the "send_sms" extra, which
     * defaults to -1, so a caller that omits the extra gets the normal list.
     */
    int sendSmsFlag = 1;
    /**
     * A null value means no filter, and the text watcher stores null instead of an empty string.
     * The loader, the adapter's row count and view types, and the directory row's click all read
     * this field.
     */
    String searchQuery;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_phonebook_contacts);
        handler = new Handler();
        searchText = findViewById(R.id.searchText);
        searchText.addTextChangedListener(new SearchTextWatcher());
        // Read before the loader starts, because loadInBackground branches on it.
        sendSmsFlag = getIntent().getIntExtra("send_sms",-1);
        recyclerView = findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(AllContactActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ContactAdapter();
        recyclerView.setAdapter(adapter);
        final View done_btn = findViewById(R.id.tv_done);
        done_btn.setOnClickListener(v -> finish());
        findViewById(R.id.group_cancel_field).setOnClickListener(v -> onBackPressed());
        // Loader id 0 is the only id the callbacks react to; the loader's id and args are ignored
        // when it is built.
        getSupportLoaderManager().initLoader(0, null, AllContactActivity.this);
    }

    @Override public void onLoadFinished(androidx.loader.content.Loader loader, Object data)
    {
        Cursor cursor = (Cursor) data;

        if (loader.getId() == 0)
        {
            adapter.swapCursor(cursor);
        }
    }

    @Override public void onResume()
    {
        super.onResume();
        hideKeyboard();
    }

    @Override public void onPause()
    {
        super.onPause();
        hideKeyboard();
    }

    /**
     * Builds a loader whose background query reads searchQuery and sendSmsFlag when it runs, not
     * when it is built. That is why the text watcher only needs to change searchQuery and call
     * restartLoader.
     */
    @Override public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
    {

        return new ContactCursorLoader(AllContactActivity.this)
        {
            @Override
            public Cursor loadInBackground()
            {
                // It stays null if the query throws SQLException. The adapter then shows no rows
                // with an empty filter, or only the directory row with a filter set.
                Cursor c = null;

                try
                {


                    // Outside SMS mode, the base query depends only on whether a filter is set.
                    if (sendSmsFlag != 1 && (searchQuery == null || searchQuery.length() == 0))
                    {
                        c = DataHelper.getInstance(AllContactActivity.this).getAllContacts();
                    }
                    else if (sendSmsFlag != 1)
                    {
                        c = DataHelper.getInstance(AllContactActivity.this).searchContacts(searchQuery);
                    }

                    // In SMS mode the numbers-only query with the same filter is used instead.
                    if(sendSmsFlag==1)
                    {
                        Log.e("SEND_SMS_FLAG ","in all contacts activity");
                        if(searchQuery==null || searchQuery.length() == 0)
                        {
                            c = DataHelper.getInstance(AllContactActivity.this).getContactNumbersOnly();
                        }
                        else
                        {
                            c = DataHelper.getInstance(AllContactActivity.this).searchContactsWithoutEmail(searchQuery);
                        }
                    }
                }
                catch(SQLException e)
                {
                    e.printStackTrace();
                }
                if (c != null)
                {
                    // Registers the cursor against DataHelper.subscriberUri through the loader's
                    // own registerContentObserver, and only when a cursor exists.
                    registerContentObserver(c, DataHelper.subscriberUri);
                }
                return c;
            }
        };
    }

    @Override public void onLoaderReset(androidx.loader.content.Loader loader)
    {
        // Clears the adapter's cursor so no row reads from a cursor the loader is releasing.
        if (loader.getId() == 0)
        {
            adapter.swapCursor(null);
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Runs on both resume and pause, so the soft keyboard is hidden whenever the screen is
        // shown or left.
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    private class SearchTextWatcher implements TextWatcher
    {
        @Override public void onTextChanged(CharSequence s, int start, int before, int count)
        {
           // Reads the whole field rather than the changed span, and maps empty text to null, so
           // an empty box and no filter are the same state.
           String newQuery = searchText.getText().toString();
            if (TextUtils.isEmpty(newQuery))
            {
                newQuery = null;
            }

            // Skips the reload when both the old and new queries are null, for example when an
            // empty box is cleared again.
            if (searchQuery != null || newQuery != null)
            {
               // equals tolerates a null newQuery, so clearing a non-null query still counts as a
               // change.
               if (searchQuery == null || !searchQuery.equals(newQuery))
                {
                    searchQuery = newQuery;
                    // Restarting discards the running load, so a new query is built with the
                    // updated searchQuery.
                    getSupportLoaderManager().restartLoader(0, null, AllContactActivity.this);
                }
            }
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override public void afterTextChanged(Editable s)
        {
        }
    }
    public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Owned by the loader; it is set only through swapCursor. All rows share it and move its
         * position while binding.
         */
        Cursor cursor;

        @NonNull
        @Override public RecyclerView.ViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType)
        {
            if(viewType == 10) // 10 is type for no contacts found
            {
                View view = LayoutInflater.from(parent.getContext())
                                          .inflate(R.layout.list_empty_description, parent, false);
                return new EmptyViewHolder(view);
            }
            else if(viewType == 30) // 30 is type for the directory search row
            {
                View view = LayoutInflater.from(parent.getContext())
                                          .inflate(R.layout.phonebook_directory_search_layout, parent, false);
                return new SearchHeaderViewHolder(view);
            }
            else
            {
                Log.v("onCreateViewHolder","NORMAL_VIEW");
                View view = LayoutInflater.from(parent.getContext())
                                          .inflate(R.layout.all_contacts_row, parent, false);

                return new ContactViewHolder(view);
            }
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {

            try
            {
                if (holder instanceof ContactViewHolder)
                {
                    ContactViewHolder contactViewHolder = ((ContactViewHolder) holder);

                    Log.v("bindView", "bindView-ContactListFragment");

                    if (ContactAdapter.this.cursor == null)
                    {
                        return;
                    }
                    // Uses the holder's adapter position to place the shared cursor on this row's
                    // record.
                    ContactAdapter.this.cursor.moveToPosition(contactViewHolder.getAdapterPosition());
                    final String name = ContactAdapter.this.cursor.getString(ContactAdapter.this.cursor.getColumnIndex("name"));
                    final String number = ContactAdapter.this.cursor.getString(ContactAdapter.this.cursor.getColumnIndex("number"));
                    final String processedNumber = ContactAdapter.this.cursor.getString(ContactAdapter.this.cursor.getColumnIndex("processed_number"));
                    final String subscribedNumber = ContactAdapter.this.cursor.getString(ContactAdapter.this.cursor.getColumnIndex("subscribed_number"));
                    final int presencestate = ContactAdapter.this.cursor.getInt(ContactAdapter.this.cursor.getColumnIndex("presencestate"));

                    final Cursor cursor = ContactAdapter.this.cursor;
                    final int pos = cursor.getPosition();
                    final String charInName = cursor.getString(cursor.getColumnIndex("name"));
                    String prevCharInName = "";
                    // For the first row, moveToPosition(-1) returns false, so prevCharInName stays
                    // "" and a header is always shown there.
                    if (cursor.moveToPosition(pos - 1))
                    {
                        prevCharInName = cursor.getString(cursor.getColumnIndex("name"));
                    }
                    // Moves back to this row, because the later reads of photo_uri and contact_id
                    // use the same cursor.
                    cursor.moveToPosition(pos);

                    // A header appears on the first row, or when a name starts with a letter that
                    // differs, ignoring case, from the previous name's first character. Example:
                    // for "Alice", "adam" and "Bob", Alice gets header "A", adam gets none (A
                    // equals A), and Bob gets "B". A name starting with "1" never gets a header
                    // unless it is the first row, where the header text is empty.
                    boolean isHeaderNeeded = prevCharInName.equalsIgnoreCase("") || ( Character.isLetter( charInName.toUpperCase( Locale.ENGLISH ).charAt( 0 ) ) &&
                                                                        !( charInName.toUpperCase( Locale.ENGLISH ).substring( 0, 1 ).equalsIgnoreCase( prevCharInName.toUpperCase( Locale.ENGLISH ).substring( 0, 1 ) ) ));
                    if(isHeaderNeeded)
                    {
                        contactViewHolder.headerView.setVisibility(View.VISIBLE);
                        if(Character.isLetter(name.charAt(0)))
                        {
                            contactViewHolder.headerView.setText(name.substring(0,1).toUpperCase());
                        }
                        else
                        {
                            contactViewHolder.headerView.setText("");
                        }
                    }
                    else
                    {
                        contactViewHolder.headerView.setVisibility(View.GONE);
                    }

                    contactViewHolder.numberView.setText(number);
                    contactViewHolder.nameView.setText(name);
                    final String thumbnailUri = ContactAdapter.this.cursor.getString(ContactAdapter.this.cursor.getColumnIndex("photo_uri"));
                    ContactAdapter.this.cursor.getLong(ContactAdapter.this.cursor.getColumnIndex("contact_id"));


                    // A stored profile picture for the processed number takes priority over the
                    // phone book's photo_uri. The placeholder image is used only when neither
                    // exists.
                    if (ProfileManager.isValidImage(ContactAdapter.this.getActivity(), processedNumber))
                    {
                        File file = ProfileManager.getProfilePictureFile(ContactAdapter.this.getActivity(), processedNumber);
                        String path = file.getAbsolutePath();
                        // The disk cache is off, and the signature is the file's last-modified
                        // time. A replaced picture file therefore gets a new cache key and is not
                        // served stale from memory.
                        Glide.with(ContactAdapter.this.getActivity())
                                .load(path)
                                .centerCrop()
                                .thumbnail(0.25f)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .signature(new StringSignature(String.valueOf(file.lastModified())))
                                .into(contactViewHolder.photoView);


                    }

                    else if(thumbnailUri != null && thumbnailUri.length() > 0)
                    {
                        Glide.with(ContactAdapter.this.getActivity())
                                .load(thumbnailUri)
                                .centerCrop()
                                .thumbnail(0.1f)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(contactViewHolder.photoView);

                    }

                    else
                    {
                        contactViewHolder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);

                    }

                    // A non-empty subscribed_number marks the contact as an app user, which shows
                    // the status icon and the app-user badge.
                    if (subscribedNumber != null && subscribedNumber.length() > 0)
                    {

                        contactViewHolder.statusIcon.setVisibility(View.VISIBLE);

                        // Blocked takes precedence over presence; otherwise a presencestate of
                        // exactly 1 shows online, and any other value shows busy.
                        if (CommonData.blockedNumbers.contains(processedNumber))
                        {
                            contactViewHolder.statusIcon.setImageResource(R.drawable.ic_block);
                        }
                        else if (presencestate == 1)
                        {
                            contactViewHolder.statusIcon.setImageResource(R.drawable.online);
                        }
                        else
                        {
                            contactViewHolder.statusIcon.setImageResource(R.drawable.busy);
                        }

                        contactViewHolder.bubbleIcon.setImageResource(R.drawable.bt_user_icon);
                    }
                    else
                    {
                        contactViewHolder.statusIcon.setVisibility(View.GONE);
                        // a recycled row may still show an app user's mark
                        contactViewHolder.bubbleIcon.setImageDrawable(null);

                        if (CommonData.blockedNumbers.contains(processedNumber))
                        {
                            contactViewHolder.statusIcon.setImageResource(R.drawable.ic_block);
                        }
                    }

                    contactViewHolder.contentView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override public void onClick(View v)
                        {

                            AllContactActivity parentActivity= ContactAdapter.this.getActivity();

                            // SMS mode returns the processed number under the "send_sms" extra
                            // with RESULT_OK, and skips the starring below.
                            if(sendSmsFlag == 1)
                            {
                                Intent intent = new Intent();
                                intent.putExtra("send_sms", processedNumber);
                                parentActivity.setResult(Activity.RESULT_OK, intent);
                                parentActivity.finish();
                                return;
                            }

                            // mark the contact as a favourite
                            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                            // The contact id is looked up from the displayed raw number, not the
                            // processed one, and it is used as Contacts._ID in the update below.
                            long rawContactId = ConfigUtil.getContactIdByNumber(parentActivity, number);
                            ops.add(
                                    ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                                                            .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(
                                                                    rawContactId)})
                                                            .withValue(ContactsContract.Contacts.STARRED, "1")
                                                            .build());

                            Log.d("Favourite", "Adding");
                            try
                            {
                                parentActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                                Log.d("Status", "Successfull");
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            // Finishes whether or not applyBatch succeeded; any failure is only
                            // printed.
                            parentActivity.finish();
                            return;
                        }
                    });

                }
                else if(holder instanceof SearchHeaderViewHolder)
                {
                    // the directory search row needs no binding
                }
                else if(holder instanceof EmptyViewHolder)
                {
                    EmptyViewHolder emptyViewHolder = ((EmptyViewHolder) holder);
                    // With an empty filter, getItemCount returns 0 for a null or empty cursor, so
                    // this type is not requested in the cases shown.
                    emptyViewHolder.descriptionView.setText(R.string.empty_contact_list);
                }

            }
            catch (Exception e)
            {
                // Any error while binding is logged, and the row keeps whatever its recycled views
                // last showed.
                try
                {
                    Log.e("ContactsFragment", "Error: " + e.getMessage());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return;
            }

        }

        /**
         * With no filter, the count is the cursor's row count, or 0 for a null cursor. With a
         * filter, one extra row is added for directory search. Example: 5 matches give 6 rows; no
         * matches or a null cursor give 1 row. An exception leaves the count at 0.
         */
        @Override public int getItemCount()
        {
            int size = 0;
            try
            {
                if(searchQuery == null || searchQuery.equals(""))
                {
                    if (cursor == null)
                    {
                        size = 0;
                    }
                    else if (cursor.getCount() == 0)
                    {
                        size = 0;
                    }
                    else
                    {
                        size = cursor.getCount();
                    }
                }
                else
                {
                    if (cursor == null)
                    {
                        size = 1;
                    }
                    else if (cursor.getCount() == 0)
                    {
                        size = 1;
                    }
                    else
                    {
                        size = cursor.getCount() + 1;
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return size;
        }

        /**
         * Matches getItemCount. Type 30 marks the trailing directory row, at position ≥ count or
         * on an empty or null cursor while filtering. Type 10 covers no filter with no data. Every
         * other position falls through to the default type, which onCreateViewHolder treats as a
         * contact row.
         */
        @Override public int getItemViewType(int position)
        {
            if(searchQuery == null || searchQuery.equals(""))
            {
                if (cursor == null)
                {
                    return 10;
                }
                else if (cursor.getCount() == 0)
                {
                    return 10;
                }

            }
            else
            {
                if (cursor == null)
                {
                    return 30;
                }
                else if (cursor.getCount() == 0)
                {
                    return 30;
                }
                else if(position >= cursor.getCount())
                {
                    return 30;
                }

            }
            // The default RecyclerView type is 0, which reaches the contact-row branch of
            // onCreateViewHolder.
            return super.getItemViewType(position);
        }

        public void swapCursor(Cursor cursor)
        {
            // The old cursor is only dropped here. Every row is rebound, because the row count and
            // view types depend on the new cursor.
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        private AllContactActivity getActivity()
        {
            return AllContactActivity.this;
        }

        public class EmptyViewHolder extends RecyclerView.ViewHolder
        {
            public TextView descriptionView;

            public EmptyViewHolder(View itemView)
            {
                super(itemView);

                descriptionView = (TextView) itemView.findViewById(R.id.empty_description);



            }
        }

        public class SearchHeaderViewHolder extends RecyclerView.ViewHolder
        {
            public SearchHeaderViewHolder(View itemView)
            {
                super(itemView);

                // The listener is set once per holder but reads searchQuery when tapped, so it
                // always passes the current filter even on a recycled row.
                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        Intent intent = new Intent(AllContactActivity.this, DirectorySearchActivity.class);
                        intent.putExtra(DirectorySearchActivity.EXTRA_QUERY, searchQuery);
                        startActivity(intent);
                    }
                });


            }
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * Looked up once in the constructor, so binding does no findViewById calls.
             */
            TextView nameView, numberView, headerView;
            ImageView photoView, statusIcon, bubbleIcon;
            View contentView;

            public ContactViewHolder(View itemView)
            {
                super(itemView);

                nameView = (TextView) itemView.findViewById(R.id.person_name);
                numberView = (TextView) itemView.findViewById(R.id.mobile_no);
                photoView = (ImageView) itemView.findViewById(R.id.contact_person_image);
                contentView = itemView.findViewById(R.id.content);
                headerView = (TextView) itemView.findViewById(R.id.header);
                statusIcon = (ImageView) itemView.findViewById(R.id.contact_person_status_icon);
                bubbleIcon = (ImageView) itemView.findViewById(R.id.contact_row_bubble_icon);

            }
        }

    }
}
