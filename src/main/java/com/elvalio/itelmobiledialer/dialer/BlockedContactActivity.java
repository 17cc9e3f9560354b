/*
 * Lists the user's blocked contacts from a DataHelper cursor that loader id 0 produces, filtered
 * by the search box. Typing updates searchQuery and restarts the loader only when the filter
 * really changes. Each finished load swaps the cursor into BlockedContactAdapter and dismisses any
 * progress dialog. Tapping a row's status area records its number in selectedNumbers, shows an
 * unblocking dialog and calls ContactActions.unblockContact, while the save button deletes every
 * recorded number through DataHelper and reloads. Row photos come from the local profile picture
 * first, then the contact's photo URI, then a placeholder.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactActions;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class BlockedContactActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{
    private ListView blockedList;
    private Button saveButton;
    BlockedContactAdapter adapter;
    /**
     * The current filter. It is null, never empty, when every blocked contact should be listed,
     * and queryCursor reads it when the loader runs.
     */
    String searchQuery;
    /**
     * Non-null only while an unblock dialog is open; dismissProgressDialog closes it and sets it
     * back to null.
     */
    ProgressDialog progressDialog = null;
    EditText searchEditText = null;
    /**
     * Raw numbers tapped for unblocking, kept in tap order. Tapping the same row twice adds the
     * number twice, and the list keeps its entries after a save.
     */
    ArrayList<String> selectedNumbers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_blocked_contacts);


        adapter = new BlockedContactAdapter();
        blockedList = (ListView) findViewById(R.id.lv_blocked_list);
        blockedList.setAdapter(adapter);

        searchEditText = (EditText) findViewById(R.id.searchText);
        searchEditText.addTextChangedListener(new SearchTextWatcher());
        // Tapping the field focuses it and asks for the soft keyboard. If the InputMethodManager
        // is null, the keyboard step is simply skipped.
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != imm) {
                    imm.showSoftInput(searchEditText, 0);
                }
            }
        });

        saveButton = (Button) findViewById(R.id.tvSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes each recorded number from the block list, then restarts loader 0 so the
                // list reloads. The resulting onLoadFinished also closes any open dialog.
                int count = selectedNumbers.size();
                for (int i=0; i < count; i++) {
                    DataHelper.getInstance(BlockedContactActivity.this).deleteBlockContact(selectedNumbers.get(i));
                }
                getSupportLoaderManager().restartLoader(0, null, BlockedContactActivity.this);
            }
        });

        findViewById(R.id.back_arrow_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the tapped view's window token before the screen
                // closes.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                finish();
            }
        });

        // initLoader reuses loader 0 if it already exists; otherwise it calls onCreateLoader to
        // build one.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // loadInBackground runs queryCursor off the main thread. The search branch is taken
        // whenever searchQuery is non-null, and SearchTextWatcher makes sure a non-null value is
        // also non-empty.
        return new ContactCursorLoader(this) {
            @Override
            public Cursor queryCursor() {
                Cursor cursor = null;

                try {
                    if(searchQuery != null && searchQuery.length() != 0) {
                        cursor = DataHelper.getInstance(BlockedContactActivity.this).searchBlockedContacts(searchQuery);
                    } else {
                        cursor = DataHelper.getInstance(BlockedContactActivity.this).getBlockedContacts();
                    }
                } catch (SQLException ex) {
                    // A database error is only printed. The load then delivers a null cursor, and
                    // the adapter shows an empty list.
                    ex.printStackTrace();
                }

                if (cursor != null) {
                    Log.e("cursor", ""+cursor.getCount());
                    // Only a non-null cursor is logged and passed, together with
                    // DataHelper.contactsUri, to applyUri.
                    applyUri(cursor, DataHelper.contactsUri);
                }
                return cursor;
            }

            @Override
            public Object loadInBackground() {
                return queryCursor();
            }

        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Loader 0 is the only loader here. The dialog opened by a status tap stays visible until
        // the next load finishes here or the loader resets.
        switch (loader.getId()) {
            case 0:
                adapter.swapCursor(cursor);
        }
        dismissProgressDialog();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 0:
                adapter.swapCursor(null);
        }
        dismissProgressDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any exception from dismiss is printed and swallowed, and the field is set to null only when
     * dismiss succeeds.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Holds the row's view references, looked up once in newView and stored as the view's tag, so
     * bindView does not repeat findViewById calls.
     */
    static final class ContactRowHolder {
        TextView nameView, numberView;
        ImageView photoView;
        RelativeLayout contentLayout;
        LinearLayout statusLayout;
    }

    final class SearchTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Reads the field's full text rather than charSequence, and maps an empty box to null.
            // Example: clearing "ab" gives null, and if searchQuery was already null nothing
            // reloads.
            String newFilter = searchEditText.getText().toString();
            if (TextUtils.isEmpty(newFilter)) {
                newFilter = null;
            }
            // Don't do anything if the filter hasn't actually changed.
            if ((searchQuery == null && newFilter == null) ||
                    (searchQuery != null && searchQuery.equals(newFilter))) {
                return;
            }
            // The new filter is stored before the restart so that queryCursor sees it.
            searchQuery = newFilter;
	        BlockedContactActivity ca = BlockedContactActivity.this;
	        ca.getSupportLoaderManager().restartLoader(0, null, ca);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    final class BlockedContactAdapter extends CursorAdapter {
        private HashMap<Long, Bitmap> bitmapCache = new HashMap<Long, Bitmap>();

        public BlockedContactAdapter() {
            // Starts with no cursor and no automatic requery; rows appear only after swapCursor
            // delivers data.
            super(BlockedContactActivity.this, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.blocked_contact_row, null);

            // Devices at Honeycomb or later get the activated-state background, and older ones get
            // the plain one.
            int sdk = Build.VERSION.SDK_INT;
            view.setBackgroundResource(sdk >= Build.VERSION_CODES.HONEYCOMB ?
                    R.drawable.phonebook_list_background_activated : R.drawable.phonebook_list_background);

            ContactRowHolder contactRowHolder = new ContactRowHolder();

            contactRowHolder.nameView = (TextView) view.findViewById(R.id.person_name);
            contactRowHolder.numberView = (TextView) view.findViewById(R.id.mobile_no);
            contactRowHolder.photoView = (ImageView) view.findViewById(R.id.contact_person_image);
            contactRowHolder.contentLayout = (RelativeLayout) view.findViewById(R.id.content);
            contactRowHolder.statusLayout = (LinearLayout) view.findViewById(R.id.ll_block_status);

            view.setTag(contactRowHolder);
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null) {
                return;
            }
            final ContactRowHolder contactRowHolder = (ContactRowHolder) view.getTag();
            String name = cursor.getString(cursor.getColumnIndex("name"));
            final String number = cursor.getString(cursor.getColumnIndex("number"));
            final String processedNumber = cursor.getString(cursor.getColumnIndex("processed_number"));

            // Shows the normalized number only when it passes NetworkUtil.isValidNumber; otherwise
            // the stored number is shown unchanged.
            if (NetworkUtil.isValidNumber(NetworkUtil.normalizeNumber(number))) {
                contactRowHolder.numberView.setText(NetworkUtil.normalizeNumber(number));
            } else {
                contactRowHolder.numberView.setText(number);
            }

            if (name != null && name.length() != 0) {
                contactRowHolder.nameView.setText(name);
            } else {
                // A null or empty name falls back to the unknown string.
                contactRowHolder.nameView.setText(getString(R.string.unknown));
            }
            String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
            long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));

            // A local profile picture, looked up by processed_number, takes priority over
            // photo_uri. Its lastModified time serves as the Glide signature and disk caching is
            // off, so a replaced picture file is loaded again instead of coming from a cache.
            if (ProfileManager.isValidImage(BlockedContactActivity.this, processedNumber)) {
                File file = ProfileManager.getProfilePictureFile(BlockedContactActivity.this, processedNumber);
                final String localPath = file.getAbsolutePath();
                Glide.with(BlockedContactActivity.this)
                        .load(localPath)
                        .centerCrop()
                        .thumbnail(0.25F)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .signature(new StringSignature(String.valueOf(file.lastModified())))
                        .into(contactRowHolder.photoView);
            } else if (photoUri != null && photoUri.length() > 0) {
                // Without a profile picture, a non-empty photo_uri is loaded with a smaller
                // thumbnail fraction, 0.1 against 0.25.
                Glide.with(BlockedContactActivity.this)
                        .load(photoUri)
                        .centerCrop()
                        .thumbnail(0.1F)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(contactRowHolder.photoView);
            } else {
                contactRowHolder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
            }

            // A new listener is set on every bind because recycled rows change the number they
            // show. It captures this row's raw number, not processed_number.
            contactRowHolder.statusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedNumbers.add(number);

		            // A failure to create or show the dialog must not stop the unblock below. The
		            // dialog is dismissed by dismissProgressDialog on the next loader callback.
		            try {
			            progressDialog = new ProgressDialog(BlockedContactActivity.this, R.style.ProgressDialog);
			            progressDialog.setMessage(getString(R.string.unblocking));
			            progressDialog.setIndeterminate(true);
			            progressDialog.setCancelable(true);
						progressDialog.show();
		            } catch (Exception ex) {
						ex.printStackTrace();
		            }

                    // Unblocks right away, while the number also stays in selectedNumbers for the
                    // save button.
                    ContactActions.unblockContact(BlockedContactActivity.this, number);
                }
            });
        }
    }
}
