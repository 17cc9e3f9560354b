package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Searches the switch's directory for app users (the screen itself comes with the contacts
 * screens). The search runs in DialerService; its results gather here.
 */
public class DirectorySearchActivity extends Activity {
    public static final String EXTRA_QUERY = "EXTRA_QUERY";
    /** Broadcast when an answer (or the timeout, with "timeout" true) came for EXTRA_QUERY. */
    public static final String ACTION_RESULTS = "DIRECTORY_SEARCH_RESULTS";
    public static final List<SearchContactUtil.Contact> searchResults = new CopyOnWriteArrayList<>();
}
