package com.elvalio.itelmobiledialer.phonebook;

import java.nio.charset.StandardCharsets;

/**
 * Reads the switch's directory-search answers into DirectorySearchActivity.searchResults. One is
 * made for each search, so an answer to an earlier query is left out.
 */
public final class SearchContactUtil {
    static final int QUERY = 0x30, NUMBER = 0x20, NAME = 0x32;

    /** One user that the directory found. */
    public static final class Contact {
        public final String number, name;

        public Contact(String number, String name) {
            this.number = number;
            this.name = name;
        }
    }

    /**
     * Adds the users in an answer to query: each NUMBER attribute starts one, a NAME after it names
     * it. Returns false when the answer is for another query.
     */
    public boolean add(byte[] packet, String query) {
        int length = Math.min((packet[2] & 0xff) << 8 | packet[3] & 0xff, packet.length);
        String number = null, answered = null;
        for (int at = 4; at + 4 <= length; ) {
            int type = (packet[at] & 0xff) << 8 | packet[at + 1] & 0xff;
            int size = (packet[at + 2] & 0xff) << 8 | packet[at + 3] & 0xff;
            at += 4;
            if (size > length - at) break;
            String value = new String(packet, at, size, StandardCharsets.UTF_8);
            at += size;
            if (type == QUERY) {
                answered = value;
                if (query != null && !query.equals(value)) return false;
            } else if (type == NUMBER) {
                if (number != null) DirectorySearchActivity.searchResults.add(new Contact(number, ""));
                number = value;
            } else if (type == NAME && number != null) {
                DirectorySearchActivity.searchResults.add(new Contact(number, value));
                number = null;
            }
        }
        if (number != null) DirectorySearchActivity.searchResults.add(new Contact(number, ""));
        return answered != null;
    }
}
