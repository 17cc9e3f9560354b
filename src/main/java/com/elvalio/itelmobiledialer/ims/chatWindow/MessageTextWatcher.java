/*
 * Watches the chat input field. After each change it passes the full text to the current fragment
 * when that fragment takes string callbacks. On each change that leaves text in the field, it
 * broadcasts a typing notice for the open chat, unless the chat is read-only or the contact's
 * number is in the blocked list.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;

import com.elvalio.itelmobiledialer.braodcast.LocalBroadcaster;
import com.elvalio.itelmobiledialer.data.CommonData;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.StringCallback;

final class MessageTextWatcher implements TextWatcher {
  MessageTextWatcher(ChatWindowActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void afterTextChanged(Editable editable) {
    // With the GIF or sticker search open, what is typed is its query.
    if (activity.currentFragment instanceof StringCallback) {
      ((StringCallback) activity.currentFragment).onString(editable.toString());
    }
  }

  @Override
  public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
  }

  @Override
  public final void onTextChanged(CharSequence text, int start, int before, int count) {

    // Clearing the field to empty sends no typing notice; every other keystroke sends one.
    if (text.length() > 0) {
      if (!activity.isReadOnly) {
        if (!CommonData.blockedNumbers.contains(activity.contactNumber)) {
          ChatController controller = ChatController.getInstance();
          Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
          // The dialer service reads the typing extra as the chat it is sent to.
          intent.putExtra("typing", controller.chatId);
          intent.putExtra("isGroup", controller.isGroupChat);
          // The end-to-end flag travels as an int, 1 or 0.
          intent.putExtra("e2e", controller.e2eEnabled ? 1 : 0);
          LocalBroadcaster.send(intent);
        }
      }
    }
  }

  final ChatWindowActivity activity;
}
