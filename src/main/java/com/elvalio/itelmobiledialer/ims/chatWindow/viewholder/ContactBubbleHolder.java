/*
 * Binds a contact card row. readCard parses the message's file for a name and number and caches
 * the result by path in ItemCache, so rebinding the row does not read the file again. A tap on the
 * name toggles selection while messages are selected; otherwise it passes the number to
 * ChatWindowLauncher.addToContacts.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.view.View;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowLauncher;
import com.elvalio.itelmobiledialer.ims.chatWindow.ContactMessage;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.ItemCache;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.MessageSelection;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * A shared contact card (a .vcf file): its name and number, read once per file; a tap offers to
 * add the contact.
 */
public final class ContactBubbleHolder extends StatusViewHolder {
    private final TextView nameView;
    private final TextView numberView;

    public ContactBubbleHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.tvContactName);
        numberView = itemView.findViewById(R.id.tvContactNumber);
    }

    @Override
    public void bind(final ChatMessage message) {
        super.bind(message);
        final ContactMessage contact = readCard(message.filePath);
        nameView.setText(contact.name);
        numberView.setText(contact.number);
        nameView.setOnClickListener(v -> {
            if (MessageSelection.hasSelection) {
                MessageSelection.toggle(message);
            } else if (contact.number != null) {
                ChatWindowLauncher.addToContacts(contact.number);
            }
        });
    }

    /** The FN and first TEL lines of the card; an unreadable file gives an empty contact. */
    private static ContactMessage readCard(String path) {
        ContactMessage contact = ItemCache.getItem(path);
        if (contact != null) {
            return contact;
        }
        contact = new ContactMessage();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // If the card has several FN lines, the last one wins. Only the first TEL line
                // holding a colon is kept, e.g. "TEL;TYPE=CELL:+123" gives "+123".
                if (line.startsWith("FN:")) {
                    contact.name = line.substring(3);
                } else if (line.startsWith("TEL") && contact.number == null && line.contains(":")) {
                    contact.number = line.substring(line.indexOf(':') + 1);
                }
            }
            // Only a fully read file is cached. After a failure the empty contact is returned
            // uncached, so the next bind tries the file again.
            ItemCache.putItem(path, contact);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contact;
    }
}
