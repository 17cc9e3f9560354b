/*
 * Feeds a RecyclerView with chat bubbles taken from a message Cursor. getItemCount and
 * getItemViewType decide how many rows exist and which numeric view type each row gets.
 * onCreateViewHolder turns that number into a holder with its layout, and onBindViewHolder fills
 * the holder from a ChatMessage. That message is read through MessageCache, SmallMessageCache or
 * straight from the cursor's first row, depending on the AdapterType. An optional fake header row
 * at position 0 shifts every cursor position by one. swapCursor supplies the data; it clears the
 * caches and refreshes the whole list.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.ItemCache;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.MessageCache;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.SmallMessageCache;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.CallType;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.MessageTextHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.AttachmentViewHolder;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.AudioBubbleHolder;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.ConfideBubbleHolder;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.ContactBubbleHolder;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.EmptyMessageHolder;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.EndToEndBubbleHolder;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.ImageVideoHolder;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.LocationHolder;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.MessageViewHolder;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.MissedCallHolder;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.UnknownMissedCallClickListener;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.MissedAudioCallClickListener;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.MissedVideoCallClickListener;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.TextMessageViewHolder;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ConfigUtil;
import com.elvalio.itelmobiledialer.util.TagLogger;

public final class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private TagLogger logger = new TagLogger("ChatWindow");
  /**
   * Stays null until swapCursor supplies one; a null cursor gives the placeholder or header-only
   * rows worked out in getItemCount.
   */
  private Cursor cursor = null;
  /**
   * Handed only to the attachment and image/video holders built in onCreateViewHolder.
   */
  private Activity activity = null;
  private AdapterType adapterType;
  /**
   * Either 0 or 1. A value of 1 reserves position 0 for the end-to-end header row, and every other
   * adapter position maps to cursor row position minus this offset.
   */
  private int headerOffset = 0;

  public ChatAdapter(boolean fakeListHeader, AdapterType adapterType, Activity activity) {
    super();
    this.headerOffset = fakeListHeader ? 1 : 0;
    this.adapterType = adapterType;
    this.activity = activity;
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // Any exception while inflating is logged and printed, and null is returned instead of a
    // holder.
    try {
      RecyclerView.ViewHolder viewHolder;
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      switch (viewType) {
        // Most codes from 1 to 8 use *_sent layouts and most from 51 to 58 use *_received ones,
        // but 5 and 6 inflate the received image/video and sticker layouts while 55 and 56 inflate
        // the sent ones. getItemViewType follows the same pairing, so the two switches must change
        // together.
        case 1:
          viewHolder = new MessageViewHolder(inflater.inflate(R.layout.text_bubble_sent, parent, false));
          break;
        case 2:
          viewHolder = new ContactBubbleHolder(inflater.inflate(R.layout.contact_bubble_sent, parent, false));
          break;
        case 3:
          viewHolder = new AttachmentViewHolder(inflater.inflate(R.layout.media_bubble_sent, parent, false), activity);
          break;
        case 4:
          viewHolder = new AudioBubbleHolder(inflater.inflate(R.layout.audio_bubble_sent, parent, false));
          break;
        case 5:
          viewHolder = new ImageVideoHolder(inflater.inflate(R.layout.image_video_bubble_received, parent, false), activity);
          break;
        case 6:
          viewHolder = new AttachmentViewHolder(inflater.inflate(R.layout.sticker_gif_bubble_received, parent, false), activity);
          break;
        case 7:
          viewHolder = new ConfideBubbleHolder(inflater.inflate(R.layout.confide_bubble_sent, parent, false));
          break;
        case 8:
          viewHolder = new LocationHolder(inflater.inflate(R.layout.location_bubble_sent, parent, false));
          break;
        case 51:
          viewHolder = new MessageViewHolder(inflater.inflate(R.layout.text_bubble_received, parent, false));
          break;
        case 52:
          viewHolder = new ContactBubbleHolder(inflater.inflate(R.layout.contact_bubble_received, parent, false));
          break;
        case 53:
          viewHolder = new AttachmentViewHolder(inflater.inflate(R.layout.media_bubble_received, parent, false), activity);
          break;
        case 54:
          viewHolder = new AudioBubbleHolder(inflater.inflate(R.layout.audio_bubble_received, parent, false));
          break;
        case 55:
          viewHolder = new ImageVideoHolder(inflater.inflate(R.layout.image_video_bubble_sent, parent, false), activity);
          break;
        case 56:
          viewHolder = new AttachmentViewHolder(inflater.inflate(R.layout.sticker_gif_bubble_sent, parent, false), activity);
          break;
        case 57:
          viewHolder = new ConfideBubbleHolder(inflater.inflate(R.layout.confide_bubble_received, parent, false));
          break;
        case 58:
          viewHolder = new LocationHolder(inflater.inflate(R.layout.location_bubble_received, parent, false));
          break;

        case 100:
          viewHolder = new TextMessageViewHolder(inflater.inflate(R.layout.system_message_bubble, parent, false));
          break;
        case 101:
          viewHolder = new EmptyMessageHolder(inflater.inflate(R.layout.empty_message_bubble, parent, false));
          break;
        case 102:
          viewHolder = new EndToEndBubbleHolder(inflater.inflate(R.layout.end_to_end_bubble, parent, false));
          break;
        case 103:
          viewHolder = new MissedCallHolder(inflater.inflate(R.layout.missed_call_bubble, parent, false));
          break;

        default:
          viewHolder = null;
          break;
      }
      return viewHolder;
    } catch (Exception e) {
      logger.log(e);
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The header row has no cursor row behind it, so it is left as inflated; binding it would ask
    // the cache for cursor position -1 once the offset is subtracted.
    if (holder instanceof EndToEndBubbleHolder) {
      return;
    }

    // Example: with a header and a 10-row cursor, adapter positions 1 to 10 become cursor
    // positions 0 to 9.
    position = position - headerOffset;
    ChatMessage message = null;
    if (adapterType == AdapterType.REGULAR) {
      message = MessageCache.getMessage(position, cursor);
    } else if (adapterType == AdapterType.FUTURE) {
      message = SmallMessageCache.getMessage(position, cursor);
    } else {//INFO
      if (cursor != null && cursor.moveToFirst()) {
        message = new ChatMessage(cursor);
      }
    }
    // Only the first matching holder class in this chain is bound, so ImageVideoHolder is tested
    // ahead of AttachmentViewHolder.
    if (holder instanceof ImageVideoHolder) {
      ((ImageVideoHolder) holder).bind(message);
    } else if (holder instanceof AttachmentViewHolder) {
      ((AttachmentViewHolder) holder).bind(message);
    } else if (holder instanceof AudioBubbleHolder) {
      ((AudioBubbleHolder) holder).bind(message);
    } else if (holder instanceof ContactBubbleHolder) {
      ((ContactBubbleHolder) holder).bind(message);
    } else if (holder instanceof MissedCallHolder) {
      MissedCallHolder viewHolder = (MissedCallHolder) holder;
      // The date line appears only when the message's showDate flag is set; otherwise it is set to
      // GONE so it takes no space.
      if (message.showDate) {
        viewHolder.dateView.setVisibility(View.VISIBLE);
        viewHolder.dateView.setText(DateFormatter.formatDayMonth(message.time));
      } else {
        viewHolder.dateView.setVisibility(View.GONE);
      }
      viewHolder.timeView.setText(DateFormatter.formatTime(message.time));
      // The call type and the caller's number are both parsed from the message content, and the
      // number is then looked up as a contact name for the label.
      CallType callType = MessageTextHelper.getCallType(message.content);
      String number = MessageTextHelper.getPhoneNumber(message.content);
      String contactName = ContactDataHelper.getContactName(number);
      // A null call type gets a generic missed-call label; each branch also installs the click
      // listener that matches its call type.
      if (callType == null) {
        viewHolder.missedCallText.setText(AppContextHolder.context.getString(R.string.missed_call));
        viewHolder.container.setOnClickListener(new UnknownMissedCallClickListener(viewHolder));
      } else if (callType == CallType.AUDIO) {
        viewHolder.missedCallText.setText(AppContextHolder.context.getString(R.string.missed_audio_call_from) + " " + contactName);
        viewHolder.container.setOnClickListener(new MissedAudioCallClickListener(viewHolder));
      } else if (callType == CallType.VIDEO) {
        viewHolder.missedCallText.setText(AppContextHolder.context.getString(R.string.missed_video_call_from) + " " + contactName);
        viewHolder.container.setOnClickListener(new MissedVideoCallClickListener(viewHolder));
      }
    } else if (holder instanceof TextMessageViewHolder) {
      TextMessageViewHolder viewHolder = (TextMessageViewHolder) holder;
      if (message.showDate) {
        viewHolder.dateText.setVisibility(View.VISIBLE);
        viewHolder.dateText.setText(DateFormatter.formatDayMonth(message.time));
      } else {
        viewHolder.dateText.setVisibility(View.GONE);
      }
      viewHolder.timeText.setText(DateFormatter.formatTime(message.time));
      // Content that begins with the conference marker is replaced by a localized notice instead
      // of being shown raw.
      if (message.content.startsWith("{{:VID_CONF:}}")) {
        // messageType 0 gets the "you have started" text; any other type names whoever started it,
        // falling back to the raw number when no name is found.
        if (message.messageType == 0) {
          viewHolder.messageText.setText(R.string.you_have_started_Conference);
        } else {
          String name = ConfigUtil.getNameFromNumber(viewHolder.messageText.getContext().getApplicationContext(), message.number);
          if (name == null) {
            name = message.number;
          }
          String text = String.format(AppContextHolder.context.getString(R.string.someone_has_started_Conference), name);
          viewHolder.messageText.setText(text);
        }
      } else {
        viewHolder.messageText.setText(message.content);
      }
    }

    // This second chain runs after the first one, not instead of it; here LocationHolder is tested
    // before MessageViewHolder.
    if (holder instanceof LocationHolder) {
      ((LocationHolder) holder).bind(message);
    } else if (holder instanceof MessageViewHolder) {
      ((MessageViewHolder) holder).bind(message);
    }
  }

  @Override
  public final int getItemCount() {
    // Without a header, a null or empty cursor still reports one row so that the empty placeholder
    // (type 101) can show.
    if (headerOffset == 0) {
      if (cursor == null || cursor.getCount() == 0) {
        return 1;
      } else {
        return cursor.getCount();
      }
    } else {
      // With a header, a null or closed cursor leaves only the header row, and an open empty
      // cursor also gives 0 + 1 = 1. Example: 10 rows plus the header gives 11.
      if (cursor == null || cursor.isClosed()) {
        return headerOffset;
      } else {
        return cursor.getCount() + headerOffset;
      }
    }
  }

  @Override
  public final int getItemViewType(int position) {
    int viewType;
    // With a header, position 0 is typed before any cursor access.
    if (headerOffset == 1 && position == 0) {
      viewType = 102;
    } else if (headerOffset == 0 && (cursor == null || cursor.getCount() == 0)) {
      viewType = 101;
    } else {

      ChatMessage message = null;
      if (adapterType == AdapterType.REGULAR) {
        position = position - headerOffset;
        message = MessageCache.getMessage(position, cursor);
      } else if (adapterType == AdapterType.FUTURE) {
        position = position - headerOffset;
        message = SmallMessageCache.getMessage(position, cursor);
      } else {//INFO
        // INFO mode types every row from the first cursor row, as onBindViewHolder does.
        if (cursor.moveToFirst()) {
          message = new ChatMessage(cursor);
        }
      }
      if (message != null) {
        // Confide messages take their own layout whatever their mime type. Only messageType 1
        // picks the received variant, so a confide message with messageType 4 gets 7.
        if (message.isConfide) {
          if (message.messageType == 1) {
            viewType = 57;
          } else {
            viewType = 7;
          }
        } else if (message.messageType != 1 && message.messageType != 4) {
          // bubbles with the *_sent layouts
          switch (message.mimeType) {
            case Text:
            case Dummy:
            case Link:
              viewType = 1;
              break;
            case Image:
            case Video:
              viewType = 55;
              break;
            case Location:
              viewType = 8;
              break;
            case StaticSticker:
            case GIF:
            case Sticker:
            case CallRejectSticker:
              viewType = 56;
              break;
            case Document:
            case LocationRequest:
              viewType = 3;
              break;
            // Missed-call rows use 103 whichever side the message is on.
            case Call:
              viewType = 103;
              break;
            case Audio:
              viewType = 4;
              break;
            case Contact:
              viewType = 2;
              break;
            // Deleted messages reuse the text bubble layout.
            case Deleted:
              viewType = 1;
              break;
            // System and video-call messages share view type 100 on both sides.
            case System:
            case VideoCall:
              viewType = 100;
              break;

            default:
              viewType = 101;
              break;
          }
        } else {
          // bubbles with the *_received layouts
          switch (message.mimeType) {
            case Text:
            case Dummy:
            case Link:
              viewType = 51;
              break;
            case Image:
            case Video:
              viewType = 5;
              break;
            case Location:
              viewType = 58;
              break;
            case StaticSticker:
            case GIF:
            case Sticker:
            case CallRejectSticker:
              viewType = 6;
              break;
            case Document:
            case LocationRequest:
              viewType = 53;
              break;
            case Call:
              viewType = 103;
              break;
            case Audio:
              viewType = 54;
              break;
            case Contact:
              viewType = 52;
              break;
            case Deleted:
              viewType = 51;
              break;
            case System:
            case VideoCall:
              viewType = 100;
              break;

            default:
              viewType = 101;
              break;
          }
        }
      } else {
        // A null message, such as an INFO cursor with no first row, gets the empty placeholder.
        viewType = 101;
      }
    }

    return viewType;
  }

  /**
   * Replaces the data source. All four caches are cleared before the new cursor is stored, so no
   * message built from the previous cursor is reused for the new one; notifyDataSetChanged then
   * rebinds every row.
   */
  public final void swapCursor(Cursor newCursor) {
    logger.log(newCursor);
    MessageCache.clearCache();
    SmallMessageCache.clearCache();
    ChatMessage.cache.clear();
    ItemCache.clear();
    cursor = newCursor;
    notifyDataSetChanged();
  }

  /**
   * Chooses how messages are read: REGULAR through MessageCache, FUTURE through SmallMessageCache,
   * INFO straight from the cursor's first row.
   */
  public enum AdapterType {
    REGULAR, FUTURE, INFO
  }
}
