package com.elvalio.itelmobiledialer.database;

/**
 * A phone-book entry as DataHelper.getContacts lists it.
 */
public final class Contact {
    public String name;
    public String number;
    public String favourite;
    public int presenceState;
}
