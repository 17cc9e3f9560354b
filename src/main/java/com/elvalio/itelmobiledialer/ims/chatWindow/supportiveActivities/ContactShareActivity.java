/*
 * Lets the user pick phonebook contacts, shows the picked ones as a horizontal strip of photos,
 * and sends each one as a vCard file through the chat controller, either at once or scheduled for
 * a chosen time. The selectedContacts list is the shared state: toggleContact changes it, the
 * adapter draws it, and both send handlers walk it. For each contact, loadVcard reads the vCard
 * text from the contacts provider by lookup key, the text is written to a .vcf file in a
 * BubbleToneMedia folder on external storage, and that file's path goes to ChatController.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.supportiveActivities;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.PhotoCache;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowActivity;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.ChatWindowState;
import com.elvalio.itelmobiledialer.ims.chatWindow.datetimepicker.DateTimePickerHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.ContactSelector;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.DateTimePickedListener;
import com.elvalio.itelmobiledialer.phonebook.ContactListFragment;
import com.elvalio.itelmobiledialer.phonebook.ContactType;
import com.elvalio.itelmobiledialer.phonebook.PhonebookContact;
import com.elvalio.itelmobiledialer.service.ChatService;
import com.elvalio.itelmobiledialer.service.contactmanager.ContactManagerServiceContact;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public class ContactShareActivity extends BaseActivity implements ContactSelector {

    /**
     * Keeps contacts in the order they were picked, with no duplicates because toggleContact
     * checks contains before adding, so adapter positions match list indexes.
     */
    ArrayList<PhonebookContact> selectedContacts = new ArrayList<>();

    RecyclerView selectedContactsView;
    ImageView sendButton;
    ImageView sendInFutureButton;

    ContactAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_share_activity_layout);
        // Starts ContactManagerServiceContact before the contact list fragment is added.
        Intent i = new Intent(ContactShareActivity.this, ContactManagerServiceContact.class);
        startService(i);

        getSupportFragmentManager().beginTransaction().add(R.id.contactListHolder, ContactListFragment.newInstance(ContactType.ALL)).commit();
        selectedContactsView = (RecyclerView) findViewById(R.id.rvSelectedContacts);
        adapter = new ContactAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectedContactsView.setLayoutManager(layoutManager);
        selectedContactsView.setAdapter(adapter);
        sendButton = (ImageView) findViewById(R.id.ivSend);
        sendInFutureButton = findViewById(R.id.ivSendInFuture);
        // A 1 ms animation to scale 0 hides both buttons from the start, so nothing can be sent
        // until toggleContact scales them back up.
        sendButton.animate().scaleX(0).scaleY(0).setDuration(1).start();
        sendInFutureButton.animate().scaleX(0).scaleY(0).setDuration(1).start();
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pending stays false in this handler, so every contact goes straight to sendFile.
                boolean pending = false;
                for (PhonebookContact pc : selectedContacts) {
                    String data = loadVcard(pc);
                    // mkdir creates only the last folder level, under the external storage root.
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +"/BubbleToneMedia");

                    if (!file.exists()) {
                        file.mkdir();
                    }

                    try {
                        // The file is named after the contact's display name, and opening with
                        // append false truncates any file that already has that name.
                        final File vcard_file = new File(file, pc.name + ".vcf");
                        try (OutputStream os = new FileOutputStream(vcard_file, false)) {
                            // getBytes uses the platform default charset, the same one loadVcard
                            // decodes with.
                            os.write(data.getBytes());
                            os.flush();
                        }
                        if (pending) {
                            DateTimePickerHelper.showDialog(ChatWindowActivity.getInstance(), new DateTimePickedListener() {
                                @Override
                                public void onDateTimePicked(Date selectedDate, boolean hasImportance) {
                                    ChatController.getInstance().scheduleFile(vcard_file.getAbsolutePath(), selectedDate.getTime(), hasImportance);
                                }
                            });
                        } else {
                            ChatController.getInstance().sendFile(vcard_file.getAbsolutePath());
                        }

                    } catch (Exception e) {
                        // A failure for one contact is printed and the loop moves on to the next.
                        e.printStackTrace();
                    }
                    // finish() does not end the loop, so the remaining contacts are still written
                    // and sent, and the activity closes after the handler returns.
                    ContactShareActivity.this.finish();
                }
            }
        });

        sendInFutureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pending is true here, so each contact opens its own date and time dialog instead
                // of being sent.
                boolean pending = true;
                for (PhonebookContact pc : selectedContacts) {
                    String data = loadVcard(pc);
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +"/BubbleToneMedia");

                    if (!file.exists()) {
                        file.mkdir();
                    }

                    try {
                        // Adds a suffix for every contact after the first, e.g. Ann at index 0
                        // gives Ann.vcf and Bob at index 2 gives Bob_2.vcf.
                        int index = selectedContacts.indexOf(pc);
                        final File vcard_file = new File(file, index > 0 ? pc.name + "_" + index + ".vcf" : pc.name + ".vcf");
                        try (OutputStream os = new FileOutputStream(vcard_file, false)) {
                            os.write(data.getBytes());
                            os.flush();
                        }
                        if (pending) {
                            // The dialog is shown on ChatWindowActivity's instance, not on this
                            // activity; when a time is picked, only this contact's file is
                            // scheduled, with the date in epoch milliseconds and the importance
                            // flag.
                            DateTimePickerHelper.showDialog(ChatWindowActivity.getInstance(), new DateTimePickedListener() {
                                @Override
                                public void onDateTimePicked(Date selectedDate, boolean hasImportance) {
                                    ChatController.getInstance().scheduleFile(vcard_file.getAbsolutePath(), selectedDate.getTime(), hasImportance);
                                }
                            });
                        } else {
                            ChatController.getInstance().sendFile(vcard_file.getAbsolutePath());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ContactShareActivity.this.finish();
                }
            }
        });
    }

    private String loadVcard(PhonebookContact pc) {
        // Builds the provider's vCard URI for one contact by appending its lookup key.
        Uri vcard_uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, pc.lookupKey);
        try (AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(vcard_uri, "r");
             InputStream is = fd.createInputStream()) {
            // The stream is read to its end. Decodes with the platform default charset, which is
            // the same one getBytes() uses when the file is written.
            return new String(ChatService.readAll(is));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure falls back to an empty string, so the caller still writes and sends a file
        // for that contact.
        return "";
    }

    /**
     * Adds the contact if it is absent or removes it if present, then updates the strip and
     * buttons: emptying the list hides the strip and both buttons, and adding shows the strip and
     * the send button.
     */
    @Override
    public void toggleContact(PhonebookContact contact) {

        if (selectedContacts.contains(contact)) {
            selectedContacts.remove(contact);
            if (selectedContacts.size() == 0) {
                selectedContactsView.setVisibility(View.GONE);
                sendButton.animate().scaleX(0).scaleY(0).setDuration(250).start();
                sendInFutureButton.animate().scaleX(0).scaleY(0).setDuration(250).start();
            }
        } else {
            selectedContacts.add(contact);
            selectedContactsView.setVisibility(View.VISIBLE);
            sendButton.animate().scaleX(1).scaleY(1).setDuration(250).start();
            // When ChatWindowState.pending is set, the schedule button stays hidden even with
            // contacts selected.
            if(ChatWindowState.pending) sendInFutureButton.animate().scaleX(0).scaleY(0).setDuration(250).start();
           else sendInFutureButton.animate().scaleX(1).scaleY(1).setDuration(250).start();
        }
        // Redraws the whole strip, because an item can be added at the end or removed from any
        // position.
        adapter.notifyDataSetChanged();
    }


    /**
     * Returns the same list instance the activity uses, so changes made by a caller change the
     * selection.
     */
    @Override
    public ArrayList<PhonebookContact> getContacts() {
        return selectedContacts;
    }


    /**
     * Draws one photo item per selected contact, in selection order, reading selectedContacts
     * directly.
     */
    final class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.contact_picker_single_contact, parent, false);
            return new ContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ContactViewHolder) {
                ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
                // Guards against binding while the list is empty.
                if (selectedContacts.size() > 0) {
                    PhonebookContact contact = selectedContacts.get(position);
                    if (contact != null) {
                        // Resolves the cached photo path from the contact's photo id, and
                        // loadImage uses person_icon as the fallback image.
                        String photoPath = PhotoCache.resolvePhotoPath(contact.photoId);
                        ImageUtil.loadImage(ContactShareActivity.this, photoPath, contactViewHolder.imageView, R.drawable.person_icon);
                    }
                }


            }
        }

        @Override
        public int getItemCount() {

            // Counts come from the live list, so the strip is only correct after
            // notifyDataSetChanged follows each change.
            return selectedContacts.size();
        }


        /**
         * Holds the single image view of an item so onBindViewHolder does not have to look it up
         * again.
         */
        final class ContactViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public ContactViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.ivContactImage);
            }
        }
    }


}
