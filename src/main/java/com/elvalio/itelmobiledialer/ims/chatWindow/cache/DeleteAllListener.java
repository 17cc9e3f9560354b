/*
 * Carries out "delete for everyone" once the user confirms, working on the shared selection in
 * MessageSelection. Every selected message is first recorded in the deleted-caller store and
 * passed to ChatController.deleteMessage. The caller ids are then split by current mime type.
 * Messages not yet marked Deleted are kept as tombstones: their content is blanked and their mime
 * type set to Deleted. Messages already marked Deleted are removed outright.
 * ChatWindowHelper.isGroupChat chooses between the group table and the one-to-one table. The
 * handler ends by showing a toast, clearing the selection and dismissing the dialog.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.cache;

import android.content.ContentValues;
import android.content.DialogInterface;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ChatWindowHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageDatabase;
import com.elvalio.itelmobiledialer.xdatabase.SqlListFormatter;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier;

import java.util.ArrayList;

final class DeleteAllListener implements DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialog, int which) {
        ArrayList<String> markDeletedCallerIds = new ArrayList();
        ArrayList<String> alreadyDeletedCallerIds = new ArrayList();
        // This pass runs before the split below. It reads every selected message, whatever its
        // mime type.
        for (ChatMessage message : MessageSelection.selectedMessages) {
            MessageDatabase.DeletedCallerStore.insertDeletedCaller(message);
            ChatController.getInstance().deleteMessage(message);
        }

        // The split reads mimeType after the controller calls above. A message that is already a
        // Deleted tombstone goes to the hard-delete list; any other message goes to the list that
        // is blanked in place.
        for (ChatMessage message : MessageSelection.selectedMessages) {
            if (message.mimeType == MimeType.Deleted) {
                alreadyDeletedCallerIds.add(message.callerId);
            } else {
                markDeletedCallerIds.add(message.callerId);
            }
        }
        if (ChatWindowHelper.isGroupChat) {
            // The where clause is the bare column name "callerid" followed directly by the
            // formatter's output. That output therefore has to supply the operator as well as the
            // id list.
            String callerIds = SqlListFormatter.format(markDeletedCallerIds);
            ContentValues lContentValue = new ContentValues();
            lContentValue.put("messagecontent", "");
            lContentValue.put("mime_type", MimeType.Deleted
                    .toString());
            // An update failure is printed and swallowed, so the hard delete, the toast and the
            // clearing of the selection still run.
            try {
                GroupMessageDatabase.writeDatabase.update(
                        "group_messages", lContentValue,
                        "callerid" + callerIds, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            GroupMessageDatabase.GroupMessageDeleter.deleteMessagesByCallerIds(alreadyDeletedCallerIds);
        } else {
            String callerIds = SqlListFormatter.format(markDeletedCallerIds);
            ContentValues lContentValue = new ContentValues();
            lContentValue.put("messagecontent", "");
            lContentValue.put("mime_type", MimeType.Deleted
                    .toString());
            try {
                MessageDatabase.writeDb.update(
                        "messages", lContentValue,
                        "callerid" + callerIds, null);
                // Only the one-to-one path sends a change notification, and only when the update
                // above did not throw.
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            MessageDatabase.MessageDeleter.deleteByCallerIds(alreadyDeletedCallerIds);
        }

        ToastUtil.show(AppContextHolder.context.getString(R.string.deleted));
        MessageSelection.clear();
        dialog.dismiss();
    }
}
