/*
 * Handles the choice to use an incoming location request, mirroring the accept handler but writing
 * the askLocationUsed marker instead. When GPS is on, it answers the request through the chat
 * controller, then replaces askLocation in the recipient's stored message content and saves it
 * through DataHelper. When GPS is off, it answers nothing and instead asks whether to open the
 * location settings. The dialog closes on every path.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ChatWindowHelper;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

final class LocationUsedListener implements View.OnClickListener {

    private final String locationMessage;
    private final String recipient;
    private final Dialog dialog;

    LocationUsedListener(String locationMessage, String recipient, Dialog dialog) {
        this.locationMessage = locationMessage;
        this.recipient = recipient;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        boolean isGpsEnabled = NetworkUtil.isGpsEnabled(AppContextHolder.getInstance().context);

        if (isGpsEnabled) {
            ChatController.getInstance().answerLocationRequest();

            // Because replace swaps each askLocation occurrence, askLocation:{{{a||1}}} turns into
            // askLocationUsed:{{{a||1}}}; the field keeps the unmodified text.
            String locationMessage = this.locationMessage.replace("askLocation", "askLocationUsed");
            // ChatWindowHelper.isGroupChat decides whether the group or the one-to-one update method
            // is used.
            if (ChatWindowHelper.isGroupChat)
                DataHelper.getDefaultInstance().updateGroupMessageContent(recipient, locationMessage);
            else
                DataHelper.getDefaultInstance().updateMessageContent(recipient, locationMessage);

        } else {
            ChatWindowActivity.getAlertDialogBuilder()
                    .setMessage(R.string.gps_turned_off_turn_it_on)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // setFlags replaces any existing flags with NEW_TASK alone, which lets
                            // the holder's context start the settings activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppContextHolder.getInstance().context.startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }

        dialog.dismiss();
    }
}
