/*
 * Lists the unsubscribed contacts from a cursor as a multiple-choice list and keeps the checked
 * rows keyed by number. On send it asks for confirmation, then texts every number the invitation.
 * The click listener classes get this activity to act on. The adapter's cursor is released when
 * the screen is destroyed.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Picks phone book contacts who are not app users and sends each an invitation by SMS, after a
 * confirmation. selectedContacts holds the checked rows by number.
 */
public class InviteSMSContactPickerActivity extends BaseActivity {
    /**
     * Insertion order is the order rows were checked; two rows with the same number share one
     * entry, so unchecking either drops it.
     */
    final Map<String, ContactAdapter.Contact> selectedContacts = new LinkedHashMap<>();
    ContactAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_sms_contact_picker);
        adapter = new ContactAdapter(this, DataHelper.getInstance(this).getUnsubscribedContacts());
        final ListView list = findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            ContactAdapter.Contact contact = adapter.getContact(position);
            // isItemChecked already reflects this click, so a newly checked row is added and an
            // unchecked one removed.
            if (list.isItemChecked(position)) selectedContacts.put(contact.number, contact);
            else selectedContacts.remove(contact.number);
        });
        findViewById(R.id.back_arrow_button).setOnClickListener(new FinishClickListener(this));
        findViewById(R.id.tv_send).setOnClickListener(new SendClickListener(this));
    }

    @Override
    public void onDestroy() {
        // changeCursor(null) closes the old cursor from getUnsubscribedContacts.
        if (adapter != null) adapter.changeCursor(null);
        super.onDestroy();
    }

    void showInviteConfirmationDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.send_invite_confirmation, selectedContacts.size()))
                .setPositiveButton(R.string.send, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // getButton returns null before show(), so the listeners are set here; replacing them
        // means a click no longer dismisses on its own, and the listener objects get the dialog to
        // close it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ConfirmSendClickListener(this, dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new DismissClickListener(this, dialog));
    }

    void sendInviteSms(String[] numbers) {
        for (String number : numbers) {
            // One SMS per number with the same invitation text and no sent or delivery intents, so
            // a failed send is not reported.
            SmsManager.getDefault().sendTextMessage(number, null, getString(R.string.invite_emial_text), null, null);
        }
    }

    /** The contacts' rows, each a name over its number. */
    static final class ContactAdapter extends ResourceCursorAdapter {
        /**
         * Copies one row's values, so they stay valid after the shared cursor moves.
         */
        static final class Contact {
            final String name, number;

            Contact(String name, String number) {
                this.name = name;
                this.number = number;
            }
        }

        ContactAdapter(Context context, Cursor cursor) {
            // The platform multiple-choice row is a single checkable text view, which bindView
            // casts to TextView; flags 0 turns off automatic requery.
            super(context, android.R.layout.simple_list_item_multiple_choice, cursor, 0);
        }

        Contact getContact(int position) {
            // getItem moves the adapter's cursor to position and returns it, so both columns are
            // read at once.
            Cursor c = (Cursor) getItem(position);
            return new Contact(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("number")));
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("name")) + "\n" + cursor.getString(cursor.getColumnIndex("number")));
        }
    }
}
