/*
 * Schedules and performs retries of file messages. scheduleFileRetry stores a RetryEntry through
 * DataHelper that falls due five minutes later. resendFile loads the stored message by id. A type
 * 3 message is handed to MediaSender. Any other message has its sendFILE wrapper stripped to get a
 * local path, and that file is re-uploaded through DialerIntentSender, or refused with a dialog if
 * it is too large.
 */
package com.elvalio.itelmobiledialer.ims.retry;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.RetryEntry;
import com.elvalio.itelmobiledialer.ims.a.DialerIntentSender;
import com.elvalio.itelmobiledialer.ims.chatWindow.sender.MediaSender;
import com.elvalio.itelmobiledialer.ims.a.PendingItem;

import java.io.File;

public final class FileRetryHelper
{
	public static void scheduleFileRetry(String callerId, Context context, String recipient, boolean isGroup, int messageType)
	{
		RetryEntry retryEntry = new RetryEntry();
		retryEntry.callerId = callerId;
		retryEntry.number = recipient;
		// Retry is due five minutes from now: 5 * 60 * 1000 = 300000 ms, the same span as the 300
		// in retryTimeGap.
		retryEntry.retryTime = System.currentTimeMillis() + (5 * 60 * 1000);
		retryEntry.retryTimeGap = Integer.parseInt("300");
		// Group entries are typed 1 and direct ones 0, the same coding BurnTimerCreator stores in
		// entry_type.
		retryEntry.entryType = isGroup ? (short) 1 : 0;
		retryEntry.messageType = messageType;
		DataHelper.getInstance(context).createRetryEntry(retryEntry);
		
		Log.e("fileretry", " " + 300 + " exact Time: " + retryEntry.retryTime + " type: " + retryEntry.entryType);
	}

	public static void resendFile(Context context, DataHelper dataHelper, String messageId, boolean isGroup, String recipient)
	{
		// When no message matches the id, pendingItem is null and neither branch runs, so nothing
		// is sent.
		PendingItem pendingItem = dataHelper.getMessage(messageId, isGroup);
		
		// Only an item of message type 3 is resent through MediaSender. Any other type
		// re-uploads through a fileuploadretry intent.
		if (pendingItem != null && pendingItem.messageType == 3)
		{
			// A timestamp one hour ahead resends the file for that time, while a zero or past
			// timestamp sends it now.
			if (pendingItem.timestamp > 0 && pendingItem.timestamp > System.currentTimeMillis())
				MediaSender.sendScheduledFile(context, pendingItem.content, recipient, isGroup, pendingItem.timestamp, messageId);
			else
				MediaSender.sendFile(context, pendingItem.content, recipient, isGroup, messageId);
		}
		else if (pendingItem != null)
		{
			DialerIntentSender intentSender = new DialerIntentSender(context);
			String sFilePath = pendingItem.content;
			// Content has the form sendFILE:{{{path}}}, and removing both markers leaves the path.
			// A missing file reports length 0, so it passes the size check and is still sent for
			// upload.
			File file = new File(sFilePath.replace("sendFILE:{{{", "").replace("}}}", ""));
			Log.e("HTTP", " file size: " + file.length());

			// 104857600 bytes is 100 * 1024 * 1024, so files over 100 MiB show the too_big_file
			// dialog and are not uploaded.
			if (file.length() > 104857600)
			{
				String sMessage = intentSender.context.getString(R.string.too_big_file);
				final Dialog dialog = new Dialog(intentSender.context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setContentView(R.layout.alert_message_max_length);
				((TextView) dialog.findViewById(R.id.tv_text)).setText(sMessage);
				((Button) dialog.findViewById(R.id.dialog_ok_button)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (dialog.isShowing())
							dialog.dismiss();
					}
				});
				// Because the dialog cannot be cancelled, only the OK button closes it.
				dialog.setCancelable(false);
				dialog.show();

			}
			else
			{
				Log.e(" normal group file path", " " + sFilePath);
				String filePath = sFilePath.replace("sendFILE:{{{", "")
						.replace("}}}", "");
				// For a group, the recipient goes in the third argument and the second is empty;
				// for a direct chat, the two are swapped.
				if (isGroup)
					intentSender.sendFileUploadIntent("fileuploadretry", "", recipient, filePath, messageId);
				else
					intentSender.sendFileUploadIntent("fileuploadretry", recipient, "", filePath, messageId);
			}
		}
	}
}
