/*
 * Decides, for chat rows that may carry a file, whether the retry button, progress bar and
 * progress label are shown, and what retry does. Each bind hides all three and returns early for
 * types without a file. It then sets retry visibility from storage permission, messageType,
 * deliveryStatus, MessageSender.uploadingIds and whether the file exists on disk, and sets
 * progress visibility from isSentFile and the same status values. A retry click either asks
 * ChatController to retry or deletes the stored message and sends the file again as a new one.
 * AttachmentViewHolder reads these visibilities after calling this bind.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.api.MessageSender;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.ims.chatWindow.MessageTypeChecker;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ChatWindowHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.MessageTextHelper;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;
import com.elvalio.itelmobiledialer.ims.progress.ProgressDisplay;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageDatabase.GroupMessageDeleter;
import com.elvalio.itelmobiledialer.xdatabase.MessageDatabase.MessageDeleter;

import java.io.File;

public class StatusViewHolder extends MessageViewHolder {
    private ProgressBar progressBar;
    private TextView progressLabel;
    ImageView retryButton;

    public StatusViewHolder(View itemView) {
        super(itemView);
        progressBar = itemView.findViewById(R.id.pb);
        progressLabel = itemView.findViewById(R.id.tvProgress);
        retryButton = itemView.findViewById(R.id.ivRetry);
    }

    @Override
    public void bind(ChatMessage message) {
        super.bind(message);
        // All three views are hidden first because holders are recycled, so the later branches
        // only decide when to show them.
        retryButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressLabel.setVisibility(View.GONE);

        // Text, GIF, sticker, location, location-request and static-sticker rows end here with
        // everything hidden and no retry listener set.
        if (message.mimeType == MimeType.Text ||
                message.mimeType == MimeType.GIF ||
                message.mimeType == MimeType.Sticker ||
                message.mimeType == MimeType.Location ||
                message.mimeType == MimeType.LocationRequest ||
                message.mimeType == MimeType.StaticSticker) {
            return;
        }

        // A new listener is created on each bind and captures the current message, so a recycled
        // button retries the message it now shows.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                retryButton.setVisibility(View.GONE);
                // messageType 1 always goes through ChatController.retry; other types take that
                // route only when the file is gone from disk.
                if (message.messageType == 1)
                {
                    ChatController.getInstance().retry(message);
                }
                else
                {
                    File attachment = new File(message.filePath);
                    if (!attachment.exists())
                    {
                        ChatController.getInstance().retry(message);
                    }
                    else
                    {
                        // With the file present, the stored row is deleted by callerId from the
                        // group or direct table, chosen by ChatWindowHelper.isGroupChat. The file
                        // is then sent again as a new message.
                        if (ChatWindowHelper.isGroupChat)
                        {
                            GroupMessageDeleter.deleteMessagesByCaller(message.callerId);
                        }
                        else
                        {
                            MessageDeleter.deleteByCallerId(message.callerId);
                        }

                        // A duration of zero means a plain file, resent as confide or normal to
                        // match the original. Any other duration resends it as audio, with the
                        // same duration and audioFlag == 1 as the flag.
                        if (message.duration == 0)
                        {
			                if (message.isConfide)
			                {
				                ChatController.getInstance().sendConfideFile(message.filePath, MessageTextHelper.getFileInfo(message.content));
			                }
			                else
			                {
				                ChatController.getInstance().sendFile(message.filePath, MessageTextHelper.getFileInfo(message.content));
			                }
                        }
                        else
                        {
	                        String fileInfo = MessageTextHelper.getFileInfo(message.content);
	                        ChatController.getInstance().sendAudio(message.filePath, fileInfo, message.duration, message.audioFlag == 1);
                        }
                    }
                }
            }
        });


        // Retry stays hidden without storage permission. The branches run in order: deleted rows,
        // then messageType 1, then any type other than 0, then type 0 by upload state. For
        // example, a type 0 row that is not uploading, not pending, and whose file was removed
        // from disk shows retry.
        if (PermissionHelper.storage.with(AppContextHolder.getInstance().context).isGranted()) {
            if (message.mimeType == MimeType.Deleted) {
                retryButton.setVisibility(View.GONE);
            } else if (message.messageType == 1 && message.deliveryStatus == 404) {
                retryButton.setVisibility(View.VISIBLE);
            } else if (message.messageType == 1) {
                // For messageType 1 without status 404, retry shows only when the file is neither
                // delivered nor on disk.
                if (!MessageTypeChecker.isDeliveredFile(message) && !new File(message.filePath).exists()) {
                    retryButton.setVisibility(View.VISIBLE);
                }
            } else if (message.messageType != 0) {
                retryButton.setVisibility(View.GONE);
            } else if (!MessageSender.uploadingIds.contains(message.callerId)) {
                if (MessageTypeChecker.isPendingFile(message)) {
                    if (message.deliveryStatus == 404) {
                        retryButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!new File(message.filePath).exists()) {
                        retryButton.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                retryButton.setVisibility(View.GONE);
            }
        } else {
            retryButton.setVisibility(View.GONE);
        }

        // Progress shows only for non-deleted sent files. messageType 1 always shows it, with the
        // label bound to callerId. An ongoing upload shows it without binding the label. Statuses
        // 200 and 404 hide it, 100 and -1 show and bind it, and any other status hides it. For
        // example, a type 0 row that is not uploading and has status 100 shows the bar and a bound
        // label.
        if (message.mimeType != MimeType.Deleted) {
            TagLogger.log("Jkono", "message.deliveryStatus: " + message.deliveryStatus);
            if (MessageTypeChecker.isSentFile(message)) {
                if (message.messageType == 1) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressLabel.setVisibility(View.VISIBLE);
                    ProgressDisplay.bindView(progressLabel, message.callerId);
                } else if (MessageSender.uploadingIds.contains(message.callerId)) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressLabel.setVisibility(View.VISIBLE);
                } else if (message.deliveryStatus == 200 || message.deliveryStatus == 404) {
                    progressBar.setVisibility(View.GONE);
                    progressLabel.setVisibility(View.GONE);
                } else if (message.deliveryStatus == 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressLabel.setVisibility(View.VISIBLE);
                    ProgressDisplay.bindView(progressLabel, message.callerId);
                } else if (message.deliveryStatus == -1) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressLabel.setVisibility(View.VISIBLE);
                    ProgressDisplay.bindView(progressLabel, message.callerId);
                } else {
                    progressBar.setVisibility(View.GONE);
                    progressLabel.setVisibility(View.GONE);
                }
            } else {
                progressBar.setVisibility(View.GONE);
                progressLabel.setVisibility(View.GONE);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            progressLabel.setVisibility(View.GONE);
        }
    }
}
