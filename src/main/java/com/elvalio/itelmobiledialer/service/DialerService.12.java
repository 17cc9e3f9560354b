/*
 * Runs as a bound Android service that reacts to group-membership messages, posts call
 * notifications and records message seen state, all through the shared DataHelper store and the
 * SIP provider. The membership handlers merge or subtract numbers against the stored ";"-joined
 * member list and write it back. They then add a system line to the chat and, when another user
 * made the change, a user notification. The two call-notification builders fill the shared
 * NotificationHelper first and then build from its fields, so the helper's title, text and icons
 * carry state from one step to the next. Inner runnables hold call and directory-search parameters
 * to run later, and the binder hands clients the static instance.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.data.PhotoCache;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.dialer.call.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.call.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.e2eencryption.E2EKeyRequester;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.DialerEventBus;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.DialerServiceEvent;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.service.commander.CommandListener;
import com.elvalio.itelmobiledialer.service.history.HistoryFetcher;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ConfigUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.websocket.WebSocketSignallingManager;
import com.elvalio.itelmobiledialer.xdatabase.CompositeDb;
import java.net.DatagramPacket;
import java.util.ArrayList;

public class DialerService extends Service
        implements ProfileManager.DownloadListener, ProfileManager.ResultListener, ProfileManager.PictureSelectListener, ProfileManager.ValueListener, CommandListener {

    /**
     * Static flags and the media session are process-wide, so every component reading
     * DialerService sees the same values.
     */
    public static boolean debugMode = false;
    public static boolean isEnabled = true;
    public static MediaSession mediaSession;
    HistoryFetcher commandHandler;

    /**
     * The group handlers push a group's end-to-end flag to this provider, and the contact search
     * reads its contactSearchTask, so it must be set before either runs.
     */
    SIPProvider sipProvider;
    /**
     * LocalBinder.getService returns this static handle and the group handlers pass it to
     * DataHelper.getInstance, so both depend on it being assigned; it is null until then.
     */
    public static DialerService instance = null;

    /**
     * Traces seen-status updates under the "seenSending" tag.
     */
    TagLogger seenLogger = new TagLogger("seenSending");
    /**
     * Each notification method reassigns this from NotificationHelper.getInstance(this) before
     * reading it, so none of them relies on a value left behind by another.
     */
    private NotificationHelper notificationHelper;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder; clients reach the service through its getService,
        // which reads the static instance rather than the binder's own outer object.
        return new LocalBinder();
    }


    /**
     * Merges the members named in a membership message into the stored group, creating the group
     * first if it is unknown. Example: stored "A;B" and message members "B;C;<own caller id>" give
     * membersList [A, B, C] and addedMembers [C], because B is already present and the user's own
     * number is skipped.
     */
    public final void onGroupMembersAdded(Message message) {
        // An empty member string ends the handler before any group is created or any message is
        // written.
        if(message.getGroupMembers().length() == 0) {
            return;
        }

        // For an unknown group, stores it with the message's name, members, type and E2E flag and
        // passes the flag to the SIP provider; an E2E value of 1 also starts fetching the group
        // nonce.
        if(!DataHelper.getInstance(instance).hasGroup(message.getGroupId())) {
            DataHelper dataHelper = DataHelper.getInstance(instance);
            message.getCallID();
            dataHelper.createGroup(message.getGroupId(), message.getGroupName(), message.getGroupMembers(), 0, message.getGroupType(), message.getE2E());
            sipProvider.setGroupE2E(message.getGroupId(), message.getE2E());

            if(message.getE2E() == 1) {
                E2EKeyRequester.fetchGroupNonce(DialerService.this, message.getGroupId());
            }
        }

        //get existing members
        ArrayList<String> membersList = new ArrayList<String>();
        ArrayList<String> addedMembers = new ArrayList<String>();

        // Existing numbers are read after the optional create step, so a group created just above
        // is read back here.
        String[] existingMembers = DataHelper.getInstance(instance).getGroupNumbers(message.getGroupId());
        if(existingMembers != null) {
            for(String member : existingMembers) {
                membersList.add(member);
            }
        }

        String[] newMembers = message.getGroupMembers().split(";");
        for(String newMember : newMembers) {
            // membersList grows inside the loop, so a number repeated in the message is added only
            // once, and the user's own caller id is never added from this message.
            if(!membersList.contains(newMember) && !newMember.equals(getCallerId())) {
                membersList.add(newMember);
                addedMembers.add(newMember);
            }
        }

        // Nothing is stored, broadcast or shown when every number in the message was already a
        // member or was the user's own caller id.
        if(addedMembers.size() > 0) {
            // Rewrites the full ";"-joined list, with old members first and new ones appended in
            // message order.
            String members = NetworkUtil.join(";", membersList.toArray(new String[membersList.size()]));
            Log.d("memebers", members);
            DataHelper.getInstance(instance).updateGroupNumber(message.getGroupId(), members);
            updateGroupMembers(message.getGroupId());

            // Falls back to the raw sender number when no display name is found.
            String displayName = ConfigUtil.getDisplayName(this, message.getFromUser());
            if(displayName == null) {
                displayName = message.getFromUser();
            }

            // Sends a local broadcast carrying the group id under KEY_GROUP_ID on every add that
            // changed the list, whoever made it.
            Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer.video.conference");
            intent.putExtra("KEY_GROUP_ID", message.getGroupId());
            LocalBroadcastManager.getInstance(this).a(intent);

            // Additions the user made produce only a chat system message; additions by others get
            // both a system notification and a user notification naming the sender, the added
            // numbers and the group name.
            if(message.getFromUser().equals(getCallerId())) {
                DataHelper.getInstance(instance).createSystemMessage(message.getCallID(), message.getGroupId(), String.format(getString(R.string.you_have_added_someone_to_this_group), NetworkUtil.join(addedMembers.toArray(new String[addedMembers.size()]))), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());

                // Forwards the added numbers only when WebSocket IM is available and the group is
                // in WebSocketSignallingManager.numberSet.
                if (SIPProvider.getInstance().isWSIMAvailable() && WebSocketSignallingManager.numberSet.contains(message.getGroupId())) {
                    sendGroupMembers(getCallerId(), message.getGroupId(), addedMembers);
                }
            } else {
                String memberstring = NetworkUtil.join(addedMembers.toArray(new String[addedMembers.size()]));
                DataHelper.getInstance(instance).createSystemNotification(message.getCallID(), message.getGroupId(), String.format(getString(R.string.someone_has_added_someone_to_group), ContactDataHelper.formatName(displayName), memberstring), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());
                showNotificationSimple(message.getFromUser(), String.format(getString(R.string.someone_has_added_someone_to_group_notification), ContactDataHelper.formatName(displayName), memberstring, DataHelper.getInstance(instance).getGroupName2(message.getGroupId())), message.getGroupId(), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()));

            }
        }
    }

    /**
     * Applies a removal message. It drops the listed numbers from the stored group or, when the
     * user's own number is among them and the group holds a single member, leaves the group.
     * Example: with stored "A;B;C", a message from B listing "B" takes the member-left path, while
     * one from A listing "B;C" takes the removed-by-someone path and stores "A".
     */
    public final void onGroupMembersRemoved(Message message) {
        ArrayList<String> removedMembers = new ArrayList<String>();

        String newMembers = message.getGroupMembers();
        // Splitting an empty string yields one empty entry, which matches no stored number unless
        // one is empty; the contains check drops repeated numbers.
        String[] newMembersArray = newMembers.split(";");
        for(String newMember : newMembersArray) {
            if(!removedMembers.contains(newMember)) {
                removedMembers.add(newMember);
            }
        }

        ArrayList<String> membersList = new ArrayList<String>();

        // This snapshot is taken before the create step below, so it reflects storage as it was
        // before this message arrived.
        String[] existingMembers = DataHelper.getInstance(instance).getGroupNumbers((message.getGroupId()));
        if(existingMembers != null) {
            for(String member : existingMembers) {
                membersList.add(member);
            }
        }

        // Same create path as the add handler, including the E2E flag and the nonce request.
        if(!DataHelper.getInstance(instance).hasGroup(message.getGroupId())) {
            DataHelper dataHelper = DataHelper.getInstance(instance);
            message.getCallID();
            dataHelper.createGroup(message.getGroupId(), message.getGroupName(), message.getGroupMembers(), 0, message.getGroupType(), message.getE2E());
            sipProvider.setGroupE2E(message.getGroupId(), message.getE2E());

            if(message.getE2E() == 1) {
                E2EKeyRequester.fetchGroupNonce(DialerService.this, message.getGroupId());
            }
        }

        // The leave path needs both conditions; if the user's own number is removed while the
        // stored count is anything other than 1, it goes through the else branch and is removed
        // like any other member.
        if(removedMembers.contains(getCallerId()) && DataHelper.getInstance(instance).getGroupMemberCount(message.getGroupId()) == 1) {

            //self removed
            String displayName = ConfigUtil.getDisplayName(this, message.getFromUser());
            if(displayName == null) {
                displayName = message.getFromUser();
            }

            String msg = String.format(getString(R.string.someone_has_removed_you_from_the_group), ContactDataHelper.formatName(displayName));

            // A sender equal to the user means the user left on their own, so the wording switches
            // to the self-leave text.
            if(message.getFromUser().equals(getCallerId())) {
                msg = getString(R.string.you_left_the_group);
            }

            // The group is left before the system message is written, so the encrypted flag for
            // that message is read after leaving.
            DataHelper.getInstance(instance).leaveGroup(message.getGroupId());
            DataHelper.getInstance(instance).createSystemMessage(message.getCallID(), message.getGroupId(), msg, DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());
            String groupid = message.getGroupId();
            DialerEventBus.notifyDialerEvent(DialerServiceEvent.GroupLeftOrJoined, groupid);

            // Also exits the conference and drops the group from numberSet, but only when
            // WebSocket IM is on and the group was in that set.
            if (SIPProvider.getInstance().isWSIMAvailable() && WebSocketSignallingManager.numberSet.contains(message.getGroupId())) {
                sendConferenceExit();
                WebSocketSignallingManager.numberSet.remove(message.getGroupId());
            }

        } else {

            // removeAll returns true only if at least one listed number was stored, so a removal
            // naming only non-members changes nothing and shows nothing.
            boolean removed = membersList.removeAll(removedMembers);
            Log.d("removed", "Length: " + removedMembers.size() + "Existing: " + membersList.size());
            if (removed) {
                //update member string
                String displayName = ConfigUtil.getDisplayName(this, message.getFromUser());
                if (displayName == null) {
                    displayName = message.getFromUser();
                }

                String members = NetworkUtil.join(";", membersList.toArray(new String[membersList.size()]));
                DataHelper.getInstance(instance).updateGroupNumber(message.getGroupId(), members);
                updateGroupMembers(message.getGroupId());

                // Exactly one removed number, equal to the sender, means that member left on their
                // own.
                if (removedMembers.size() == 1 && removedMembers.get(0).equals(message.getFromUser())) {
                    //member left notification
                    DataHelper.getInstance(instance).createSystemNotification(message.getCallID(), message.getGroupId(), String.format(getString(R.string.someone_left_group), ContactDataHelper.formatName(displayName)), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());
                    showNotificationSimple(message.getFromUser(), String.format(getString(R.string.someone_left_group_notification), displayName, DataHelper.getInstance(instance).getGroupName2(message.getGroupId())), message.getGroupId(), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()));

                } else {

                    // Removals the user made are recorded as a system message with no user
                    // notification; removals by others get both.
                    if (message.getFromUser().equals(getCallerId())) {
                        //member removed notification by you
                        String memberstring = NetworkUtil.join(removedMembers.toArray(new String[removedMembers.size()]));
                        DataHelper.getInstance(instance).createSystemMessage(message.getCallID(), message.getGroupId(), String.format(getString(R.string.you_have_removed_someone_from_group), memberstring), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());

                    } else {
                        //member removed notification by some one
                        String memberstring = NetworkUtil.join(removedMembers.toArray(new String[removedMembers.size()]));
                        DataHelper.getInstance(instance).createSystemNotification(message.getCallID(), message.getGroupId(), String.format(getString(R.string.someone_has_removed_someone_from_the_group), ContactDataHelper.formatName(displayName), memberstring), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());
                        showNotificationSimple(message.getFromUser(), String.format(getString(R.string.someone_has_removed_someone_from_the_group_notification), ContactDataHelper.formatName(displayName), memberstring, DataHelper.getInstance(instance).getGroupName2(message.getGroupId())), message.getGroupId(), DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()));

                    }
                }

            }
        }

    }


    /**
     * Builds the ongoing or outgoing call notification and moves the service to the foreground
     * with it; returns without showing anything when the user is not logged in.
     */
    private void showRunningCallNotification2(String phoneNumber, String callType, int callMode, Intent activityIntent) {
        notificationHelper = NotificationHelper.getInstance(this);
        Log.d("tarique", "CustomNotification showRunningCallNotification() begin");
        if (!AppPrefs.isLoggedIn()) {
            return;
        }

        // The title resolves to the contact's display name, else the formatted number; the photo
        // falls back to the helper's default bitmap and is rounded in either case.
        String title = ConfigUtil.getDisplayName(notificationHelper.context, phoneNumber);
        Bitmap image = PhotoCache.loadBitmap(phoneNumber);
        image = image == null ? notificationHelper.defaultBitmap : image;

        image = ImageUtil.roundBitmap(image);

        if (title == null) {
            title = NetworkUtil.formatNumber(phoneNumber);
        }

        // The builder below reads title, text and icons from the helper's fields rather than these
        // locals, so this call must come before any builder step.
        notificationHelper.updateContent(title, notificationHelper.context.getString(R.string.call_progressing), image);



        Intent saveActivity;
        Intent rejectIntent;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(notificationHelper.context, "CHANNEL_LP");
        builder.setSound((Uri) null);


        // Without a caller-supplied intent, the target is the AppRTC call screen when AppRTC video
        // is enabled, otherwise the standard call screen. A supplied intent is cloned twice so the
        // extras added to one copy reach neither the other copy nor the caller's intent.
        if (activityIntent == null) {
            if (SIPProvider.getInstance().isAppRTCVideoEnabled()) {
                saveActivity = new Intent(notificationHelper.context, CallFrameGUIActivityAppRTC.class);
                rejectIntent = new Intent(notificationHelper.context, CallFrameGUIActivityAppRTC.class);
                // Both copies are tagged "outgoing" on every path, whatever callType holds.
                saveActivity.putExtra("from_dialer", "outgoing");
                rejectIntent.putExtra("from_dialer", "outgoing");
            } else {
                saveActivity = new Intent(notificationHelper.context, CallFrameGUIActivity.class);
                rejectIntent = new Intent(notificationHelper.context, CallFrameGUIActivity.class);
                saveActivity.putExtra("from_dialer", "outgoing");
                rejectIntent.putExtra("from_dialer", "outgoing");
            }
        } else {
            saveActivity = (Intent) activityIntent.clone();
            rejectIntent = (Intent) activityIntent.clone();
            saveActivity.putExtra("from_dialer", "outgoing");
            rejectIntent.putExtra("from_dialer", "outgoing");
        }

        saveActivity.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        saveActivity.putExtra("app.intent.running_call", "accept");
        // Distinct request codes keep the content and cancel PendingIntents apart;
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing one, so it carries the
        // "accept" or "dismiss" value set just before.
        PendingIntent intent = PendingIntent.getActivity(notificationHelper.context, 1008, saveActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        rejectIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        rejectIntent.putExtra("app.intent.running_call", "dismiss");
        PendingIntent decline = PendingIntent.getActivity(notificationHelper.context, 1007, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A callType of "outgoing" gives the audio_calling or video_calling text followed by the
        // title, where callMode 0 means audio and any other value means video. Any other callType
        // shows call_progressing or ongoing_video_call instead.
        if (callType.equals("outgoing")) {

            if (callMode == 0) {
                notificationHelper.text = notificationHelper.context.getString(R.string.audio_calling) + " " + notificationHelper.title;
            } else {
                notificationHelper.text = notificationHelper.context.getString(R.string.video_calling) + " " + notificationHelper.title;
            }
        } else {

            if (callMode == 0) {
                notificationHelper.text = notificationHelper.context.getString(R.string.call_progressing);
            } else {
                notificationHelper.text = notificationHelper.context.getString(R.string.ongoing_video_call);
            }

            builder.n = true;
        }

        if (notificationHelper.largeIcon != null) builder.setLargeIcon(notificationHelper.largeIcon);


        // The only action is Cancel, wired to the "dismiss" PendingIntent.
        NotificationCompat.Builder notificationBuilder = builder.a(notificationHelper.smallIcon)
                .a(notificationHelper.title)
                .b(notificationHelper.text)
                .addAction(R.drawable.ic_call_reject, notificationHelper.context.getString(R.string.button_cancel), decline);

        notificationBuilder.a(2, true);
        notificationBuilder.f_3 = intent;
        // A one-element pattern holds only the zero start delay and no vibrate period, so the
        // notification does not vibrate.
        notificationBuilder.setVibrate(new long[]{0});
        notificationBuilder.D = -1;

        // Guarded by API level: Notification.PRIORITY_LOW exists from Jelly Bean and CATEGORY_CALL
        // from Lollipop.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            builder.l = Notification.PRIORITY_LOW;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.B = NotificationCompat.CATEGORY_CALL;
        }

        // The expanded style repeats the helper's title and text so the full text shows when the
        // notification is expanded.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.a(notificationHelper.title);
        bigStyle.b(notificationHelper.text);

        builder.setStyle(bigStyle);

        Notification notification = builder.b();
        // Adds the default lights on top of whatever defaults the build set.
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // startForeground both posts the notification and keeps the service in the foreground
        // while the call runs; a later call with the same id replaces it.
        startForeground(40007, notification);

        Log.d("tarique", "CustomNotification showRunningCallNotification() end");
    }


    /**
     * Builds and posts the incoming-call notification with Accept and Decline actions. intentData
     * must be non-null because all three PendingIntent intents are cloned from it, and nothing is
     * posted when the user is not logged in.
     */
    private void showIncomingCallNotification2(String callnumber, int callmode, Intent intentData) {
        notificationHelper = NotificationHelper.getInstance(this);
        Log.d("tarique", "CustomNotification showIncomingCallNotification() begin");
        if (!AppPrefs.isLoggedIn()) {
            return;
        }

        String title = ConfigUtil.getDisplayName(notificationHelper.context, callnumber);
        Bitmap image = PhotoCache.loadBitmap(callnumber);
        image = image == null ? notificationHelper.defaultBitmap : image;

        String text;

        image = ImageUtil.roundBitmap(image);

        // callmode 0 is voice, 1 is video, and any other value is a group call.
        if(callmode== 0){
            text = notificationHelper.context.getString(R.string.incoming_call);
        }else if(callmode == 1){
            text = notificationHelper.context.getString(R.string.incoming_video_call);
        }else {
            text = notificationHelper.context.getString(R.string.incoming_group_call);
        }

        // group calls show the group's name
        if (callmode == 2){
            // Only the value 2 replaces the title with the stored group name; other values above 1
            // keep the contact name while still showing the group-call text.
            title = DataHelper.getDefaultInstance().getGroupName2(callnumber);
        }

        // A missing contact or group name falls back to the formatted number.
        if (title == null) {
            title = NetworkUtil.formatNumber(callnumber);
        }

        notificationHelper.updateContent(title, text, image);

        NotificationManager notificationManager = notificationHelper.notificationManager;

        // Restricted devices use the dedicated incoming-call channel; others use CHANNEL_LP, the
        // channel the running-call notification also uses.
        String NOTIFICATION_CHANNEL_ID = NotificationHelper.isRestricted() ? "incoming_call_notification_channel" : "CHANNEL_LP";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(notificationHelper.context, NOTIFICATION_CHANNEL_ID);
        builder.setSound((Uri) null);

        PendingIntent decline, accept;

        // Three separate clones keep the content intent unmodified, while decline and accept each
        // carry their own "app.intent.incoming_call" value.
        Intent rejectintent = (Intent) intentData.clone();
        Intent declineIntent = (Intent) intentData.clone();
        Intent acceptIntent = (Intent) intentData.clone();

        // This uses the same request code as the running-call content intent; with
        // FLAG_UPDATE_CURRENT, a matching existing PendingIntent has its extras replaced.
        PendingIntent intent2 = PendingIntent.getActivity(notificationHelper.context, 1008, rejectintent, PendingIntent.FLAG_UPDATE_CURRENT);

        declineIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        declineIntent.putExtra("app.intent.incoming_call", "dismiss");
        decline = PendingIntent.getActivity(notificationHelper.context, 1005, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        acceptIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        acceptIntent.putExtra("app.intent.incoming_call", "accept");
        accept = PendingIntent.getActivity(notificationHelper.context, 1004, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (notificationHelper.largeIcon != null) builder.setLargeIcon(notificationHelper.largeIcon);

        NotificationCompat.Builder notificationBuilder = builder.a(notificationHelper.smallIcon)
                .a(notificationHelper.title)
                .b(notificationHelper.text);
        notificationBuilder.f_3 = intent2;

        // Accept is added before Decline, so it appears first.
        notificationBuilder.addAction(R.drawable.ic_call_accept, notificationHelper.context.getString(R.string.accept_button), accept);
        notificationBuilder.addAction(R.drawable.ic_call_reject, notificationHelper.context.getString(R.string.decline_button), decline);
        notificationBuilder.a(2, true);
        notificationBuilder.D = -1;

        Log.d("tarique", "buildIncomingCallNotification() : " + NOTIFICATION_CHANNEL_ID);
        builder.J = NOTIFICATION_CHANNEL_ID;

        // In the restricted case, priority is raised to Notification.PRIORITY_HIGH and intent2 is
        // also handed to g_3; otherwise priority is Notification.PRIORITY_LOW.
        if (NotificationHelper.isRestricted()) {
            Log.d("tarique", "isCallActivityRestricted(): true");
            builder.l = Notification.PRIORITY_HIGH;
            builder.g_3 = intent2;
            builder.a(128, true);
        } else {
            builder.l = Notification.PRIORITY_LOW;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.B = NotificationCompat.CATEGORY_CALL;
        }

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.a(notificationHelper.title);
        bigStyle.b(notificationHelper.text);

        builder.setStyle(bigStyle);


        Notification notification = builder.b();
        Log.d("tarique", "buildIncomingCallNotification() finish");
        // Posted with notify rather than startForeground, so showing it does not by itself put the
        // service in the foreground.
        notificationManager.notify(40006, notification);
        Log.d("tarique", "CustomNotification showIncomingCallNotification() end");
    }

    /**
     * Clears both the running-call and incoming-call notifications through the helper.
     */
    private void dismissCallNotifications() {
        notificationHelper = NotificationHelper.getInstance(this);
        if (notificationHelper != null) {
            notificationHelper.cancelRunning();
            notificationHelper.cancelIncoming();
        }
    }


    /**
     * Marks one message seen. Group messages are marked only if not already seen, while one-to-one
     * messages are marked on every call. An empty or null groupId counts as one-to-one, since
     * TextUtils.isEmpty covers both.
     */
    public final void updateMessageSeenStatus(String groupId, String callID) {
        seenLogger.log("Dialer service > updateMessageSeenStatus: groupID=" + groupId + ", callID=" + callID);
        final boolean isSeenAlready = CompositeDb.Messages.isSeen(callID);
        seenLogger.log("Dialer service > updateMessageSeenStatus: isSeenAlready=" + isSeenAlready);


        if (!TextUtils.isEmpty(groupId)) {
            if (!isSeenAlready) {
                DataHelper.getInstance(DialerService.this).markMessageSeen(callID);
                // After this copy is marked, the whole group message is flagged seen only once
                // isFullySeen reports it.
                if (DataHelper.getInstance(DialerService.this).isFullySeen(callID)) {
                    DataHelper.getInstance(DialerService.this).markGroupMessageSeen(callID);
                    seenLogger.log("Dialer service > updateGroupMessageSeenStatus: status=3210");
                }
            }
        } else {
            DataHelper.getInstance(this).markMessageSeen(callID);

            seenLogger.log("Dialer service > updateMessageSeenStatus: status=3210");
        }
    }


    /**
     * Starts a call with the parameters set beforehand.
     */
    final class CallRequest implements Runnable {
        String from;
        String displayName;
        String callId;
        int callType;
        int codec;
        int burnTime;
        boolean isVideo;

        /**
         * setParams must come before run; otherwise run passes null strings, zeros and false. It
         * can be called again before a later run, and the last values set win.
         */
        public final void setParams(String from, String displayName, String callId, int callType, int codec, boolean isVideo, int burnTime) {
            this.from = from;
            this.displayName = displayName;
            this.callId = callId;
            this.callType = callType;
            this.codec = codec;
            this.isVideo = isVideo;
            this.burnTime = burnTime;
        }

        @Override
        public final void run() {
            // Arguments follow startCallWithParams order, with isVideo before burnTime, the same
            // order setParams takes.
            DialerService.this.startCallWithParams(from, displayName, callId, callType, codec, isVideo, burnTime);
        }
    }

    /**
     * Binder that hands out the running service instance.
     */
    public final class LocalBinder extends Binder {
        /**
         * Returns the static instance, not the binder's outer service object, so it is null until
         * instance is assigned.
         */
        static DialerService getService() {
            return DialerService.instance;
        }
    }



    /**
     * Runs one directory search for a keyword on whatever thread executes it, using the SIP
     * provider's shared ContactSearchTask.
     */
    public final class SearchContactRunnable implements Runnable {

        String keyword;

        public SearchContactRunnable(String keyword) {
            this.keyword = keyword;
        }

        @Override
        public final void run() {
            // All search state lives on the shared task object, so a new search overwrites the
            // keyword, timeout and util of any search still running.
            ContactSearchTask contactSearchTask = DialerService.this.sipProvider.contactSearchTask;
            String key = keyword;
            try {
                contactSearchTask.lastSearchKeyword = key;
                Log.v("sendLabelRequest", "sendSearchContactRequest " + key);
                // The static results in DirectorySearchActivity are cleared before the request, so
                // only answers to this search collect there.
                DirectorySearchActivity.results.clear();
                // The Timeout is created as an inner instance of the task, holding the current
                // time as its start.
                contactSearchTask.timeout = contactSearchTask.new Timeout(System.currentTimeMillis());
                contactSearchTask.searchContactUtil = new SearchContactUtil();
                contactSearchTask.searchKeyword = key;
                contactSearchTask.timeoutThread = new Thread(contactSearchTask.timeout);
                // Started before the packet is built and sent, so a failed send still ends in the
                // search timeout.
                contactSearchTask.timeoutThread.start();
                // Fixed 1000-byte buffer; buildSearchPacket returns how many bytes it filled, and
                // only that many are sent to the server address.
                byte[] data = new byte[1000];
                int len = contactSearchTask.buildSearchPacket(data, key);
                DatagramPacket packet = new DatagramPacket(data, len);
                packet.setSocketAddress(contactSearchTask.networkManager.serverAddress);

                contactSearchTask.networkManager.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Holder for a message's sender, number, call id, kind and flags; the constructor sets all
     * five fields.
     */
    final class PendingMessage {
        String sender;
        String number;
        String callId;
        int kind;
        int flags;

        public PendingMessage(String sender, String number, String callId, int kind, int flags) {
            this.sender = sender;
            this.number = number;
            this.callId = callId;
            this.kind = kind;
            this.flags = flags;
        }
    }

}
