/*
 * Fills a chat screen's header views (avatar, title, participant count) for either a one-to-one
 * contact or a group, chosen by the isGroup flag fixed at construction. For groups the Group
 * record is looked up once in the constructor and kept in a field, and refreshGroup re-reads it
 * when an update names this chat's id, so later calls to setTitle and setParticipantCount show
 * current data. showTemporaryMessage shows a text view for about 1.5 seconds, using one timer
 * shared across calls.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.data.CommonData;
import com.elvalio.itelmobiledialer.data.PhotoCache;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.Group;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.GroupLookup;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.TagLogger;

public final class ChatHeaderHelper {
    private static final TagLogger LOG = new TagLogger("ChatWindow");

    private Context context;
    String contactId;
    private boolean isGroup;
    private Group group;

    public ChatHeaderHelper(Context context, String contactId, boolean isGroup) {
        this.context = context;
        this.contactId = contactId;
        this.isGroup = isGroup;

        if (isGroup) {
            // Only group chats get a Group. For contacts it stays null, and each path that reads
            // it sits behind an isGroup check.
            group = GroupLookup.findGroup(contactId);
        }
    }

    public final void updateAvatar(ImageView avatarImageView) {
        if (isGroup) {
            loadGroupAvatar(avatarImageView);
        } else {
            loadContactAvatar(avatarImageView);
        }
    }

    /**
     * Static, so it needs no instance. The drawable comes from the app-wide resources rather than
     * the stored context.
     */
    public static void setOfferAvatar(final ImageView imageView) {
        imageView.setImageDrawable(AppContextHolder.resources.getDrawable(R.drawable.bubble_tone_offer));
    }

    private void loadGroupAvatar(ImageView avatarImageView) {
        // The group image is looked up by the group's id in the shared groupImages map, and the
        // default group drawable is passed alongside it.
        ImageUtil.loadImage(CommonData.groupImages.get(group.id), avatarImageView, R.drawable.ic_default_group_image);
    }

    private void loadContactAvatar(ImageView avatarImageView) {
        ImageUtil.loadImage(PhotoCache.resolvePhotoPath(contactId), avatarImageView, R.drawable.person_icon);
    }

    final void refreshGroup(String groupId) {
        // When isGroup is set, contactId holds the group id. So a header for group "g1" ignores
        // refreshGroup("g2") and keeps its cached Group.
        if (isGroup && groupId.equals(this.contactId)) {
            this.group = GroupLookup.findGroup(groupId);
        }
    }

    public final void setTitle(TextView titleView) {
        if (isGroup) {
            titleView.setText(group.name);
        } else {
            titleView.setText(ContactDataHelper.getContactName(contactId));
        }
        // Passing a null typeface keeps the default font family and only switches the style to
        // bold.
        titleView.setTypeface(null, Typeface.BOLD);
    }

    public final void setParticipantCount(TextView participantCountView) {
        if (isGroup) {
            // memberCountButMe leaves out the local user, so 1 is added. For example, 4 other
            // members gives 5, which picks the plural form and also fills the number.
            String format = AppContextHolder.resources.getQuantityString(R.plurals.numberOfParticipants, group.memberCountButMe + 1, group.memberCountButMe + 1);
            participantCountView.setText(format);
            participantCountView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the count takes no space in contact headers.
            participantCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Kept across calls so that a new message can cancel the pending hide of the previous one.
     */
    private CountDownTimer hideTimer;

    final void showTemporaryMessage(final TextView view, String messageToShow) {
        // Cancelling first stops an earlier timer from hiding the view partway through the new
        // message's 1.5 seconds.
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        view.setText(messageToShow);
        view.setVisibility(View.VISIBLE);
        // 1500 ms in total. The 500 ms tick interval has no visible effect because onTick does
        // nothing.
        hideTimer = new CountDownTimer(1500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Posting queues the hide on the view's own message queue.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                    }
                });
            }
        };
        hideTimer.start();
    }
}
