/*
 * Dispatches clicks from the chat window's overflow menu by the clicked view's id. Each branch
 * reads the shared chat state in SmsGroupState and ChatWindowHelper. Depending on the id, it opens
 * the background picker, the group creation or editing screen, a chat window in SMS, regular or
 * secret mode, or the contact editor, or it broadcasts a block or unblock request. Sending SMS
 * from a group is handed to the OverFlowMenuOptionSelectListener instead. Whatever the id,
 * including one not listed, the dialog is dismissed afterwards.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.braodcast.LocalBroadcaster;
import com.elvalio.itelmobiledialer.ims.IMSBackgroundSelector;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ChatWindowHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.SmsGroupState;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.OverFlowMenuOptionSelectListener;
import com.elvalio.itelmobiledialer.ims.group.CreateGroupActivity;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;

final class OverflowMenuItemClickListener implements View.OnClickListener {

    private final Activity activity;
    private final Dialog dialog;
    private final OverFlowMenuOptionSelectListener listener;

    OverflowMenuItemClickListener(Activity activity, OverFlowMenuOptionSelectListener listener, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changeBackground:
                Intent intent = new Intent(activity, IMSBackgroundSelector.class);
                intent.putExtra("_id", SmsGroupState.currentNumber);
                // is_encrypted is sent as an int here: 1 for a secret chat and 0 otherwise.
                intent.putExtra("is_encrypted", ChatWindowHelper.isSecret ? 1 : 0);
                activity.startActivity(intent);
                break;
            case R.id.addChatParty:
                Context context = activity;
                Intent groupIntent = new Intent(context, CreateGroupActivity.class);
                // For a one-to-one chat, the group screen opens in create mode (CREATE 1) with the
                // current number preselected in both lists and the user marked as creator. Secret
                // chats give group_type 0 and regular ones 1.
                if (!ChatWindowHelper.isGroupChat) {
                    groupIntent.putExtra("SELECTED_LIST", new ArrayList(Arrays.asList(new String[]{SmsGroupState.currentNumber})));
                    groupIntent.putExtra("PREVIOUS_LIST", new ArrayList(Arrays.asList(new String[]{SmsGroupState.currentNumber})));
                    groupIntent.putExtra("CREATE", 1);
                    groupIntent.putExtra("IS_GROUP_CHAT_CREATOR", true);
                    groupIntent.putExtra("is_encrypted", ChatWindowHelper.isSecret ? 1 : 0);
                    groupIntent.putExtra("SECRET_CHAT", ChatWindowHelper.isSecret);
                    groupIntent.putExtra("group_type", ChatWindowHelper.isSecret ? 0 : 1);
                } else {
                    // For an existing group, CREATE 0 is sent. The member list goes in as both the
                    // selected and the previous list, creator status comes from the group, and
                    // group_type is 1 for an open group and 0 otherwise.
                    groupIntent.putExtra("CREATE", 0);
                    groupIntent.putExtra("GROUP_ID", SmsGroupState.currentGroup.id);
                    groupIntent.putExtra("GROUP_NAME", SmsGroupState.currentGroup.name);
                    groupIntent.putExtra("SELECTED_LIST", new ArrayList(Arrays.asList(SmsGroupState.currentGroup.numberOfGroupMembersIncludingMyNumberAndCreatorsNumber)));
                    groupIntent.putExtra("PREVIOUS_LIST", new ArrayList(Arrays.asList(SmsGroupState.currentGroup.numberOfGroupMembersIncludingMyNumberAndCreatorsNumber)));
                    groupIntent.putExtra("IS_GROUP_CHAT_CREATOR", SmsGroupState.currentGroup.isCreator);

                    groupIntent.putExtra("is_encrypted", ChatWindowHelper.isSecret);
                    groupIntent.putExtra("group_type", SmsGroupState.currentGroup.isOpenGroup ? 1 : 0);
                }
                context.startActivity(groupIntent);

                break;
            case R.id.sendSMS:
                if (ChatWindowHelper.isGroupChat)
                    listener.onOptionSelected(OverFlowMenuOptionSelectListener.OptionType.SEND_SMS_FROM_GROUP);
                else {
                    // The e-mail check runs on the toSubscriberId result. If that looks like an
                    // e-mail address, a toast is shown instead of opening the SMS chat window.
                    String filteredNumber = NetworkUtil.toSubscriberId(SmsGroupState.currentNumber);
                    if (!NetworkUtil.isEmailAddress(filteredNumber))
                        ChatWindowLauncher.openChatWindow(dialog.getContext(), SmsGroupState.currentNumber, ChatWindowHelper.isGroupChat, true, false);
                    else
                        ToastUtil.show("You can't send sms to a person who has subscribed with e-mail");
                }
                break;
            case R.id.addToContacts:
                ContactUtil.addToContacts(dialog.getContext(), SmsGroupState.currentNumber);
                break;
            case R.id.block:
                String number2block = SmsGroupState.currentNumber;
                Intent intent4block = new Intent("CONTACT_BLOCK_ACTION");
                // Phone numbers have every non-digit stripped, so +1 (555) 010-0199 is broadcast
                // as 15550100199; e-mail identifiers are sent unchanged.
                if (!NetworkUtil.isEmailAddress(NetworkUtil.toSubscriberId(number2block))) {
                    number2block = number2block.replaceAll("\\D", "");
                }
                intent4block.putExtra("BLOCK_CONTACT_NUMBER", number2block);
                LocalBroadcaster.send(intent4block);
                break;
            case R.id.unblock:
                String number2unblock = SmsGroupState.currentNumber;
                Intent intent4unblock = new Intent("CONTACT_UNBLOCK_ACTION");
                // Same normalisation as blocking, so the unblock broadcast carries the same
                // digits-only number or the untouched e-mail identifier.
                if (!NetworkUtil.isEmailAddress(NetworkUtil.toSubscriberId(number2unblock))) {
                    number2unblock = number2unblock.replaceAll("\\D", "");
                }
                intent4unblock.putExtra("UNBLOCK_CONTACT_NUMBER", number2unblock);
                LocalBroadcaster.send(intent4unblock);
                break;
            case R.id.openRegularChat:
                // The two trailing booleans separate the three chat-opening cases: SMS passes
                // true, false; regular passes false, false; secret passes false, true.
                ChatWindowLauncher.openChatWindow(dialog.getContext(), SmsGroupState.currentNumber, ChatWindowHelper.isGroupChat, false, false);
                break;
            case R.id.openSecretChat:
                ChatWindowLauncher.openChatWindow(dialog.getContext(), SmsGroupState.currentNumber, ChatWindowHelper.isGroupChat, false, true);
                break;

        }

        // Runs after every case, and also when the id matches none of them, so the menu closes on
        // any click.
        dialog.dismiss();
    }
}
