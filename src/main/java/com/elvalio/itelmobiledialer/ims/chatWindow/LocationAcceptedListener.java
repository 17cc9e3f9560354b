/*
 * Handles accepting an incoming location request. With GPS on, it answers the request through the
 * chat controller and rewrites the stored message content from the askLocation marker to
 * askLocationAccepted. It picks the group or one-to-one update from the shared isGroupChat flag.
 * With GPS off, it shows an alert offering to open the system location settings. The dialog is
 * dismissed in both cases.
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

final class LocationAcceptedListener implements View.OnClickListener {

    private final String locationMessage;
    private final String recipient;
    private final Dialog dialog;

    LocationAcceptedListener(String locationMessage, String recipient, Dialog dialog) {
        this.locationMessage = locationMessage;
        this.recipient = recipient;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        boolean isGpsEnabled = NetworkUtil.isGpsEnabled(AppContextHolder.getInstance().context);

        if (isGpsEnabled) {
            // replace changes every occurrence, so content such as askLocation:{{{name||secs}}}
            // becomes askLocationAccepted:{{{name||secs}}}. The local variable shadows the field,
            // which stays unchanged for later clicks.
            String locationMessage = this.locationMessage.replace("askLocation", "askLocationAccepted");

            ChatController.getInstance().answerLocationRequest();

            if (ChatWindowHelper.isGroupChat)
                DataHelper.getDefaultInstance().updateGroupMessageContent(recipient, locationMessage);
            else
                DataHelper.getDefaultInstance().updateMessageContent(recipient, locationMessage);
        } else {
            ChatWindowActivity.getAlertDialogBuilder()
                    .setMessage(R.string.gps_turned_off_turn_it_on)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // NEW_TASK is added because the holder's context, not the current
                            // activity, starts the settings screen.
                            AppContextHolder.getInstance().context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }

        dialog.dismiss();
    }
}
