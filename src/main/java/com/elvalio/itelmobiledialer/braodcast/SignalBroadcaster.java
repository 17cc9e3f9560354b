package com.elvalio.itelmobiledialer.braodcast;

import android.content.Intent;

/**
 * Tells the screens listening on "com.elvalio.itelmobiledialer.signal" that something finished
 * loading: the signal's name is an extra key of the intent.
 */
public final class SignalBroadcaster {

    public enum SignalType {
        CONTACT_LOADED,
        CONTACT_LOADED_IN_COMMON_DATA,
        GROUP_PROFILE_PICTURE_DOWNLOAD_FINISHED
    }

    public static void broadcast(SignalType type) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signal");
        intent.putExtra(type.toString(), true);
        LocalBroadcaster.send(intent);
    }
}
