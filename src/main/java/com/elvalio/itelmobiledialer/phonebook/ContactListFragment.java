/*
 * Shows a two-line list of contacts, name over number, backed by a cursor from a loader.
 * newInstance stores the list kind in the arguments. onCreateView reads it back, builds the
 * adapter and starts loader 0, and onString replaces the search text and restarts that loader so
 * that loadContacts picks the query for the kind. Each finished load swaps its cursor into the
 * adapter.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatHistory.StatusListener;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.ContactSelector;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.StringCallback;

/**
 * A list of phone book contacts (ALL) or of app users among them (APP, APP_FOR_FORWARD), filtered
 * by the text its activity hands to onString. A tap goes to the activity: a ContactSelector gets
 * the contact, a StatusListener (the forward screen) gets its number.
 */
public class ContactListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, StringCallback {
    ContactType type;
    String searchQuery;
    SimpleCursorAdapter adapter;

    /**
     * The kind is stored by enum name so it outlives fragment recreation; a fragment made without
     * newInstance has no arguments, and requireArguments throws in onCreateView.
     */
    public static ContactListFragment newInstance(ContactType type) {
        ContactListFragment fragment = new ContactListFragment();
        Bundle args = new Bundle();
        args.putString("type", type.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        type = ContactType.valueOf(requireArguments().getString("type"));
        // Each cursor must have name and number columns for the two rows, plus the _id column any
        // CursorAdapter needs.
        adapter = new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_2, null,
                new String[]{"name", "number"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView list = new ListView(getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Cursor c = (Cursor) adapter.getItem(position);
            // The tap uses processed_number rather than the shown number; a missing column gives
            // index -1, and getString then fails.
            String number = c.getString(c.getColumnIndex("processed_number"));
            // An activity implementing both interfaces is treated as a ContactSelector; one
            // implementing neither ignores taps.
            if (getActivity() instanceof ContactSelector) {
                ((ContactSelector) getActivity()).toggleContact(new PhonebookContact(c.getString(c.getColumnIndex("name")),
                        c.getString(c.getColumnIndex("lookup_key")), number));
            } else if (getActivity() instanceof StatusListener) {
                ((StatusListener) getActivity()).onChanged(number, false);
            }
        });
        LoaderManager.getInstance(this).initLoader(0, null, this);
        return list;
    }

    @Override
    public void onString(String string) {
        searchQuery = string;
        // This uses the same id as initLoader, so the old load is dropped and the next
        // loadContacts reads the new text.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ContactCursorLoader(getContext()) {
            @Override
            public Cursor loadContacts() {
                DataHelper dataHelper = DataHelper.getInstance(getContext());
                // Any kind but ALL queries app users. For example, APP with "an" calls
                // searchSubscribers("an"), while a null or empty query calls getSubscribers.
                boolean all = type == ContactType.ALL, filtered = searchQuery != null && searchQuery.length() > 0;
                Cursor c = all ? (filtered ? dataHelper.searchContacts(searchQuery) : dataHelper.getAllContacts())
                        : (filtered ? dataHelper.searchSubscribers(searchQuery) : dataHelper.getSubscribers());
                // the device's contacts and the app users arrive later than the first load
                if (c != null) registerObserver(c, DataHelper.subscriberUri);
                return c;
            }

            @Override
            public Object loadInBackground() {
                return loadContacts();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor, unlike changeCursor, does not close the previous cursor.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's hold on the cursor before the loader's data goes away.
        adapter.swapCursor(null);
    }
}
