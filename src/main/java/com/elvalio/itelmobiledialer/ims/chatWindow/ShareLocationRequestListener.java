/*
 * Sends a location request into the current chat as a text command built from the stored username
 * and the current time. It then asks the hosting activity to hide its bottom fragments and closes
 * the dialog.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.Controllable;

final class ShareLocationRequestListener implements View.OnClickListener {

    private final Activity activity;
    private final Dialog dialog;

    ShareLocationRequestListener(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ChatController chatController = ChatController.getInstance();
        long currentTimeMillis = System.currentTimeMillis();
        // Epoch time in whole seconds. It goes into the command after the username, in the
        // form askLocation:{{{username||seconds}}}.
        long askTime = currentTimeMillis / 1000;// seconds
        chatController.sendText("askLocation:{{{" + AppPrefs.getUsername() + "||" + askTime + "}}}");

        // Activities that do not implement Controllable are skipped without error; the request is
        // sent either way.
        if (activity instanceof Controllable)
            ((Controllable) activity).onRequest(Controllable.RequestType.HideBottomFragments);

        dialog.dismiss();
    }
}
