/*
 * Fills one recycled chat row with the data of a ChatMessage. The constructor looks up every child
 * view once, and bind() then sets, in order, the date header, sender name, body text, delivery
 * icon, time, avatar, click handlers, overlay, indicators, burn animation, quote preview, bubble
 * background, smoke fade and forwarded timestamp. Taps and long-presses read and change shared
 * static state: MessageSelection, MessageHighlighter, BurnMessageHelper.visibleMessages,
 * SmsGroupState.chatId and ChatWindowHelper.isGroupChat. A holder is rebound to different
 * messages, so most view properties are set in both branches of each check; otherwise values from
 * the previous message would stay on screen.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.data.CommonData;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.data.PhotoCache;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.ims.chatWindow.DateFormatter;
import com.elvalio.itelmobiledialer.ims.chatWindow.MessageTypeChecker;
import com.elvalio.itelmobiledialer.ims.chatWindow.effects.BurnAnimator;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.BubbleDrawables;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.MessageHighlighter;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.MessageSelection;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ChatWindowHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.MessageTextHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.SmsGroupState;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.media.StickerLoader;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.ActionCallback;
import com.elvalio.itelmobiledialer.ims.confide.ConfidePreviewActivity;
import com.elvalio.itelmobiledialer.ims.confide.SmokeEffects;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeTypeLabels;
import com.elvalio.itelmobiledialer.phonebook.ShowDetailsActivity;
import com.elvalio.itelmobiledialer.service.burn.BurnMessageHelper;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.util.databaseUtil.DBTaskIdentifier;
import com.elvalio.itelmobiledialer.util.databaseUtil.DbTaskRunner;
import com.elvalio.itelmobiledialer.util.databaseUtil.QueryCallback;

/**
 * Holds the child views of one chat row. The public fire views, rowView and burnInProgress are
 * exposed so that the holder itself can be handed to BurnAnimator.start.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder{

    /**
     * Shared by every holder and used by the long-press and quote-tap handlers to log the message
     * involved.
     */
    static TagLogger chatLog = new TagLogger("ChatWindow");
    private static final TagLogger burnLog = new TagLogger("Burner");
    /**
     * After construction this is the R.id.row child, not the root view passed in; the root stays
     * reachable through itemView.
     */
    public View rowView;
    public View contentView;
    public View fireAnimationHolder;
    public View fireSourceView;
    public View fireSourceController;
    /**
     * Starts false and is set back to false when a burn animation's callback finishes.
     */
    public boolean burnInProgress;
    private TextView dateView;
    private TextView nameView;
    private TextView messageView;
    private TextView timeView;
    private ImageView statusView;
    private RoundedImageView contactImageView;
    private View overlayView;
    private View editedIndicatorView;
    private View burnIndicatorView;
    private View quotePreviewVideoIndicator;
    private View quoteView;
    private ImageView quoteFilePreviewView;
    private TextView quoteeNameView;
    private ImageView closeQuoteView;
    private TextView quotedTextView;
    private TextView quotedNonTextView;
    private TextView originalTimestampView;
    private View bubbleView;

    /**
     * The finds run once per holder, so bind() only updates the views and never searches the
     * layout.
     */
    public MessageViewHolder(View rowView) {
        super(rowView);
        dateView = (TextView) rowView.findViewById(R.id.tvDate);
        nameView = (TextView) rowView.findViewById(R.id.tvName);
        messageView = (TextView) rowView.findViewById(R.id.tvMessage);
        timeView = (TextView) rowView.findViewById(R.id.tvTime);
        statusView = (ImageView) rowView.findViewById(R.id.ivStatus);
        contactImageView = (RoundedImageView) rowView.findViewById(R.id.ivContactImage);
        overlayView = rowView.findViewById(R.id.overlay);
        // The parameter shadows the field here, so the lookup runs on the root that was passed in
        // and the result is stored in the field.
        this.rowView = rowView.findViewById(R.id.row);

        contentView = rowView.findViewById(R.id.content);

        editedIndicatorView = rowView.findViewById(R.id.ivEditedIndicator);
        burnIndicatorView = rowView.findViewById(R.id.ivBurnIndicator);

        quotePreviewVideoIndicator = rowView.findViewById(R.id.ivQuotePreviewVideoIndicator);
        quoteView = rowView.findViewById(R.id.messageQuoteView);
        quoteFilePreviewView = (ImageView) rowView.findViewById(R.id.ivQuoteFilePreview);
        quoteeNameView = (TextView) rowView.findViewById(R.id.tvNameOfQuotee);
        closeQuoteView = (ImageView) rowView.findViewById(R.id.ivCloseQuote);
        quotedTextView = (TextView) rowView.findViewById(R.id.tvQuotedTextMessage);
        quotedNonTextView = (TextView) rowView.findViewById(R.id.tvQuotedNonTextMessage);

        originalTimestampView = (TextView) rowView.findViewById ( R.id.tvOriginalTimestamp );

        fireAnimationHolder = rowView.findViewById(R.id.fireAnimationHolder);
        fireSourceView = rowView.findViewById(R.id.fireSource);
        fireSourceController = rowView.findViewById(R.id.fireSourceController);
        burnInProgress = false;

        bubbleView = rowView.findViewById ( R.id.messageBubble );
    }

    /**
     * Handles a tap on the row. Outside selection mode a non-confide message does nothing, and
     * inside selection mode any message only toggles its selection. A confide message opens
     * ConfidePreviewActivity: type 0 sends its text or caption and possibly a local file path,
     * while other types send only the ocid, unless the attachment is still downloading, in which
     * case a toast is shown and nothing opens.
     */
    private static void openMessage(final ChatMessage message, View v) {
        // Selection mode takes precedence, so a confide message cannot be opened while any message
        // is selected.
        if(! message.isConfide || MessageSelection.hasSelection) {
            if (MessageSelection.hasSelection) {
                MessageSelection.toggle(message);
            }
            return;
        }
        Intent intent = null;

        if (message.messageType == 0) {
            intent = new Intent(AppContextHolder.getInstance().context, ConfidePreviewActivity.class);
            String text = "";
            // File messages keep their text inside the content as a caption, so it is extracted;
            // plain messages pass the content unchanged.
            if(MessageTypeChecker.isFileMessage(message.content)){
                text = MessageTextHelper.getCaption(message.content);
            }
            else {
                text = message.content;
            }
            intent.putExtra("KEY_TEXT", text);
            // The local path is attached only when the message has no remote URL.
            if(TextUtils.isEmpty(message.fileUrl)) {
                intent.putExtra("KEY_FILE_PATH", message.filePath);
            }
            intent.putExtra("KEY_IS_PREVIEW", true);
        }

        else if (!MessageTypeChecker.isDownloading(message)) {
            intent = new Intent(AppContextHolder.getInstance().context, ConfidePreviewActivity.class);
            intent.putExtra("KEY_CALLER_ID", message.ocid);
        } else {
            ToastUtil.showToast(AppContextHolder.resources.getString(R.string.please_wait_attachment_is_downloading));
            return;
        }

        // The context comes from AppContextHolder and may not be an Activity, and starting an
        // activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContextHolder.getInstance().context.startActivity(intent);
    }

        /**
         * Builds the body text for a message, or returns null when the body should be hidden. Null
         * is returned for empty content, contact cards, confide messages and any mime type that is
         * not listed. Text, system and link messages return their content unchanged, media
         * messages return their caption, and locations return their location text.
         */
        private static String getDisplayText(ChatMessage message) {

        String text = null;

        if (!TextUtils.isEmpty(message.content) && message.mimeType != MimeType.Contact && !message.isConfide) {
            // SMS info messages carry the destination number followed by the content
            if (message.content.startsWith("_SMS_INFO_{{")) {

                String message_content = message.content.substring(message.content.indexOf("}:::{")).replace("}:::{", "").replace("}}","");
                String destination_number = message.content.substring(0, message.content.indexOf("}:::{"))
                        .replace("_SMS_INFO_{{","").replace("}:::{","");

                // In a group chat that has a chat id, the group's name is shown in place of the
                // destination number.
                if (ChatWindowHelper.isGroupChat && !TextUtils.isEmpty(SmsGroupState.chatId)) {
                    text = message_content + "\n" + AppContextHolder.resources.getString(R.string.sms_to_group) +
                            ": " + ContactDataHelper.getGroupName(SmsGroupState.chatId);
                } else {
                    text = message_content + "\n" + AppContextHolder.resources.getString(R.string.sms_to_number) +
                            ": " + destination_number;
                }
            } else if (message.mimeType == MimeType.Text || message.mimeType == MimeType.System || message.mimeType == MimeType.Link) {
                text = message.content;
            } else if (message.mimeType == MimeType.Image || message.mimeType == MimeType.Video
                    || message.mimeType == MimeType.Document || message.mimeType == MimeType.GIF) {

                text = MessageTextHelper.getCaption(message.content);
            } else if (message.mimeType == MimeType.Location) {
                text = MessageTextHelper.getLocationText(message.content);
            } else{
                text = null;
            }
        } else {
            text = null;
        }

        return text;
    }

    /**
     * Binds every part of the row to the message. A null message returns at once and leaves the
     * views showing whatever they were last bound to.
     */
    public void bind(final ChatMessage message) {
        if (message == null) {
            return;
        }

        // The date header appears only for unscheduled messages flagged showDate. The stored time
        // is shifted by the app's time adjustment before formatting, the same way the time label
        // does below.
        if (message.scheduledTime <= 0 && message.showDate) {
            dateView.setVisibility(View.VISIBLE);
            long time = message.time - AppPrefs.getTimeAdjustment();
            dateView.setText(DateFormatter.formatDayMonth(time));
        } else {
            dateView.setVisibility(View.GONE);
        }

        // The sender name appears only for message types 1 and 4, and only on the first message of
        // a group. When the cache has no name, the formatted number is used instead.
        if (message.messageType == 1 || message.messageType == 4) {
            if (message.isFirstInGroup) {
                String name = CommonData.ContactNameCache.get(message.number);
                if (TextUtils.isEmpty(name)) {
                    name = NetworkUtil.formatNumber(message.number);
                }
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(name);
            } else {
                nameView.setVisibility(View.GONE);
            }
        } else {
            nameView.setVisibility(View.GONE);
        }

        // The default is the indicator for a deleted sent message; only type 1 switches to the
        // received variant.
        int statusIndicatorDrawableId = R.drawable.ic_send_message_deleted_indicator;
        if (message.mimeType == MimeType.Deleted) {
            messageView.setVisibility(View.VISIBLE);
            if (message.messageType == 1) {
                messageView.setText(AppContextHolder.resources.getString(R.string.thisMessageWasDeleted));
                statusIndicatorDrawableId = R.drawable.ic_received_message_deleted_indicator;
            } else {
                messageView.setText(AppContextHolder.resources.getString(R.string.youDeletedThisMessage));
            }
            messageView.setCompoundDrawablesWithIntrinsicBounds(statusIndicatorDrawableId, 0, 0, 0);
            messageView.setAlpha(0.5f);
            // The size is reset to the normal 3 mm because this view may have shown large text
            // before.
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_MM, 3);
        } else {
            // getDisplayText returns null for confide messages, so the empty-text check below
            // keeps the view hidden as well.
            if (message.isConfide) {
                messageView.setVisibility(View.GONE);
            }
            // The deleted-state icon and faded alpha are cleared here in case this holder last
            // showed a deleted message.
            messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            messageView.setAlpha(1.0f);

            final String messageText = getDisplayText(message);

            if (TextUtils.isEmpty(messageText)) {
                messageView.setVisibility(View.GONE);
            } else {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(messageText);
                // LinkMovementMethod makes link spans in the text respond to taps.
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // Large-text messages use 6 mm against the normal 3 mm, and both branches set the size
            // so a recycled view never keeps the wrong one.
            if (message.isLargeText) {
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_MM, 6);
            } else {
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_MM, 3);
            }
        }

        statusView.setVisibility(View.VISIBLE);
        // Only the statuses 200, 3210 and 100 have icons (delivered, seen, pending); every other
        // value hides the icon.
        if (message.deliveryStatus == 200) {
            statusView.setImageResource(R.drawable.delivered);
        } else if (message.deliveryStatus == 3210) {
            statusView.setImageResource(R.drawable.seen);
        } else if (message.deliveryStatus == 100) {
            statusView.setImageResource(R.drawable.pending);
        } else {
            statusView.setVisibility(View.GONE);
        }

        // A scheduled message shows the full date and time it is scheduled for, with no time
        // adjustment applied; all others show only the adjusted time of day.
        if (message.scheduledTime > 0) {
            timeView.setText(DateFormatter.formatDateTime(message.scheduledTime));
        } else {
            long time = message.time - AppPrefs.getTimeAdjustment();
            timeView.setText(DateFormatter.formatTime(time));
        }

        // Types 1 and 4 show an avatar on the first message of a group. Later messages use
        // INVISIBLE, which keeps the avatar's layout space, while other types use GONE, which
        // removes it.
        if (message.messageType == 1 || message.messageType == 4) {
            if (message.isFirstInGroup) {
                contactImageView.setVisibility(View.VISIBLE);
                ImageUtil.loadImage(PhotoCache.resolvePhotoPath(message.number), contactImageView, R.drawable.person_icon);

                // When a bubble-tone offer is present, its drawable replaces the avatar that was
                // just requested.
                if (message.bubbleToneOffer > 0) {
                    contactImageView.setImageDrawable(AppContextHolder.resources.getDrawable(R.drawable.bubble_tone_offer));
                }
            } else {
                contactImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            contactImageView.setVisibility(View.GONE);
        }

        // Four long-press handlers follow, and each one toggles selection. Returning true consumes
        // the long press, so the matching click handler does not also fire.
        messageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                chatLog.log("onLongClick " + message.content);
                MessageSelection.toggle(message);
                return true;
            }
        });

        rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                chatLog.log("onLongClick " + message.content);
                MessageSelection.toggle(message);
                return true;
            }
        });

        quoteView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                chatLog.log("onLongClick " + message.content);
                MessageSelection.toggle(message);
                return true;
            }
        });

        quoteFilePreviewView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                chatLog.log("onLongClick " + message.content);
                MessageSelection.toggle(message);
                return true;
            }
        });

        // A tap on the text acts only in selection mode; otherwise links handle the tap through
        // the movement method.
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MessageSelection.hasSelection) {
                    MessageSelection.toggle(message);
                }
            }
        });

        // A tap on the row goes through openMessage, which either toggles selection or opens a
        // confide preview.
        rowView.setOnClickListener((View v) -> {
            openMessage(message, v);
        });

        // Uses the tapped view's own context, unlike openMessage, so no new-task flag is added.
        contactImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent showDetailsIntent = new Intent( v.getContext(), ShowDetailsActivity.class);
                showDetailsIntent.putExtra("number", message.number);

                v.getContext().startActivity(showDetailsIntent);
            }
        });

        // A highlighted message always shows the overlay. Otherwise the overlay shows only when
        // selection mode is on and this message is selected.
        if (MessageHighlighter.isHighlighted(message.ocid)) {
            overlayView.setVisibility(View.VISIBLE);
        } else if (MessageSelection.hasSelection) {
            if (MessageSelection.isSelected(message)) {
                overlayView.setVisibility(View.VISIBLE);
            } else {
                overlayView.setVisibility(View.INVISIBLE);
            }
        } else {
            overlayView.setVisibility(View.INVISIBLE);
        }

        if (message.editCount > 0) {
            editedIndicatorView.setVisibility(View.VISIBLE);
        } else {
            editedIndicatorView.setVisibility(View.GONE);
        }

        // The burn indicator appears only on type 0 messages that have a burn timeout.
        if (message.messageType == 0) {
            if(message.burnTimeout > 0L) {
                burnIndicatorView.setVisibility(View.VISIBLE);
            } else {
                burnIndicatorView.setVisibility(View.GONE);
            }
        } else {
            burnIndicatorView.setVisibility(View.GONE);
        }

        // Burning starts only for messages with a timeout whose ocid is still listed in
        // visibleMessages.
        if (message.burnTimeout > 0L && BurnMessageHelper.visibleMessages.containsKey(message.ocid)) {
            Log.e("BurnThread", "message to be burned");

            //logic for burning starts here
            BurnAnimator.start(MessageViewHolder.this, new ActionCallback() {
                @Override
                public void onAction() {
                    //burning finished, update database
                    if(ChatWindowHelper.isGroupChat) {
                        DataHelper.getDefaultInstance()
                                .deleteGroupMessage(SmsGroupState.chatId, message.ocid);
                    } else {
                        DataHelper.getDefaultInstance()
                                .deleteMessage(SmsGroupState.chatId, message.ocid);
                    }
                    BurnMessageHelper.visibleMessages.remove(message.ocid);
                    burnInProgress = false;
                }
            });
        } else {
            // Hides any fire animation left from a previous message bound to this holder.
            fireAnimationHolder.setVisibility(View.GONE);
        }

        // A deleted message never shows a quote, even when it had quoted another message.
        if (message.mimeType == MimeType.Deleted) {
            quoteView.setVisibility(View.GONE);
        } else {
            closeQuoteView.setVisibility(View.GONE);
            // A quote counts as absent when the quoted ocid is empty or is the literal string
            // "null".
            if(TextUtils.isEmpty(message.quotedOcid) || (message.quotedOcid != null && message.quotedOcid.equals("null"))) {
                quoteView.setVisibility(View.GONE);
            } else {
                quoteView.setVisibility(View.VISIBLE);
                // Text quotes show the quoted text and hide every preview element.
                if (message.quotedMimeType == MimeType.Text) {
                    quotedTextView.setVisibility(View.VISIBLE);
                    quotedNonTextView.setVisibility(View.GONE);
                    quotePreviewVideoIndicator.setVisibility(View.GONE);
                    quoteFilePreviewView.setVisibility(View.GONE);
                    quotedTextView.setText(message.quotedContent);
                    quoteeNameView.setText(ContactDataHelper.getContactName(message.quoteeNumber));
                } else {
                    quotedTextView.setVisibility(View.GONE);
                    quotedNonTextView.setVisibility(View.VISIBLE);
                    quoteFilePreviewView.setVisibility(View.VISIBLE);
                    quoteeNameView.setText(ContactDataHelper.getContactName(message.quoteeNumber));
                    // Non-text quotes show their caption, or the mime type's label when there is
                    // no caption.
                    String displayText = MessageTextHelper.getCaption(message.quotedContent);
                    if (TextUtils.isEmpty(displayText)) {
                        displayText = MimeTypeLabels.getLabel(message.quotedMimeType);
                    }
                    quotedNonTextView.setText(displayText);

                    // The video badge is hidden first, and only the Video case turns it back on.
                    quotePreviewVideoIndicator.setVisibility(View.GONE);

                    // Video and image quotes load a square, center-cropped thumbnail from the
                    // quoted file path. Locations use a fixed map drawable, stickers use their own
                    // loaders, GIFs load from the file path, and any other type hides the preview.
                    switch (message.quotedMimeType) {
                        case Video:
                        case Image:
                            if(message.quotedMimeType == MimeType.Video) {
                                quotePreviewVideoIndicator.setVisibility(View.VISIBLE);
                            } else {
                                quotePreviewVideoIndicator.setVisibility(View.GONE);
                            }

                            String thumbPath = message.quotedFilePath;

                            quoteFilePreviewView.setVisibility(View.VISIBLE);
                            quotedTextView.setVisibility(View.GONE);
                            int placeholderId = R.drawable.ic_broken_file;

                            // The same thumbSize is used for width and height, giving a square
                            // preview.
                            int thumbSize = AppContextHolder.resources.getDimensionPixelSize(R.dimen.messageQuoteThumbSize);

                            com.bumptech.glide.Glide.with(AppContextHolder.getInstance().context)
                                    .load(thumbPath)
                                    .centerCrop()
                                    .override(thumbSize, thumbSize)
                                    .crossFade()
                                    .placeholder(placeholderId)
                                    .into(quoteFilePreviewView);

                            break;
                        case Location:
                            int mapThumbSize = AppContextHolder.resources.getDimensionPixelSize(R.dimen.messageQuoteThumbSize);

                            com.bumptech.glide.Glide.with(AppContextHolder.getInstance().context)
                                    .load(R.drawable.quote_map)
                                    .crossFade()
                                    .centerCrop()
                                    .override(mapThumbSize, mapThumbSize)
                                    .placeholder(R.drawable.quote_map)
                                    .into(quoteFilePreviewView);
                            break;
                        case GIF:
                        case Sticker:
                        case CallRejectSticker:
                        case StaticSticker:
                                quoteFilePreviewView.setVisibility(View.VISIBLE);

                            if (message.quotedMimeType == MimeType.Sticker) {
                                StickerLoader.loadSticker(message.quotedContent, quoteFilePreviewView);
                            } else if (message.quotedMimeType == MimeType.StaticSticker) {
                                StickerLoader.loadStaticSticker(message.quotedContent, quoteFilePreviewView);
                            } else if (message.quotedMimeType == MimeType.CallRejectSticker) {
                                StickerLoader.loadCallRejectSticker(message.quotedContent, quoteFilePreviewView);
                            } else if (message.quotedMimeType == MimeType.GIF) {
                                int gifThumbSize = AppContextHolder.resources.getDimensionPixelSize(R.dimen.messageQuoteThumbSize);

                                com.bumptech.glide.Glide.with(AppContextHolder.getInstance().context)
                                        .load(message.quotedFilePath)
                                        .centerCrop()
                                        .override(gifThumbSize, gifThumbSize)
                                        .crossFade()
                                        .placeholder(R.drawable.ic_broken_file)
                                        .into(quoteFilePreviewView);
                            }
                            break;
                        default:
                            quoteFilePreviewView.setVisibility(View.GONE);
                            break;
                    }
                }

                // In selection mode, a tap on the quote toggles this message. Otherwise it looks
                // up the quoted message by ocid on the database runner and highlights the ocid it
                // returns; if no row is found, nothing is highlighted.
                quoteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(MessageSelection.hasSelection) {
                            MessageSelection.toggle(message);
                        } else {
                            DbTaskRunner.getInstance()
                                    .executeRead(DBTaskIdentifier.ReadMessageByOCID, message.quotedOcid, new QueryCallback() {
                                @Override
                                public void onQueryFinished(Cursor cursor) {

                                    if (cursor != null && cursor.moveToFirst()) {
                                        String messageOcid = cursor.getString(cursor.getColumnIndex("ocid"));
                                        chatLog.log("messageQuoteView > onClick > ocid = " + messageOcid);
                                        MessageHighlighter.highlight(messageOcid);
                                    }
                                }
                            });
                        }
                    }
                });

                // A tap on the preview only toggles selection and opens nothing; outside selection
                // mode it does nothing.
                quoteFilePreviewView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(MessageSelection.hasSelection) {
                            MessageSelection.toggle(message);
                        }
                    }
                });
            }
        }

        // Computed again because the earlier value is local to the non-deleted branch.
        final String messageText = getDisplayText(message);

        // && binds tighter than ||, so only the GIF case depends on the text. A GIF with no
        // caption and every kind of sticker get no bubble background, and resource 0 removes any
        // background left from an earlier bind.
        if (message.mimeType == MimeType.GIF && TextUtils.isEmpty(messageText)
                || message.mimeType == MimeType.Sticker || message.mimeType == MimeType.CallRejectSticker
                || message.mimeType == MimeType.StaticSticker) {
            bubbleView.setBackgroundResource(0);
        } else {
            // Types 0, 5 and 3 take their bubble from BubbleDrawables, while types 1 and 4 use the
            // white drawables. In both cases the first message of a group gets the cornered
            // variant and later messages get the cornerless one.
            if (message.messageType == 0
                    || message.messageType == 5
                    || message.messageType == 3) {

                if (message.isFirstInGroup) {
                    bubbleView.setBackgroundResource(BubbleDrawables.getCorneredDrawable());
                } else {
                    bubbleView.setBackgroundResource(BubbleDrawables.getCornerlessDrawable());
                }
            } else if (message.messageType == 1
                    || message.messageType == 4) {
                if (message.isFirstInGroup) {
                    bubbleView.setBackgroundResource(R.drawable.cb_cornered_white);
                } else {
                    bubbleView.setBackgroundResource(R.drawable.cb_cornerless_white);
                }
            }
        }

        // For a message queued for the smoke effect, the effect plays and the bubble fades out
        // over 1000 ms while the status icon fades over 500 ms. Any other message resets both
        // alphas to 1 so that a faded recycled view becomes visible again.
        if (SmokeEffects.isQueued(message.ocid)) {
            SmokeEffects.playSmoke(message.ocid, bubbleView);
            bubbleView.animate().alpha(0f).setDuration(1000).start();
            statusView.animate().alpha(0f).setDuration(500).start();
        } else {
            bubbleView.setAlpha(1.0f);
            statusView.setAlpha(1.0f);
        }


        // Only forwardState 1 shows the message's original creation time.
        if (message.forwardState == 1) {
            originalTimestampView.setVisibility(View.VISIBLE);
            originalTimestampView.setText(DateFormatter.formatCreated(message.originalTime));
        } else {
            originalTimestampView.setVisibility(View.GONE);
        }
    }
}
