package com.elvalio.itelmobiledialer.ims.chatWindow.interfaces;

import com.elvalio.itelmobiledialer.phonebook.PhonebookContact;

import java.util.ArrayList;

/**
 * Exposes the held contacts as an ArrayList and adds or removes one contact per call.
 */
public interface ContactSelector {

    ArrayList<PhonebookContact> getContacts();
    void toggleContact(PhonebookContact contact);

}
