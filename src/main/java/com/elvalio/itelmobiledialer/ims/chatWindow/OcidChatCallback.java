/*
 * Permission callback that opens ChatWindowActivity with chat settings captured at construction,
 * including an id sent under KEY_OCID_ID. Both outcomes start the same Intent, so the chat opens
 * whether permission is granted or denied.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.permissions.PermissionCallback;

public final class OcidChatCallback implements PermissionCallback{

    final boolean isGroup;
    final boolean isBroadcast;
    final boolean isSmsChat;
    final boolean isEncrypted;
    final String number;
    final Context context;
    final String ocidId;

    /**
     * Stores each value unchanged; isGroup later decides whether number is sent as KEY_GROUP_ID or
     * as KEY_NUMBER.
     */
    public OcidChatCallback(Context context, boolean isGroup, String number, boolean isBroadcast, boolean isSmsChat, boolean isEncrypted, String ocidId) {
        this.context = context;
        this.isGroup = isGroup;
        this.number = number;
        this.isBroadcast = isBroadcast;
        this.isSmsChat = isSmsChat;
        this.isEncrypted = isEncrypted;
        this.ocidId = ocidId;
    }


    @Override
    public void onGranted() {
        Intent intent = new Intent(context, ChatWindowActivity.class);
        if (isGroup) {
            intent.putExtra("KEY_GROUP_ID", number);
        } else {
            intent.putExtra("KEY_NUMBER", number);
        }
        intent.putExtra("KEY_IS_BROADCAST", isBroadcast);
        intent.putExtra("KEY_IS_SMS_CHAT", isSmsChat);
        intent.putExtra("KEY_IS_ENCRYPTED", isEncrypted);
        intent.putExtra("KEY_OCID_ID", ocidId);
        // No NEW_TASK flag is added here, so the stored Context must be able to start an activity
        // without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Identical to onGranted, so a denial still opens the chat; keep both methods in step when
     * changing extras.
     */
    @Override
    public void onDenied() {
        Intent intent = new Intent(context, ChatWindowActivity.class);
        if (isGroup) {
            intent.putExtra("KEY_GROUP_ID", number);
        } else {
            intent.putExtra("KEY_NUMBER", number);
        }
        intent.putExtra("KEY_IS_BROADCAST", isBroadcast);
        intent.putExtra("KEY_IS_SMS_CHAT", isSmsChat);
        intent.putExtra("KEY_IS_ENCRYPTED", isEncrypted);
        intent.putExtra("KEY_OCID_ID", ocidId);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(intent);
    }
}
