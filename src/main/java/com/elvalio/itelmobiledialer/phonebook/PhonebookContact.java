package com.elvalio.itelmobiledialer.phonebook;

import java.util.Objects;

/**
 * One phone book contact picked from a contact list: its name, its lookup key (which gives its
 * vCard) and photoId, the processed number its photo is found under.
 */
public final class PhonebookContact {
    public final String name;
    public final String lookupKey;
    public final String photoId;

    public PhonebookContact(String name, String lookupKey, String photoId) {
        this.name = name;
        this.lookupKey = lookupKey;
        this.photoId = photoId;
    }

    /** A second tap on the same row makes an equal contact, so pickers can toggle it. */
    @Override
    public boolean equals(Object o) {
        return o instanceof PhonebookContact && Objects.equals(lookupKey, ((PhonebookContact) o).lookupKey)
                && Objects.equals(photoId, ((PhonebookContact) o).photoId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lookupKey, photoId);
    }
}
