/*
 * Runs as an Android service that holds the SIP signalling provider and reacts to its events. It
 * reads account values from SharedPreferences, sends local broadcasts, and routes incoming chat
 * and group events to chat heads, system notifications and the local database. Incoming message
 * alerts pass through showNotification or showNotificationSimple. While SIPProvider.isCallActive
 * is set and the contactRecords and pendingEntries lists exist, those methods queue the alerts;
 * otherwise they show a chat head and a notification at once. Network work such as the SIP INFO
 * rate request and the directory search runs off the calling thread, either on the executor or as
 * a Runnable. The static instance field is what DataHelper lookups and LocalBinder receive, so
 * those paths depend on it being set.
 */
package com.elvalio.itelmobiledialer.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.google.android.gms.maps.model.LatLng;
import com.elvalio.api.fileApi.FileApiError;
import com.elvalio.api.fileApi.listener.TransferListener;
import com.elvalio.itelmobiledialer.data.NameFormatter;
import com.elvalio.itelmobiledialer.data.RegistrationFlags;
import com.elvalio.itelmobiledialer.dialer.call.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.e2eencryption.E2EKeyRequester;
import com.elvalio.itelmobiledialer.ims.ChatHeadService;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.DialerEventBus;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.DialerServiceEvent;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ActiveChatHelper;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.service.commander.CommandListener;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.api.ImageDownloader;
import com.elvalio.itelmobiledialer.api.MessageSender2;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ChatHeadUtil;
import com.elvalio.itelmobiledialer.util.ConfigUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.TagLogger;

