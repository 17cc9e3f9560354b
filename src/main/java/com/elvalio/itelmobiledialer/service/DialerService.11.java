/*
 * Acts as a background Android service that relays events between signalling and the rest of the
 * app. Call-forwarding, signup, typing and video-status events go out as app-local broadcasts. SIP
 * UPDATE typing signals are built here and seen receipts are queued, both through the shared
 * sipProvider and its message processor. Files are copied and handed to a compressor. Incoming
 * group name and picture changes are written to the local database, along with system messages and
 * notifications. Several methods skip their work when sipProvider is null, and the executor must
 * exist before the typing and call-info methods run.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.media.session.MediaSession;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.api.MessageSender2;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialogues.AlertDialogActivity;
import com.elvalio.itelmobiledialer.e2eencryption.E2EKeyRequester;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.DialerEventBus;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.DialerServiceEvent;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.EventParams;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.newMessaging.MessageProcessor;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.service.commander.CommandListener;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ConfigUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.ThreadHelper;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.websocket.PresenceMapper;
import com.elvalio.itelmobiledialer.websocket.WebSocketSignallingManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import org.json.JSONObject;

public class DialerService extends Service implements ProfileManager.DownloadListener,ProfileManager.ResultListener,ProfileManager.PictureSelectListener,ProfileManager.ValueListener, CommandListener {
    /**
     * Static, so it is shared by every part of the process that holds this class rather than an
     * instance.
     */
    public static MediaSession mediaSession;
    public static boolean isEnabled = true;
    DialerHelper dialerHelper;
    SIPProvider sipProvider;
    public enum FileSendingType {
        FILE_SENDING_USING_RTP,
        FILE_SENDING_USING_HTTP
    }

    /**
     * Runs the typing-update and call-info tasks off the caller's thread; it is dereferenced
     * without a null check, so it must be set before those methods are called.
     */
    ExecutorService executor;

    /**
     * Static handle passed to DataHelper.getInstance in the group-change methods.
     */
    public static DialerService instance = null;

    /**
     * Runs one directory search. A previous search's results are cleared before the request goes
     * out. The timeout thread starts before the request is sent, so if sending throws, the
     * timeout still ends the search and the exception is printed.
     */
    public final class SearchContactRunnable implements Runnable {
        String query;
        public SearchContactRunnable(String s) { query = s; }
        @Override public final void run() {
            // Every field written below belongs to the provider's single contactSearchTask, so a
            // new search overwrites the state of any earlier one.
            ContactSearchTask task=sipProvider.contactSearchTask;
            String keyword=query;
            try {
                task.query = keyword;
                Log.v("sendLabelRequest", "sendSearchContactRequest " + keyword);
                DirectorySearchActivity.searchResults.clear();
                task.timeoutTask = task.new SearchTimeoutTask(System.currentTimeMillis());
                task.searchUtil = new SearchContactUtil();
                task.pendingQuery = keyword;
                task.timeoutThread = new Thread(task.timeoutTask);
                task.timeoutThread.start();
                // The request is encoded into a fixed 1000-byte buffer, and only the first len
                // bytes returned by buildSearchRequest go into the datagram.
                byte[] bytes = new byte[1000];
                int len = task.buildSearchRequest(bytes, keyword);
                DatagramPacket companyInfoRequest = new DatagramPacket(bytes, len);
                companyInfoRequest.setSocketAddress(task.transport.serverAddress);
                task.transport.send(companyInfoRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Each call-forwarding method only sends an app-local broadcast under its own action; the
     * disable action carries its value under a different extra key than the query and add actions.
     */
    public final void queryCallForwarding(String s) {
        Intent queryCallForwardingIntent = new Intent("CALL_FORWARDING_QUERY_ACTION");
        queryCallForwardingIntent.putExtra("call_forwarding_number", s);
        LocalBroadcastManager.getInstance(this).sendBroadcast(queryCallForwardingIntent);
    }
    public final void addOrChangeCallForwarding(String s) {
        Intent queryCallForwardingIntent = new Intent("CALL_FORWARDING_ADD_OR_CHANGE_ACTION");
        queryCallForwardingIntent.putExtra("call_forwarding_number", s);
        LocalBroadcastManager.getInstance(this).sendBroadcast(queryCallForwardingIntent);
    }
    public final void disableCallForwarding(String s) {
        Intent queryCallForwardingIntent = new Intent("CALL_FORWARDING_DISABLE_ACTION");
        queryCallForwardingIntent.putExtra("call_forwarding_disable_status", s);
        LocalBroadcastManager.getInstance(this).sendBroadcast(queryCallForwardingIntent);
    }

    /**
     * Fires the history-request and failed-SMS-resend broadcasts first, then republishes presence
     * over the websocket if it is available.
     */
    public final void requestHistoryAndResend() {
        Intent initiateRequestIntent = new Intent("INITIATE_IM_MAIN_HISTORY_REQUEST_ACTION");
        LocalBroadcastManager.getInstance(this).sendBroadcast(initiateRequestIntent);

        Intent resendIntent = new Intent("FAILED_SMS_RESEND_ACTION");
        LocalBroadcastManager.getInstance(this).sendBroadcast(resendIntent);

        // Presence is read from preferences each time, so the published status matches whatever
        // was last saved.
        int status = PresenceMapper.mapStatus(AppPrefs.getPresenceStatus());
        String text = AppPrefs.getPresenceNote();
        if (SIPProvider.getSignalling().isWSIMAvailable() ) {
            try {
                Map<String,Object> map=new HashMap<>();
                // Builds the presence payload, for example {type:1, uid:<caller id>, imei:<imei>,
                // ex:60, body:{sts:1, av:<mapped status>, nt:<note>}}.
                map.put("type", 1);
                map.put("uid", getCallerId());
                map.put("imei", WebSocketSignallingManager.getImei());
                int expireTime=60;
                map.put("ex", expireTime);

                Map<String,Object> map2=new HashMap<>();
                map2.put("sts", 1);
                map2.put("av", status);
                map2.put("nt", text);

                map.put("body", map2);
                JSONObject json = new JSONObject(map);

                // The send runs in the background, and a failure while building the JSON is only
                // printed, so the steps after this block still run.
                ThreadHelper.runInBackground(() -> DialerService.sendSignalCopy(json));

            } catch (Exception ex){
                ex.printStackTrace();
            }
        }


        getCallerId();
        fetchRunningGroupCalls();
    }

    /**
     * Clears loginStopped before a fresh thread runs loginRunnable, and does nothing when
     * sipProvider is null; every call starts another thread.
     */
    public final void login() {
        if (sipProvider != null) {
            sipProvider.loginStopped = false;
            new Thread(sipProvider.loginRunnable).start();
        }
    }


    public final void sendTypingUpdate(final String fromUser, final String toUser, final boolean e2e, final int e2eFlag) {
        executor.execute(new Runnable() {@Override public final void run() {
            if (sipProvider != null) {

                SIPProvider sipProvider=DialerService.this.sipProvider;
                String fromUser2=fromUser;
                String toUser2=toUser;
                // The Call-ID is the target user, the current millis and an id suffix joined, so
                // each UPDATE gets a new one.
                String callId = toUser2 + System.currentTimeMillis() + NetworkUtil.getIdSuffix();
                boolean e2e2=e2e;
                int e2eFlag2=e2eFlag;

                long now=System.currentTimeMillis();
                // typing updates are sent at most once every 900 ms
                if(now-sipProvider.lastTypingUpdateTime<900) {
                    return;
                }
                // The timestamp and CSeq change before the registration check, so a call made
                // while unregistered still uses up the 900 ms slot and a sequence number.
                sipProvider.lastTypingUpdateTime=now;
                sipProvider.updateCSeq++;

                ByteArray byteArray = new ByteArray(1500);

                byteArray.append("UPDATE sip:").append(toUser2).append("@");
                SIPProvider.appendServerHost(byteArray);
                byteArray.append(" SIP/2.0\r\n");

                // The Via branch is a fixed literal followed by the provider's unique id.
                byteArray.append("Via: SIP/2.0/UDP ").append(SIPProvider.localIp).append(':').append(sipProvider.localPort).append(";rport;branch=").append("z9hGad4bKWMS21584");
                SIPProvider.appendUniqueId(byteArray);
                byteArray.append("\r\n");

                byteArray.append("From: ").append("<sip:").append(fromUser2).append("@");
                SIPProvider.appendServerHost(byteArray);
                byteArray.append(">;tag=111");
                SIPProvider.appendUniqueId(byteArray);
                byteArray.append("\r\n");

                byteArray.append("To: <sip:").append(toUser2).append("@");
                SIPProvider.appendServerHost(byteArray);
                byteArray.append(">").append("\r\n");

                byteArray.append("Call-ID: ").append(callId).append("\r\n");
                byteArray.append("CSeq: ").append(sipProvider.updateCSeq).append(" UPDATE\r\n");

                byteArray.append("Timestamp: ").append(now).append("\r\n");

                // The Contact points at this device's local address and port, with a fixed
                // 60-second expiry.
                byteArray.append("Contact: ").append("<sip:").append(fromUser2).append("@").append(SIPProvider.localIp).append(':').append(sipProvider.localPort).append(">;expires=").append(60).append("\r\n");

                byteArray.append("Max-Forwards: 70\r\n");
                byteArray.append("X-iTelIMEI: ").append(sipProvider.imei).append("\r\n");

                byteArray.append("Event: IM\r\n");
                byteArray.append("X-Status: ").append("typing").append("\r\n");
                byteArray.append("X-iTelInfo: e2e=").append(e2eFlag2).append("\r\n");

                // Only when e2e is true does the target go into an X-GroupID header; e2eFlag is
                // sent either way in X-iTelInfo.
                if (e2e2 == true) {
                    byteArray.append("X-GroupID: ").append(toUser2).append("\r\n");
                }

                byteArray.append("Content-Length: 0\r\n\r\n");

                // The message is built in full but sent only while registered.
                if (SIPProvider.isRegistered) {
                    sipProvider.sendMessage(sipProvider.serverAddress, byteArray);
                }


            }
        }});
    }
    /**
     * Runs on the executor and calls sendCallInfo twice with the same arguments; nothing is sent
     * when sipProvider is null.
     */
    public final void resendCallInfo(final String destination, final String callId, final String callInfo, final int flag) {
        executor.execute(new Runnable() {@Override public final void run() {
            if (sipProvider != null) {
                sipProvider.sendCallInfo(destination, callId, callInfo, flag);
                sipProvider.sendCallInfo(destination, callId, callInfo, flag);
            }
        }});
    }
    /**
     * Sends an app-local broadcast carrying the number, call id and integer video status.
     */
    public final void broadcastVideoStatus(String number, String callID, int enable) {
        Log.e("DialerService", "changeVideoStatus: number: " + number + " videoEnabled: " + enable);
        Intent sendIntent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        sendIntent.putExtra("video_status_number", number);
        sendIntent.putExtra("callid", callID);
        sendIntent.putExtra("video_status", enable);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
    }
    /**
     * Static, and publishes through DialerEventBus instead of LocalBroadcastManager, so it can be
     * called without a service instance.
     */
    public static void broadcastCallRecordInfo(String number, String callID, String info) {
        Log.e("DialerService", "changeVideoStatus: number: " + number + " callInfo: " + info);
        HashMap<String, String> extras = new EventParams.Builder()
                .with("number", number)
                .with("callId", callID)
                .with("callInfo", info).values;
        DialerEventBus.notifyDialerEventData(DialerServiceEvent.CallRecordInfoUpdated, extras);
    }
    /**
     * Holds the arguments for one incoming-call notification; setParams must run before run(), and
     * reusing an instance overwrites the earlier values.
     */
    final class CallRequest implements Runnable{
        String from,displayName,callId;
        int callType,codec,burnTime;
        boolean isVideo;
        public final void setParams(String s,String s2,String s3,int i,int i2,boolean b,int i3) {
            from =s;
            displayName=s2;
            callId=s3;
            callType=i;
            codec=i2;
            isVideo=b;
            burnTime=i3;
        }
        @Override public final void run() {
            showNotification(from,displayName,callId,callType,codec,isVideo,burnTime);
        }
    }

    public final void sendSignupStatus(String s)
    {

        Intent siup = new Intent("com.elvalio.itelmobiledialer.signupintent");
        siup.putExtra("signup_status", s);
        LocalBroadcastManager.getInstance(this).sendBroadcast(siup);

    }


    /**
     * Builds an IM_SEEN_SEND message for call id s2 and queues it on the provider's message
     * processor; nothing happens when sipProvider is null.
     */
    public final void sendSeenReceipt(String s,String s2,boolean z) {
        if (sipProvider != null) {
            MessageProcessor processor = sipProvider.messageProcessor;
            com.elvalio.itelmobiledialer.newMessaging.Message.MessageType messageType= com.elvalio.itelmobiledialer.newMessaging.Message.MessageType.IM_SEEN_SEND;
            com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus messageStatus= com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus.IM_SEND_SEEN;

            // Pre-increments the processor's shared counter, so each receipt gets the next
            // sequence number.
            int sequence = ++processor.sequenceCounter;
            com.elvalio.itelmobiledialer.newMessaging.Message pendingMessage = new com.elvalio.itelmobiledialer.newMessaging.Message();

            pendingMessage.setCallID(s2);
            pendingMessage.setFromUser(processor.sipProvider.localUser.toString());


            // The from tag is the call id's hash code as text with its first character dropped;
            // for example, -12345 becomes "12345" and 12345 becomes "2345".
            pendingMessage.setFromTag((new StringBuilder()).append(pendingMessage.getCallID().hashCode()).toString().substring(1));


            if (messageStatus != null)
                pendingMessage.setMsgStatus(messageStatus);

            if (messageType != null) {
                pendingMessage.setMsgType(messageType);
            }

            pendingMessage.setSequenceNumber(sequence);
            pendingMessage.setTimeStamp(System.currentTimeMillis() + AppPrefs.getTimeAdjustment());
            pendingMessage.setToTag(processor.sipProvider.localTag.toString());
            pendingMessage.setUser(s);
            // For a group receipt the user value s is also stored as the group id.
            if(z) {
                pendingMessage.setGroupId(s);
            }

            ByteArray byteArray = new ByteArray();
            byteArray.append("z9hG4bK21584");
            SIPProvider.appendUniqueId(byteArray);
            pendingMessage.setBranch(byteArray.toString());
            // The message is queued before the processor is ensured running, so the processor
            // finds it when it starts.
            processor.addToQueue(pendingMessage);
            processor.ensureProcessorRunning();


        }
    }
    /**
     * The extra key "typing_mesage" is spelled as shown, and receivers must read the same key.
     */
    public final void broadcastTypingMessage(String typingMessage, String groupID, int flag) {
        Intent messageIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        messageIntent.putExtra("typing_mesage", typingMessage);
        messageIntent.putExtra("groupID", groupID);
        messageIntent.putExtra("e2e", flag);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }


    /**
     * Only SIP status 486 (Busy Here) opens the alert, and other codes are ignored;
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
     */
    public final void showBusyAlert(int statusCode) {
        if (statusCode == 486) {
            Intent intent = new Intent(this, AlertDialogActivity.class);
            String msg = getString(R.string.number_is_busy_now);
            intent.putExtra("message", msg);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public final void sendFile(final FileSendingType fileSendingType, String chatID, String descriptionMessage, String filePath, String fileToken, String typeofmedia,String s ,String text) {

        Log.e("HTTP"," send file for compression");
        {
            Log.e("sending confide ","file from sendFile part");
        }

        {
            Log.e("DS sendFile method ",filePath);
            fileDebugLogger.log("sendFile method called");

            // The extension is the text after the last dot; for example, "/sdcard/a.b.jpg" gives
            // "jpg", and the copy is named like "1700000000000.jpg" inside the copy directory.
            String fileExtension = filePath.split("\\.")[filePath.split("\\.").length - 1];
            String copyPath = System.currentTimeMillis() + "." + fileExtension;
            File copied = new File(ProfileManager.getCopyDirectory(), copyPath);
            try {
                copyFile(new File(filePath), copied);
            } catch (Exception e) {
                // If copying throws, the check below falls back to the original file.
                copied = new File(filePath);
            }
            Log.e("DialerService", "sendFile: path: " + copied.getAbsolutePath());

            // The file must exist, be readable and be non-empty before compression starts;
            // otherwise a toast is shown.
            if (copied.exists() && copied.canRead() && copied.length() > 0) {
                FileCompressorTask compressor = new FileCompressorTask(fileSendingType);
                // FileCompressorTask receives these seven values in this order: chat id,
                // description, path, token, media type, s, text.
                compressor.execute(new String[]{chatID, descriptionMessage, filePath, fileToken, typeofmedia,s,text});
            } else
                ToastUtil.showToast("Invalid file. Can not send.");
        }
    }
    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream; the nested finally blocks
     * close the output and then the input, even when a read or write throws.
     */
    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Note the constructor orders: PendingEntry takes msgType before status, while PendingMessage
     * takes status before msgType.
     */
    final class PendingEntry {
        String target, msg, fileCaption;
        int msgType, status;
        public PendingEntry(String target, String msg, String fileCaption, int msgType, int status) {
            this.target = target; this.msg = msg; this.fileCaption = fileCaption; this.msgType = msgType; this.status = status; } }
    final class PendingMessage {
        String target, fileCaption, text;
        int msgType, status;
        public PendingMessage(String target, String fileCaption, String text, int status, int msgType) {
            this.target = target;
            this.fileCaption = fileCaption;
            this.status = status;
            this.msgType = msgType;
            this.text = text;
        }
    }


    /**
     * Tagged loggers; fileDebugLogger records the sendFile path.
     */
    TagLogger confideChatLogger = new TagLogger("ConfideChat");
    TagLogger fileDebugLogger = new TagLogger("fileDebugLogger");

    public final void updateNumber(String caller_id)
    {
        // Forwards the caller id under the extra key "update_number".
        broadcastDialerExtra("update_number", caller_id);
    }



    /**
     * Finds the new picture name, replaces the stored picture only when that name differs from the
     * one saved for the group, then records the change.
     */
    public final void handleGroupPictureChange(com.elvalio.itelmobiledialer.newMessaging.Message message, boolean isEncrypted)
    {
        String picName=null;
        if(isEncrypted) {
            // the group name carries the picture name after this separator
            String groupName=message.getGroupName();
            // Example: "Friends_:::*:::_pic1.jpg" splits into ["Friends", "pic1.jpg"], giving
            // "pic1.jpg"; a name without the separator leaves picName null, and nothing changes.
            String[] split=groupName.split("_:::\\*:::_");
            if(split.length>1) picName=split[1];
        } else {
            picName=message.getGroupProfilePictureName();
        }


        if (picName != null && picName.length() > 0) {
            if(!picName.equals(DataHelper.getInstance(instance).getGroupImageName(message.getGroupId()))){

                // The old file is deleted before the new name and path are saved, and the download
                // then writes to the same per-group file.
                File oldPic = ProfileManager.getFilesJpgFile(this, message.getGroupId());

                if(oldPic!=null&&oldPic.exists()){
                    oldPic.delete();
                }

                DataHelper.getInstance(instance).updateGroupImageName(message.getGroupId(), picName);

                File outFile = ProfileManager.getFilesJpgFile(this, message.getGroupId());
                DataHelper.getInstance(instance).updateGroupImagePath(message.getGroupId(), outFile.getPath());

                // This service is passed as both the download listener and the result listener.
                MessageSender2.downloadFile(picName, outFile, "group_profile_pic_caller_id", true, this,this,false,1);

                String usrName=ConfigUtil.getContactName(this, message.getFromUser());
                if(usrName==null)usrName=message.getFromUser();

                // A change made by the local user only adds a system message; a change by someone
                // else also raises a notification, using the contact name or, failing that, the
                // raw user id.
                if(message.getFromUser().equals(getCallerId())){
                    String result = String.format(getString(R.string.you_have_changed_group_profile_picture), message.getGroupName());
                    // The id is the call id plus "1", so it stays distinct from the id
                    // handleGroupNameChange derives from the same call id.
                    DataHelper.getInstance(instance).createSystemMessage(message.getCallID()+"1", message.getGroupId(), result, DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());
                }
                else {
                    String result = String.format(getString(R.string.someone_has_changed_group_profile_picture), usrName);
                    DataHelper.getInstance(instance).createSystemNotification(message.getCallID()+"1", message.getGroupId(), result, DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()), message.getTimeStamp());
                    showNotificationSimple(message.getFromUser(),result,message.getGroupId(),DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()));
                }
            }
        }
    }



    /**
     * Unlike handleGroupPictureChange, this stores the URL as the image name and downloads
     * unconditionally, with no name comparison, old-file deletion or system message.
     */
    public final void downloadGroupProfilePic(String groupId, String url){
        DataHelper.getInstance(instance).updateGroupImageName(groupId, url);

        File outFile = ProfileManager.getFilesJpgFile(this, groupId);
        DataHelper.getInstance(instance).updateGroupImagePath(groupId, outFile.getPath());

        // Both listeners here only log progress and the final result.
        MessageSender2.downloadFile(url, outFile, "group_profile_pic_caller_id", true,
                (name, successful, flag, secondFlag) -> onGroupPictureDownloaded(name, successful, flag, secondFlag),
                new ProfileManager.ResultListener() {
            @Override
            public final void onResult(String caller_id, String response) {
                Log.d("Robin","Group profile picture ReDownload Progress: " + response);
            }
        },false, 1);
    }

    private static void onGroupPictureDownloaded(String name, Boolean successful, boolean flag, boolean secondFlag) {
        Log.d("Robin","Group profile picture ReDownload is Successful: " + successful);
    }

    /**
     * If the group is unknown, it is first created locally with the placeholder name "Group" and
     * registered with sipProvider, which must then be non-null; for e2e value 1 the group nonce is
     * also fetched.
     */
    public final void handleGroupNameChange(com.elvalio.itelmobiledialer.newMessaging.Message message) {
        if(!DataHelper.getInstance(instance).hasGroup(message.getGroupId())){
            DataHelper dataHelper = DataHelper.getInstance(instance);
            message.getCallID();
            dataHelper.createGroup(message.getGroupId(), "Group", "",0,message.getGroupType(),message.getE2E());
            sipProvider.registerGroup(message.getGroupId(),message.getE2E());
            if(message.getE2E()==1) {
                E2EKeyRequester.fetchGroupNonce(this,message.getGroupId());
            }
        }

        // Read after any creation above, so for a new group the old name is the stored
        // placeholder.
        final String oldGroupName = DataHelper.getInstance(instance).getGroupName2(message.getGroupId());

        String groupName=message.getGroupName();
        // Keeps the part before the separator; for example, "Friends_:::*:::_pic1.jpg" gives
        // "Friends", and a name without the separator is kept whole.
        groupName=groupName.split("_:::\\*:::_")[0];

        // Nothing is updated or announced when the name is unchanged, so repeated messages with
        // the same name are ignored.
        if(groupName.equals(oldGroupName)==false){
            DataHelper.getInstance(instance).updateGroupName(message.getGroupId(), groupName);
            String groupName2=message.getGroupId();
            // Listeners get the group id, not the new name, with the GroupInfoUpdate event.
            DialerEventBus.notifyDialerEvent(DialerServiceEvent.GroupInfoUpdate,groupName2);

            String usrName=ConfigUtil.getContactName(this, message.getFromUser());
            if(usrName == null)usrName=message.getFromUser();
            if(message.getFromUser().equals(getCallerId())){
                String result = String.format(getString(R.string.you_have_changed_group_name), groupName);
                DataHelper.getInstance(instance).createSystemMessage(message.getCallID(), message.getGroupId(), result, DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()),message.getTimeStamp());
            }
            else {
                String result = getString(R.string.someone_has_changed_group_name);
                result = String.format(result, ContactDataHelper.formatName(usrName), groupName);
                DataHelper.getInstance(instance).createSystemNotification(message.getCallID(), message.getGroupId(), result, DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()),message.getTimeStamp());
                // The notification text appends the old name, as in "<result> from 'Old Name'".
                showNotificationSimple(message.getFromUser(), String.format("%s from '%s'", result, oldGroupName),message.getGroupId(),DataHelper.getInstance(this).getGroupEncryptedFlag(message.getGroupId()));
            }
        }
    }

}
