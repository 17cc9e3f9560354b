package com.elvalio.itelmobiledialer.e2eencryption;

import android.content.Context;

/** Gets an encrypted group's keys from the switch, unless they are stored already. */
public final class GroupEncryption {
    private GroupEncryption() {
    }

    public static void setupGroupKeys(Context context, String groupId) {
        E2EKeyRequester.fetchGroupNonce(context, groupId);
    }
}
