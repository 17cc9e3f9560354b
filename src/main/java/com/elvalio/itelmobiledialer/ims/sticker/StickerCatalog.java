package com.elvalio.itelmobiledialer.ims.sticker;

import android.net.Uri;

import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Where the searchable stickers come from: the app's server searches them by a word and serves
 * their images.
 */
public final class StickerCatalog {

    /** The images' names in a search result are relative to this. */
    public static String getBaseUrl() {
        return server() + "stickers/files/";
    }

    public static String buildUrl(String query) {
        return server() + "stickers/search?q=" + Uri.encode(query);
    }

    private static String server() {
        return DialerService.billingUrl + (DialerService.billingUrl.endsWith("/") ? "" : "/");
    }

    /** The last search, or a greeting before the first one. */
    public static String getSearchQuery() {
        return PreferenceStore.getString("KEY_LAST_STICKER_SEARCH", "hello");
    }
}
