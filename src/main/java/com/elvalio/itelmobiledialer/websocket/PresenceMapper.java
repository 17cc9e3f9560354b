/*
 * Maps a presence status string, ignoring case, to a numeric code, with 0 for null, empty or
 * unknown input.
 */
package com.elvalio.itelmobiledialer.websocket;

import android.text.TextUtils;

public final class PresenceMapper {
    public static int toPresenceCode(String status) {
        if (TextUtils.isEmpty(status))
            return 0;

        // Example: "Do_Not_Disturb" lowercases to "do_not_disturb" and gives 4.
        switch (status.toLowerCase()) {
            case "donotdisturb":
            case "do_not_disturb":
                return 4;

            case "away":
                return 1;

            case "busy":
                return 2;

            case "invisible":
            case "offline":
                return 3;

            default:
                return 0;
        }
    }
}