import java.io.File;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class DialerService extends Service implements ProfileManager.DownloadListener, ProfileManager.ResultListener, ProfileManager.PictureSelectListener, ProfileManager.ValueListener,
        CommandListener {
    /**
     * Volatile so that a value written on one thread is seen by every other thread that reads the
     * flag.
     */
    public static volatile boolean isRunning = false;
    public static boolean debugMode = false;
    public static boolean notificationsEnabled = true;
    public static boolean isEnabled = true;
    /**
     * Static reference passed to DataHelper.getInstance and returned by LocalBinder.getService;
     * while it is null those calls receive null.
     */
    public static DialerService instance = null;
    public static Object lock = new Object();
    /**
     * Runs the INFO request built in getRateDuration off the caller's thread; it must be assigned
     * before that method is called.
     */
    ExecutorService executor;

    public SharedPreferences prefs;
    boolean connected = false;
    /**
     * Caller ids whose profile picture download is in flight. downloadProfilePic adds one before
     * starting and its listener removes it on success or error, so a second call made meanwhile
     * returns early.
     */
    public ArrayList<String> pendingNumbers2 = new ArrayList<>();
    public ServiceHandler handler2 = null;
    /**
     * Chat heads held back while a call is active, each carrying the arguments
     * showChatHeadNotification would have received. When the list is null, an active call does not
     * stop the chat head from showing immediately.
     */
    ArrayList<PendingMessage> contactRecords;
    /**
     * System notifications held back while a call is active. When the list is null, the
     * notification is shown at once even during a call.
     */
    ArrayList<PendingEntry> pendingEntries;
    boolean busy = false;
    SIPProvider sipProvider;
    FileRetryManager callHandler;
    /**
     * Volatile because it may be written and read on different threads; getSdp reads it only to
     * decide shareLocation.
     */
    public volatile LatLng location = null;
    private NotificationHelper notificationHelper;
    TagLogger seenLogger = new TagLogger("seenSending");

    /**
     * Tells local receivers how a call was connected, with the call id attached. ACCEPT maps to
     * "accept", and every other value, including M200OK, maps to "200ok".
     */
    public final void broadcastCallConnected(CallConnectedFrom callFrom, String callId) {
        Intent i = new Intent("com.elvalio.dialer.broadcastfromdialer");
        if(callFrom == CallConnectedFrom.ACCEPT) {
            i.putExtra("callConnectedFrom", "accept");
        } else {
            i.putExtra("callConnectedFrom", "200ok");
        }
        i.putExtra("callid", callId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
    /**
     * Returns the stored username, or "" when it is unset. The phone and DID getters fall back to
     * this value, and downloadProfilePic uses it as its pending key.
     */
    public final String getCallerId() {
        return this.prefs.getString("username", "");
    }
    public final String getPassword() {
        return this.prefs.getString("password", "");
    }

    /**
     * Prefers the stored "phone" value and falls back to the username when that value is missing
     * or empty, so it returns "" only when both are empty. getDidNumber and getKeyDidNumber apply
     * the same fallback to their own keys.
     */
    public final String getPhone() {
        String phone = this.prefs.getString("phone", "");
        if (TextUtils.isEmpty(phone)) {
            phone = getCallerId();
        }
        return phone;
    }
    public final String getDidNumber() {
        String did = this.prefs.getString("DID_NUMBER", "");
        if (TextUtils.isEmpty(did)) {
            did = getCallerId();
        }
        return did;
    }
    public final String getKeyDidNumber() {
        String newDID = this.prefs.getString("KEY_DID_NUMBER", "");
        if(TextUtils.isEmpty(newDID)){
            newDID = getCallerId();
        }
        Log.d("DIDTEST", "getNewDID :" + newDID);
        return newDID;
    }

    public final String getOpCode() {
        return this.prefs.getString("op_code", "");
    }

    /**
     * The result is "sdp=" followed by the local SDP when AppRTC video is enabled in SIPProvider's
     * config, and just "sdp=" otherwise. shareLocation is true only when a location is known and
     * the share_location preference, default true, is on.
     */
    public final String getSdp() {
        boolean shareLocation;
        String sdp = "";
        if (this.location == null || !this.prefs.getBoolean("share_location", true))
            shareLocation = false;
        else
            shareLocation = true;
        if (shareLocation) {
            sdp = new StringBuilder().append("sdp=").append(SIPProvider.getConfig().isAppRTCVideoEnabled()?CallFrameGUIActivityAppRTC.getLocalSdp():"").toString();
        }
        else {
            sdp = new StringBuilder().append("sdp=").append(SIPProvider.getConfig().isAppRTCVideoEnabled()?CallFrameGUIActivityAppRTC.getLocalSdp():"").toString();
        }
        return sdp;
    }


    /**
     * Forwards the SDP carried in a call session's body to the AppRTC call screen, both as a local
     * broadcast under "apprtc.SDP" and directly through setRemoteSdp. Nothing is sent when the
     * session or its body is null or empty, or when AppRTC video is off.
     */
    public final void onSetInfo(CallSession callSession) {
        Log.i("setInfo","StartTime: "+System.currentTimeMillis());
        if (callSession != null && callSession.bodyBuffer != null && callSession.bodyBuffer.length > 0 && SIPProvider.getConfig().isAppRTCVideoEnabled()) {
            Log.e("AppRTCDebug", "Dialer Service "+callSession.bodyBuffer.toString());
            Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
            intent.putExtra("apprtc.SDP", callSession.bodyBuffer.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            CallFrameGUIActivityAppRTC.setRemoteSdp(callSession.bodyBuffer.toString());
        }
        Log.i("setInfo","EndTime: "+System.currentTimeMillis());
    }
    /**
     * Returns true only when the check result equals PackageManager.PERMISSION_GRANTED; any other
     * value counts as not granted.
     */
    public final boolean hasContactsPermission() {
        int hasPerm = androidx.core.content.b.a(this, Manifest.permission.READ_CONTACTS);
        return (hasPerm == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Runs once STUN processing has finished. It registers with the SIP server unless
     * RegistrationFlags disables registration, then sends operator info and a stun-processed
     * broadcast. connected is set only after these steps, and nothing at all happens while
     * sipProvider is null.
     */
    public final void onStunProcessed() {
        if (sipProvider != null) {
            if (!RegistrationFlags.isRegistrationDisabled()) {
                sipProvider.register();
            }
            broadcastOperatorInfo();
            broadcastDialerExtra("broadcast_message_stun_processed","");

            connected = true;
        }
    }


    /**
     * Carries notification parameters into a Runnable, so setParams must be called before run. run
     * passes them positionally to showNotification: from, displayName, callId, callType, codec,
     * isVideo and burnTime land in number, lastMessage, groupId, unreadCount, broadcastId,
     * isLoading and unreadInSession.
     */
    final class CallRequest implements Runnable {
        String from;
        String displayName;
        String callId;
        int callType;
        int codec;
        boolean isVideo;
        int burnTime;

        public final void setParams(String from, String from2, String callId, int read_calltype, int codec, boolean isVideo, int burnTime) {
            this.from = from;
            this.displayName = from2;
            this.callId = callId;
            this.callType = read_calltype;
            this.codec = codec;
            this.isVideo = isVideo;
            this.burnTime = burnTime;
        }

        @Override
        public final void run() {
            DialerService.this.showNotification(from, displayName, callId, callType, codec, isVideo, burnTime);
        }

    }
    /**
     * Tells broadcastCallConnected which of its two labels to send.
     */
    public enum CallConnectedFrom{
        ACCEPT,
        M200OK
    }
    /**
     * Shows an incoming-message alert on two channels, a chat head and a system notification. It
     * returns early when the conversation is already open, matched by number for one-to-one chats
     * (where groupId is "") and by groupId otherwise. It also returns early when broadcastId is
     * negative. groupId must not be null, since equals is called on it.
     */
    public final void showNotification(String number, String lastMessage, String groupId, int unreadCount, int broadcastId, boolean isLoading, int unreadInSession) {
        Log.d("NotifyDebug ", "show notification called from dialer service first method");
        if(ActiveChatHelper.isChatActive(groupId.equals("")?number:"", groupId, unreadCount )){
            Log.d("NotifyDebug ", "returning as chat is active");
            return;
        }
        if(broadcastId < 0) return;
        // The splash_intent broadcast is sent before any preference check, so the tab notification
        // signal goes out even when chat heads are turned off.
        Intent intent = new Intent("splash_intent");
        intent.putExtra("show_tab_notification","");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // The visualization_of_incoming_messages preference, default true, gates only the chat
        // head; the system notification below is handled either way.
        if(prefs.getBoolean("visualization_of_incoming_messages", true)) {
            if(broadcastId >= 0) {
                if (SIPProvider.isCallActive && contactRecords !=null) {

                    PendingMessage pm = new PendingMessage(number, lastMessage, groupId, unreadCount, unreadInSession);
                    contactRecords.add(pm);
                }
                else {
                    showChatHeadNotification(number, lastMessage, groupId, unreadCount, unreadInSession);
                }
            }
        }
        // Makes the same choice for the system notification: during an active call it is queued in
        // pendingEntries, and otherwise it is shown now.
        if(SIPProvider.isCallActive && pendingEntries !=null) {
            PendingEntry pm = new PendingEntry(number, lastMessage, groupId, unreadCount, unreadInSession);
            pendingEntries.add(pm);
        }
        else{
            // Fetches the helper on each call and keeps it in the field; unreadCount, isLoading
            // and unreadInSession are passed through unchanged.
            notificationHelper = NotificationHelper.getInstance(this);
            notificationHelper.showMessageNotification(number, lastMessage, groupId, unreadCount, isLoading, unreadInSession);
        }
    }
    /**
     * A variant of showNotification without the broadcastId and loading arguments. It checks for
     * an active chat using number and groupId together, uses -1 for the last argument throughout,
     * and always passes false for isLoading.
     */
    public final void showNotificationSimple(String number, String lastMessage, String groupId, int unreadCount){
        Log.d("NotifyDebug ", "show notification called from dialer service second method");
        if (ActiveChatHelper.isChatActive(number, groupId, unreadCount)
                && (!groupId.equals("") || !groupId.equals(null))) {
            return;
        }

        Intent intent = new Intent("splash_intent");
        intent.putExtra("show_tab_notification","");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (prefs.getBoolean("visualization_of_incoming_messages", true)) {
            if (SIPProvider.isCallActive && contactRecords != null) {

                PendingMessage pm = new PendingMessage(number, lastMessage, groupId, unreadCount, -1);
                contactRecords.add(pm);
            } else {
                showChatHeadNotification(number, lastMessage, groupId, unreadCount, -1);
            }
        }
        if (SIPProvider.isCallActive && pendingEntries != null) {
            PendingEntry pm = new PendingEntry(number, lastMessage, groupId, unreadCount, -1);
            pendingEntries.add(pm);
        } else {

            notificationHelper = NotificationHelper.getInstance(this);
            notificationHelper.showMessageNotification(number, lastMessage, groupId, unreadCount, false, -1);
        }
    }

    /**
     * Starts ChatHeadService for one message after several filters. The conversation must not be
     * open, and the text must not start with the "{{:VID_CONF:}}" marker. Chat heads must be
     * enabled in preferences, and DataHelper must not report the chat as muted. ChatHeadUtil must
     * also allow a head for the group id, or for the number in one-to-one chats.
     */
    private void showChatHeadNotification(String number, String lastMessage, String groupId, int unreadCount, int broadcastId) {
        String user = groupId.equals("")?number:"";
        if (ActiveChatHelper.isChatActive(user, groupId, unreadCount)) return;
        if(lastMessage.startsWith("{{:VID_CONF:}}")) return;
        if(prefs.getBoolean("visualization_of_incoming_messages", true)
                && !DataHelper.getInstance(instance).isMuted(number, unreadCount, groupId, (groupId==null||groupId.isEmpty())?false:true)){

            if(!ChatHeadUtil.canShowChatHead(groupId.equals("")?number:groupId, unreadCount)){
                return;
            }


            // The unreadCount argument is sent under the "e2e" extra, and the fifth argument under
            // "broadcastId".
            Intent service = new Intent(DialerService.this.getApplication(), ChatHeadService.class);
            service.putExtra("number", number);
            service.putExtra("group_id", groupId);
            service.putExtra("e2e",unreadCount);
            service.putExtra("broadcastId",broadcastId);
            // Exceptions from startService are caught and printed, so a refused service start
            // drops only the chat head and not the system notification the caller handles next.
            try {

                startService(service);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends the dialed number to the switch in a SIP INFO request, built and sent on the executor.
     * It does nothing unless SIPProvider.registered is set.
     */
    public final void getRateDuration(final String number) {
        if (!SIPProvider.registered) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public final void run() {
                // Sends the dialed number to the switch in a SIP INFO request.
                SIPProvider provider = DialerService.this.sipProvider;
                String dialedNumber = number;
                // Buffers are sized from the number length plus fixed headroom; for an 11-digit
                // number the body starts at 111 bytes and the request at 1411.
                ByteArray body = new ByteArray(dialedNumber.length() + 100);
                ByteArray request = new ByteArray(dialedNumber.length() + 1400);
                request.append("INFO sip:");
                request.append(provider.username);
                request.append("@");
                request.append(SIPProvider.getConfig().SWITCH_IP);
                request.append(":");
                request.append(SIPProvider.getConfig().SWITCH_PORT);
                request.append(" SIP/2.0\r\n");
                request.append("Via: SIP/2.0/UDP ");
                request.append(SIPProvider.localIp);
                request.append(":");
                request.append(provider.localPort);
                // The branch value begins with the SIP magic cookie prefix z9hG4bK and continues
                // with random text, so each request gets a distinct branch.
                request.append(";rport;branch=z9hG4bKPj");
                SIPProvider.appendRandomString(request);
                request.append("\r\n");
                request.append("Max-Forwards: 70\r\n");
                request.append("From: ");
                request.append("<sip:");
                request.append(provider.username);
                request.append("@");
                SIPProvider.appendDomain(request);
                request.append(">;tag=");
                request.append("111");
                SIPProvider.appendRandomString(request);
                request.append("\r\nTo: <sip:");
                request.append(provider.username);
                request.append("@");
                SIPProvider.appendDomain(request);
                request.append(">\r\nCall-ID: ");
                request.append(provider.callIdPrefix);
                SIPProvider.appendRandomString(request);
                request.append("@");
                request.append(SIPProvider.localIp);
                request.append("\r\nCSeq: ");
                // cseq is post-incremented on the shared provider, so this request uses the
                // current value and the next request that reads it gets one higher.
                request.append(provider.cseq++);
                request.append(" INFO\r\n");
                request.append("X-iTelIMEI: ").append(provider.imei).append("\r\n");
                request.append("Content-Type: text/plain\r\n");
                request.append("Content-Length:");
                // The body is filled before its length is written, because Content-Length has to
                // equal body.length. The blank line that follows separates the headers from the
                // payload.
                body.append("iTelSwitchPlus:DialedNumber: ");
                body.append(dialedNumber);
                request.append(body.length);
                request.append("\r\n\r\n");
                request.append(body);
                request.append("\r\n");
                // Sends the finished request over the provider's SIP socket to switchAddress, on
                // the executor thread.
                provider.sendMessage(provider.sipSocket, request, provider.switchAddress);
            }
        });
    }

    /**
     * Relays a duration string to the dialpad under the rate_duration key.
     */
    public final void sendRateDuration(String durationStr){
        broadcastDialpadExtra("rate_duration", durationStr);
    }
    public final String getGcmRegistrationId() {
        SharedPreferences preference = prefs;
        return preference.getString("gcm_registration_id", "");
    }

    public final String getStoredUsername() {
        SharedPreferences preference = prefs;
        return preference.getString("username", "");
    }

    /**
     * Writes only while the stored access value is empty, so the first non-empty value stays in
     * place. commit writes synchronously before returning.
     */
    public final void storeAccess(String data) {
        SharedPreferences preference = prefs;
        if (preference.getString("access", "").length() == 0) {
            preference.edit().putString("access", data).commit();
        }
    }

    /**
     * Downloads the user's own profile picture when the given hash differs from the stored
     * mypichash. A caller id in pendingNumbers2 blocks a second overlapping download. On success
     * the new hash is saved and ProfileManager notifies that the image changed. On error only the
     * pending mark is cleared, so a later call with the same hash tries again.
     */
    public final void downloadProfilePic(final String pictureHash) {
        SharedPreferences preferences = prefs;
        String myPictureHash = preferences.getString("mypichash", "");
        if (pictureHash.equals(myPictureHash))
            return;
        if(pendingNumbers2.contains(getCallerId()))
            return;
        Log.i("DialerService","in downloaing pro pic");
        pendingNumbers2.add(getCallerId());
        ImageDownloader.downloadImage(this, null, new TransferListener() {

            @Override
            public void onComplete() {
                Log.i("DialerService","Profile picture downloaded for "+getCallerId());
                pendingNumbers2.remove(getCallerId());
                try{
                    // The hash is saved only after the download completes, so the early-return
                    // check cannot skip a picture that never arrived.
                    prefs.edit().putString("mypichash", pictureHash).apply();
                    ProfileManager profileManager = new ProfileManager(DialerService.this);
                    profileManager.notifyImageUpdated(getCallerId());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(FileApiError error) {
                Log.i("DialerService","Profile picture download failed for "+getCallerId());
                pendingNumbers2.remove(getCallerId());
            }
            @Override
            public void onProgress(int progress) {
            }
        });
    }

    /**
     * Handles a group-created event. It broadcasts group_created with the encryption flag, stores
     * the group, subscribes to it through sipProvider, and requests a group key when e2e is 1. The
     * creating user gets a creation message listing member names. Any other member gets a joined
     * message, a notification naming the admin, and the group picture.
     */
    public final void onGroupCreated(String groupAdmin, String conferenceId, String groupId, String groupName, String mobileNumberList, int groupType, String description, String pictureHash, int e2e, long stopSecret) {
        Log.d("creategroup", "onGroupCreated, groupid:" + groupId + ", name:" + groupName+ ", e2e:"+e2e);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("com.elvalio.itelmobiledialer.message.group_created", groupId);
        intent.putExtra("IS_ENCRYPTED", e2e);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // groupName may carry a picture hash after the "_:::*:::_" separator. For
        // "Team_:::*:::_abc" items is ["Team", "abc"]; without the separator items holds only the
        // name.
        String items[] = groupName.split("_:::\\*:::_");
        DataHelper.getInstance(instance).createGroup(groupId, items[0], mobileNumberList, groupType, description, e2e);
        sipProvider.subscribeGroup(groupId, e2e);
        if(e2e == 1) {
            E2EKeyRequester.requestGroupKey(this, groupId);
        }

        String myPhone = getCallerId();
        // The admin branch is taken when the admin id equals the stored username.
        if (groupAdmin.equals(myPhone)) {

            StringBuilder groupBRName = new StringBuilder();

            Log.e("group-log", "onGroupCreated: "+mobileNumberList);
            String[] arr = mobileNumberList.split(";");
            ArrayList<String> mobileString = new ArrayList<>();

            for (String number: arr) {
                // Any entry containing a letter or a space goes through NetworkUtil.resolveNumber
                // before the names are joined; all-digit entries are kept as they are.
                if (number.matches(".*[a-z A-Z].*")) {
                    number = NetworkUtil.resolveNumber(number);
                }
                mobileString.add(number);
            }

            Log.e("group-log", "onGroupCreated: "+mobileNumberList);
            // The joined member names fill the creation_group format string, and the result is the
            // text stored by addGroupCreatedMessage.
            groupBRName.append(String.format(getString(R.string.creation_group), NetworkUtil.joinNames(mobileString.toArray(new String[mobileString.size()]))));

            DataHelper.getInstance(instance).addGroupCreatedMessage(conferenceId, groupId, groupBRName.toString(), e2e, stopSecret);
        }

        else {
            // Falls back to the raw admin id when no contact name is found.
            String currentName = ConfigUtil.getContactName(this, groupAdmin);
            if (currentName == null)
                currentName = groupAdmin;

            String message = String.format(getString(R.string.someone_has_added_you_to_this_group), NameFormatter.format(currentName));

            DataHelper.getInstance(instance).addJoinedGroupMessage(conferenceId, groupId, message, e2e, stopSecret);
            // Passes e2e as unreadCount and 0 as broadcastId, so the negative-broadcastId check in
            // showNotification lets this alert through.
            showNotification(currentName, String.format(getString(R.string.someone_has_added_you_to_the_group), NameFormatter.format(currentName), groupName), groupId, e2e, 0, false, -1);
            // An explicit pictureHash takes precedence; the hash embedded in groupName is used
            // only when pictureHash is null or empty.
            if(pictureHash != null && pictureHash.length()>0) {
                setGroupPicture(groupId, pictureHash);
            } else if(items.length>1) {
                setGroupPicture(groupId, items[1]);
            }
        }
    }

    /**
     * Starts a group picture download only for a non-empty hash that differs from the stored one.
     * The path and hash are stored before the download begins, so a repeat call with the same hash
     * returns without downloading again. This service is passed as both listeners for the
     * transfer.
     */
    public final void setGroupPicture(String groupId, String hash)
    {
        if(hash != null && hash.length()>0 && !hash.equals(DataHelper.getInstance(instance).getGroupPictureHash(groupId))) {
            File file = ProfileManager.getGroupPictureFile(this, groupId);
            DataHelper.getInstance(instance).setGroupPicturePath(groupId, file.getPath());
            DataHelper.getInstance(instance).setGroupPictureHash(groupId,hash);

            MessageSender2.downloadFile(hash, file, "group_profile_pic_caller_id", true,
                    this, this, false, 1);
        }
    }

    /**
     * Tells the event bus and local receivers, under update_group_members, that the member list of
     * groupId changed.
     */
    public final void updateGroupMembers(String groupId) {
        DialerEventBus.notifyDialerEvent(DialerServiceEvent.GroupLeftOrJoined, groupId);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("update_group_members", groupId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Posts only the event bus notification, without the local broadcast that updateGroupMembers
     * also sends; notifyGroupLeftOrJoinedAgain does the same.
     */
    public static void notifyGroupLeftOrJoined(String groupId)
    {
        DialerEventBus.notifyDialerEvent(DialerServiceEvent.GroupLeftOrJoined, groupId);
    }

    public static void notifyGroupLeftOrJoinedAgain(String groupId)
    {
        DialerEventBus.notifyDialerEvent(DialerServiceEvent.GroupLeftOrJoined, groupId);
    }

    /**
     * Posts a no-op Runnable to handler2. handler2 starts as null, so it must be assigned before
     * this method is called.
     */
    public final void postEmptyTask() {
        handler2.post(new Runnable() {
            @Override
            public final void run() {
            }
        });
    }

    /**
     * Broadcasts the flag as its decimal string; for example, 1 becomes "1".
     */
    public final void broadcastVideoAccept(int videoEnabled) {
        broadcastDialerExtra("video_accept", String.valueOf(videoEnabled));
    }

    /**
     * A queued system notification. showNotification fills sender, message, body, code and flags
     * with number, lastMessage, groupId, unreadCount and unreadInSession, in that order.
     */
    final class PendingEntry {

        String sender;
        String message;
        String body;
        int code;
        int flags;

        public PendingEntry(String sender, String message, String body, int code, int flags) {
            this.sender = sender;
            this.message = message;
            this.body = body;
            this.code = code;
            this.flags = flags;
        }
    }

    /**
     * A queued chat head, filled positionally like PendingEntry: number, lastMessage, groupId,
     * unreadCount and unreadInSession go into sender, number, callId, kind and flags.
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

    /**
     * Returns the static instance rather than an enclosing object, so it yields null while
     * instance is unset.
     */
    public final class LocalBinder extends Binder {
        static DialerService getService() {
            return instance;
        }
    }
    /**
     * Maps a numeric status or event code to its localized string. Every code from 1 to 33 has a
     * string, and any other value, such as 0 or 34, yields "".
     */
    public final String getStatusText(int value) {
        switch(value) {
            case 1: return getString(R.string.registering);
            case 2: return getString(R.string.unregistered);
            case 3: return getString(R.string.registered);
            case 4: return getString(R.string.connected);
            case 5: return getString(R.string.invalid_code);
            case 6: return getString(R.string.incoming_call);
            case 7: return getString(R.string.invalid_login);
            case 8: return getString(R.string.call_progressing);
            case 33: return getString(R.string.call_on_hold);
            case 9: return getString(R.string.group_has_been_created);
            case 10: return getString(R.string.someone_has_added_you_to_this_group);
            case 11: return getString(R.string.you_have_left_the_group);
            case 12: return getString(R.string.someone_has_added_someone_to_group);
            case 13: return getString(R.string.you_have_changed_group_name);
            case 14: return getString(R.string.someone_has_changed_group_name);
            case 15: return getString(R.string.you_have_added_someone_to_this_group);
            case 16: return getString(R.string.someone_has_removed_you_from_the_group);
            case 17: return getString(R.string.you_left_the_group);
            case 18: return getString(R.string.someone_left_group);
            case 19: return getString(R.string.you_have_removed_someone_from_group);
            case 20: return getString(R.string.someone_has_removed_someone_from_the_group);
            case 21: return getString(R.string.balance_colon);
            case 22: return getString(R.string.opcode);
            case 23: return getString(R.string.someone_has_added_someone_to_group_notification);
            case 24: return getString(R.string.someone_has_removed_you_from_the_group_notification);
            case 25: return getString(R.string.someone_left_group_notification);
            case 26: return getString(R.string.someone_has_removed_someone_from_the_group_notification);
            case 27: return getString(R.string.status_busy);
            case 28: return getString(R.string.status_away);
            case 29: return getString(R.string.online);
            case 30: return getString(R.string.ims_status_offline);
            case 31: return getString(R.string.you_have_changed_group_profile_picture);
            case 32: return getString(R.string.someone_has_changed_group_profile_picture);
            default: return "";
        }
    }

    /**
     * Sends a directory search for textToSearch through sipProvider.directorySearch. It records
     * the query on the client, clears the shared DirectorySearchActivity results, and prepares a
     * timeout task and a fresh SearchContactUtil. It then builds the request into a 1000-byte
     * buffer, using the length the builder returns, and sends it to the signalling server. Only
     * after sending does it start the timeout thread; any exception is printed and the search is
     * dropped.
     */
    public final class SearchContactRunnable implements Runnable {

        public SearchContactRunnable(String textToSearch){
            this.textToSearch = textToSearch;
        }

        String textToSearch;
        @Override
        public final void run() {
            DirectorySearchClient searchClient = DialerService.this.sipProvider.directorySearch;
            String query = textToSearch;
            try {
                searchClient.currentQuery = query;
                Log.v("sendLabelRequest", "sendSearchContactRequest ".concat(String.valueOf(query)));
                DirectorySearchActivity.searchResults.clear();
                searchClient.timeoutTask = searchClient.new SearchTimeoutTask(System.currentTimeMillis());
                searchClient.searchContactUtil = new SearchContactUtil();
                searchClient.requestedQuery = query;
                byte[] buffer = new byte[1000];
                int length = searchClient.buildSearchRequest(buffer, query);
                DatagramPacket packet = new DatagramPacket(buffer, length);
                packet.setSocketAddress(searchClient.signalling.serverAddress);
                searchClient.signalling.sendPacket(packet);
                searchClient.searchThread = new Thread(searchClient.timeoutTask);
                searchClient.searchThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
