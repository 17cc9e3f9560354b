/*
 * Turns the result of a chat file upload into an outgoing message, or into a retry when the upload
 * failed. onPictureSelected finds the stored message row by its caller id, using the one-to-one
 * table when tocaption is empty and the group table otherwise. It gathers quote, schedule,
 * timestamp-flag and burn-time data from that row and deletes it. It then picks one
 * sipProvider.sendFile overload based on the schedule, the quote, the optional MessageRecord and
 * the confide flags. Two nested runnables, meant to be posted to other threads, show an
 * incoming-call notification and send a contact-search datagram with its own timeout thread.
 */
package com.elvalio.itelmobiledialer.service;
import android.app.Service;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.api.MessageSender2;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.DialerEventBus;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.DialerServiceEvent;
import com.elvalio.itelmobiledialer.ims.b.MessageRecord;
import com.elvalio.itelmobiledialer.ims.retry.FileRetryHelper;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.service.commander.CommandListener;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageDatabase;
import java.net.DatagramPacket;
import java.util.HashMap;

public class DialerService extends Service implements ProfileManager.DownloadListener, ProfileManager.ResultListener, ProfileManager.PictureSelectListener, ProfileManager.ValueListener, CommandListener
{

    /**
     * Passed as the argument to every DataHelper.getInstance call in onPictureSelected; it starts
     * as null.
     */
    public static DialerService instance = null;

    public static boolean isEnabled = true;

    /**
     * Carries every outgoing send in this class and also owns the contactSearch handler that
     * SearchContactRunnable drives.
     */
    SIPProvider sipProvider;

    /**
     * Keyed by request id; when onPictureSelected gets a request id found here, its value is
     * copied into extraMap under the uploaded file URL.
     */
    private HashMap<String, String> commandParams = new HashMap<>();
    /**
     * Filled by onPictureSelected with entries keyed by file URL, holding the value stored in
     * commandParams for the same request id.
     */
    private HashMap<String, String> extraMap;

    /**
     * Records caption and quote details while a file message is being built, under the tag
     * "messageQuote".
     */
    TagLogger messageQuoteLogger = new TagLogger("messageQuote");



    /**
     * Holds sender, number, call id, kind and flags as set by its only constructor; the class
     * reads none of them back.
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
     * setParams must run before run, otherwise showNotification gets null strings and zero values;
     * run only forwards the stored fields to the outer service.
     */
    final class CallRequest implements Runnable
    {
        String from;
        String displayName;
        String callId;
        int callType;
        int codec;
        boolean isVideo;
        int burnTime;

        public final void setParams(String from1, String displayName1, String callId1, int callType1, int codec1, boolean isVideo1, int burnTime1) {
            from = from1;
            displayName = displayName1;
            callId = callId1;
            callType = callType1;
            codec = codec1;
            isVideo = isVideo1;
            burnTime = burnTime1;
        }

        @Override
        public final void run() {
            DialerService.this.showNotification(from, displayName, callId, callType, codec, isVideo, burnTime);
        }
    }

    public final class SearchContactRunnable implements Runnable
    {
        String query;

        public SearchContactRunnable(String query) {
            this.query = query;
        }

        @Override
        public final void run() {
            // The handler lives on sipProvider, so the search state written below is shared with
            // anything else that reads contactSearch.
            ContactSearchHandler handler = DialerService.this.sipProvider.contactSearch;
            String searchQuery = query;
            try {
                // The query is stored both as pendingQuery and, further down, as currentQuery, so
                // the handler can match replies to this search.
                handler.pendingQuery = searchQuery;
                Log.v("sendLabelRequest", "sendSearchContactRequest ".concat(String.valueOf(searchQuery)));
                // Empties the shared static result list before a new search, so results from an
                // earlier query are not mixed in.
                DirectorySearchActivity.searchResults.clear();
                // The timeout task gets the start time in milliseconds; it is started on its own
                // thread only after the packet has been sent.
                handler.timeoutTask = handler.new TimeoutTask(System.currentTimeMillis());
                handler.searchContactUtil = new SearchContactUtil();
                handler.currentQuery = searchQuery;
                // build the search request into a fixed buffer and send it to the server
                byte[] buffer = new byte[1000];
                // buildSearchRequest writes the request into the 1000-byte buffer and returns how
                // many bytes it used, so only those bytes go into the packet.
                int length = handler.buildSearchRequest(buffer, searchQuery);
                DatagramPacket packet = new DatagramPacket(buffer, length);
                // The datagram goes to the server address held by the handler's connection.
                packet.setSocketAddress(handler.connection.serverAddress);
                handler.connection.send(packet);
                // Starting the timeout thread after send means a failed send never starts it.
                handler.searchThread = new Thread(handler.timeoutTask);
                handler.searchThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when an upload finishes. A non-empty tocaption marks a group target, requestId is the
     * caller id of the stored message row, and status tells whether the upload succeeded. The
     * optional x supplies the payload, burn time and other fields; when it is present, those
     * values override the stored row.
     */
    @Override
    public final void onPictureSelected(String to, String tocaption, String fileurl, String transferid, String caption, String requestId, boolean status, int messageType, String secureMshghel, MessageRecord x) {
        try {

            Cursor cursor = null;
            // The choice of table follows the one used later for sending: an empty tocaption means
            // the one-to-one messages table, anything else means group messages.
            if (TextUtils.isEmpty(tocaption)) {
                cursor = MessageDatabase.MessageQuery.getMessagesByCaller(requestId);
            } else {
                cursor = GroupMessageDatabase.GroupMessageQuery.queryMessagesByCaller(requestId);
            }

            // With no stored row the method returns silently, except for a group-picture upload,
            // which goes on even without a row.
            if (cursor.getCount() == 0 && !(requestId.compareTo("group_profile_pic_caller_id") == 0)) {
                cursor.close();
                return;
            }
            messageQuoteLogger.log("OnUploadFinished e cursor");
            messageQuoteLogger.log(cursor);
            long quoteid = 0;
            String quoteMsg = "";
            String qsender = "";
            String qcid = "";
            boolean isCodeQ = false;
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    // qcid holds the caller id of the quoted message, and quoteid takes this row's
                    // date column, which is later sent as the quote id.
                    qcid = cursor.getString(cursor.getColumnIndex("qcid"));
                    quoteid = cursor.getLong(cursor.getColumnIndex("date"));
                    // A qcid of null, empty or the literal text "null" counts as no quote; for
                    // example, a stored "null" leaves isCodeQ false.
                    isCodeQ = qcid != null && !TextUtils.isEmpty(qcid) && !qcid.equals("null");
                    cursor.close();

                    // look up the quoted message when this one replies to another
                    if (isCodeQ) {
                        if (TextUtils.isEmpty(tocaption)) {
                             cursor = MessageDatabase.MessageQuery.getMessagesByCaller(qcid);
                        } else {
                             cursor = GroupMessageDatabase.GroupMessageQuery.queryMessagesByCaller(qcid);
                        }

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                // The quoted row supplies the quote text and its sender number; if
                                // that row is missing, both stay as empty strings.
                                quoteMsg = cursor.getString(cursor.getColumnIndex("messagecontent"));
                                qsender = cursor.getString(cursor.getColumnIndex("number"));
                                cursor.close();
                            } else {
                                cursor.close();
                            }
                        }
                    }
                }
            }
            // Both "isConfide" and "isCaptionConfide" set the confide flag. A null secureMshghel
            // throws here and ends the method through the outer catch.
            boolean isconfide = secureMshghel.equals("isConfide");
            if (secureMshghel.equals("isCaptionConfide")){
                isconfide = true;
            }
            boolean secretmsg = false;
            // A secret record forces confide on as well; secretmsg is only read in the last
            // one-to-one branch.
            if (x!=null&&x.isSecret){
                secretmsg = true;
                isconfide = true;
            }
            // The extra value is stored under the file URL, so later code can find it from the URL
            // instead of the request id.
            if (commandParams.containsKey(requestId)) {
                String extra = commandParams.get(requestId);
                extraMap.put(fileurl,extra);
            }
            Log.d("GroupFileTransfer", to+" "+ tocaption+" "+fileurl+" "+caption+" "+requestId+" "+status);
            // A non-empty tocaption takes the group path; a null tocaption throws and is caught by
            // the outer catch.
            if (tocaption.length() != 0) {

                boolean noMoreToSend = false;

                // A group-picture upload sets noMoreToSend, so the file-message code below is
                // skipped. On success it sends updated group info and raises a GroupInfoUpdate
                // event. On failure it only shows a toast; both cases broadcast "done".
                if (requestId.equals("group_profile_pic_caller_id")) {
                    noMoreToSend = true;
                    if (status) {
                        ToastUtil.show(AppContextHolder.context.getString(R.string.group_chat_icon_upload_successful));

                        String groupName = DataHelper.getInstance(this.instance).getGroupName2(tocaption);
                        // The group name and the URL are joined with a fixed separator; for
                        // example, name "Team" and URL "u" give "Team_:::*:::_u".
                        String groupPicUrl = groupName + "_:::*:::_" + fileurl;

                        String groupType = "" + DataHelper.getInstance(this.instance).getGroupType(tocaption);

                        this.sipProvider.sendGroupInfo(tocaption, groupPicUrl, groupType, messageType);

                        broadcastProgress(requestId, "done");
                        DialerEventBus.notifyDialerEvent(DialerServiceEvent.GroupInfoUpdate,tocaption);
                    } else {
                        ToastUtil.show(AppContextHolder.context.getString(R.string.group_chat_icon_upload_failed));
                        broadcastProgress(requestId, "done");
                    }
                }


                if (!noMoreToSend) {
                    if (status) {

                        // The file message body is "sendFILE:{{{url:::::caption}}}". For example,
                        // URL "a.jpg" and caption "hi" give "sendFILE:{{{a.jpg:::::hi}}}". A blank
                        // caption such as " " drops the caption and removes every ":::::" from the
                        // URL, giving "sendFILE:{{{a.jpg}}}".
                        String frep = "sendFILE:{{{" + fileurl + ":::::" + caption + "}}}";
                        if(caption.trim().length()==0)
                            frep = "sendFILE:{{{" + fileurl.replace(":::::", "") + "}}}";
                        messageQuoteLogger.log("caption debug");
                        messageQuoteLogger.log(frep);
                        messageQuoteLogger.log(caption);
                        long future=0;
                        // A futuresendtime above zero marks a scheduled send; with no row it stays
                        // 0, which means send now.
                        SQLiteDatabase db = DataHelper.getInstance(this.instance).dbHelper.getWritableDatabase();
                        String q_UpdateProfile = "Select * from group_messages WHERE callerid = ?";
                        Cursor cursor1 = db.rawQuery(q_UpdateProfile, new String[]{String.valueOf(requestId)});
                        if (cursor1 != null) {
                            if (cursor1.moveToFirst()) {
                                future = cursor1.getLong(cursor1.getColumnIndex("futuresendtime"));
                                cursor1.close();
                                Log.e("future","future"+future);
                            }
                        }
                        short send_timestamp_flag =0;
                        String q_UpdateProfile1 = "Select * from group_messages WHERE callerid = ?";
                        // Reads the row's send_original_timestamp_flag, which is passed to the
                        // scheduled-send overloads when x is absent.
                        Cursor cursor2 = db.rawQuery(q_UpdateProfile1, new String[]{String.valueOf(requestId)});
                        if (cursor2 != null) {
                            if (cursor2.moveToFirst()) {
                                send_timestamp_flag = cursor2.getShort(cursor2.getColumnIndex("send_original_timestamp_flag"));
                                cursor2.close();
                                Log.e("future","KEY_SEND_ORIGINAL_TIMESTAMP_FLAG "+send_timestamp_flag);
                            }
                        }

                        // The burn time comes from x when present, otherwise from the row's
                        // burn_time column.
                        long burni = 0;
                        if (x!=null)
                             burni = x.burnTime;
                        else{
                            String q_UpdateProfile2 = "Select * from group_messages WHERE callerid = ?";
                            Cursor cursor3 = db.rawQuery(q_UpdateProfile2, new String[]{String.valueOf(requestId)});
                            if (cursor3 != null) {
                                if (cursor3.moveToFirst()) {
                                     burni = cursor3.getLong(cursor3.getColumnIndex("burn_time"));
                                    cursor3.close();
                                    Log.e("burntime","burn"+burni);

                                }
                            }
                        }
                        // Zero or negative burn times become -1; for example, 0 becomes -1 while
                        // 30 stays 30.
                        if (burni<=0)burni=-1;

                        // The local row is deleted only after every stored value has been read, so
                        // this step must stay after the queries above.
                        DataHelper.getInstance(this.instance).deleteGroupMessage(tocaption,requestId);

                        // Branches are tried in this order: scheduled send, quote, record present,
                        // confide, and finally a plain group message.
                        if (future>0){
                            if (x!=null){
                                // With a record, its payload follows the "MTSIMI" marker, and its
                                // own future time and timestamp flag replace the values read from
                                // the row.
                                this.sipProvider.sendFile(tocaption, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI"+x.payload, x.futureSendTime, true, transferid, x.sendOriginalTimestampFlag, messageType);
                            }
                            else
                            if (caption.trim().length()!=0)
                                this.sipProvider.sendFile(tocaption, "sendFILE:{{{" + fileurl + ":::::" + caption + "}}}", future, true, transferid, send_timestamp_flag, messageType);
                            else
                                this.sipProvider.sendFile(tocaption, "sendFILE:{{{" + fileurl.replace(":::::","")+ "}}}", future, true, transferid, send_timestamp_flag, messageType);
                        }
                        else
                        if (isCodeQ){
                            if(x!=null) {
                                // With a record, the confide flag is sent as 1 or 0; the version
                                // without a record always sends 0.
                                this.sipProvider.sendFile(tocaption, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI" + x.payload, true, transferid, messageType, isconfide ? 1 : 0, quoteid, new ByteArray(quoteMsg), qsender, qcid, "");
                            }
                            else
                                this.sipProvider.sendFile(tocaption, frep, true, transferid, messageType, 0, quoteid, new ByteArray(quoteMsg), qsender, qcid, "");

                        }else if (x!=null){
                            // A non-zero messageSubtype uses the overload that carries body,
                            // metadata and caller id. Otherwise a non-empty confideFileUrl selects
                            // the confide overload, and the last case sends with quoteid and burn
                            // time.
                            if(x.messageSubtype!=0){

                                this.sipProvider.sendFile(tocaption, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}", x.body,x.messageSubtype, x.payload, true, x.metadata, isconfide ? 1 : 0, x.callerId);
                            }else
                            if (!TextUtils.isEmpty(x.confideFileUrl))
                                this.sipProvider.sendFile(tocaption, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI"+x.payload, true, transferid, burni, messageType, x.confideFileUrl,x.confideCallerId);
                            else
                                this.sipProvider.sendFile(tocaption, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI"+x.payload, true, transferid, quoteid, burni, messageType,isconfide?1:0);
                        }

                        else if (isconfide){
                            // For a confide send without a record, the caption travels as the
                            // text, the file URL is a separate argument, and transferid is passed
                            // twice.
                            this.sipProvider.sendFile(tocaption, caption, true, transferid, burni, messageType, fileurl, transferid);
                        }
                        else
                        {
                            SIPProvider provider = this.sipProvider;
                            // prepareMessageSender runs before messageSender is used so that the
                            // sender is ready. The timestamp is local time plus the server offset;
                            // for example, an offset of 1000 ms adds one second.
                            provider.prepareMessageSender();
                            provider.messageSender.sendGroupMessage(tocaption, frep, System.currentTimeMillis() + AppPrefs.getServerTimeOffset(), true, transferid, burni, messageType, 0, null, null, null, null, null, null);
                        }
                        Log.d("GroupFileTransfer", "sendFILE:{{{" + fileurl + ":::::" + caption + "}}} "+transferid);
                    } else {
                        // retry the upload, giving up after five attempts
                        new FileRetryHelper();
                        // A count of -1 schedules the first retry with count 0. Any count below
                        // five deletes the old entry and reschedules with count plus one; for
                        // example, 2 becomes 3.
                        int retrycount = DataHelper.getInstance(instance).getRetryCount(requestId);
                        // At five or more, the retry entry is removed, the message is marked with
                        // status 404, a toast is shown and the method returns without a resend.
                        if (retrycount >= 5) {
                            DataHelper.getInstance(this.instance).deleteRetryEntry(requestId);
                            DataHelper.getInstance(this.instance).updateGroupMessageDeliveryStatus(requestId, 404);
                            ToastUtil.show(AppContextHolder.context.getString(R.string.ft_sending_failed));
                            Log.d("GroupFileTransfer", "File sending failed");
                            return;
                        } else {
                            if (retrycount == -1) {
                                FileRetryHelper.scheduleFileRetry(requestId, this, tocaption, true, 0);
                            } else {
                                DataHelper.getInstance(this.instance).deleteRetryEntry(requestId);
                                FileRetryHelper.scheduleFileRetry(requestId, this, tocaption, true, ++retrycount);
                            }
                        }
                        // After a retry is scheduled, a record that needs a resend is also sent
                        // through MessageSender2. It is addressed either as a group target or as a
                        // one-to-one target, based on isGroup.
                        if (x!=null&&x.needsResend()){

                            MessageSender2.send(x.isGroup ? "" : x.target,x.isGroup ? x.target : "",x.callerId,"", x.body, messageType, "",x,this,this);
                        }
                    }
                }
            } else {
                if (status) {
                    // The one-to-one path builds the same body format as the group path, but reads
                    // from the messages table.
                    String frep = "sendFILE:{{{" + fileurl + ":::::" + caption + "}}}";
                    if(caption.trim().length()==0)
                        frep = "sendFILE:{{{" + fileurl.replace(":::::", "") + "}}}";
                    messageQuoteLogger.log("caption debug");
                    messageQuoteLogger.log(frep);
                    messageQuoteLogger.log(caption);
                    long future=0;
                    SQLiteDatabase db = DataHelper.getInstance(this.instance).dbHelper.getWritableDatabase();
                    String q_UpdateProfile = "Select * from messages WHERE callerid = ?";
                    Cursor cursor1 = db.rawQuery(q_UpdateProfile, new String[]{String.valueOf(requestId)});
                    if (cursor1 != null) {
                        if (cursor1.moveToFirst()) {
                            future = cursor1.getLong(cursor1.getColumnIndex("futuresendtime"));
                            cursor1.close();
                            Log.e("future","future"+future);
                        }
                    }
                    short send_timestamp_flag =0;
                    // These queries read the same row by caller id, first for the timestamp flag
                    // and then for burn time.
                    db = DataHelper.getInstance(this.instance).dbHelper.getWritableDatabase();
                    q_UpdateProfile = "Select * from messages WHERE callerid = ?";
                    Cursor cursor2 = db.rawQuery(q_UpdateProfile, new String[]{String.valueOf(requestId)});
                    if (cursor2 != null) {
                        if (cursor2.moveToFirst()) {
                            send_timestamp_flag = cursor2.getShort(cursor2.getColumnIndex("send_original_timestamp_flag"));
                            cursor2.close();
                            Log.e("future","KEY_SEND_ORIGINAL_TIMESTAMP_FLAG "+send_timestamp_flag);
                        }
                    }
                     db = DataHelper.getInstance(this.instance).dbHelper.getWritableDatabase();
                    q_UpdateProfile = "Select * from messages WHERE callerid = ?";
                    Cursor cursor3 = db.rawQuery(q_UpdateProfile, new String[]{String.valueOf(requestId)});
                    long burni =0;
                    if (cursor3 != null) {
                        if (cursor3.moveToFirst()) {
                             burni = cursor3.getLong(cursor3.getColumnIndex("burn_time"));
                            cursor3.close();
                            Log.e("burntime","burn"+burni);

                        }
                    }
                    // Unlike the group path, the row's burn time is always read first and then
                    // replaced by the record's value when a record exists.
                    if (x!=null){
                        burni = x.burnTime;
                    }
                    if (burni<=0){
                        burni =-1;
                    }
                    // The local row is deleted after all stored values are read and before the
                    // send.
                    DataHelper.getInstance(this.instance).deleteMessagesByCallerId(requestId);
                    // Order of tests: scheduled send first, then quote, then a split on whether
                    // the caption is empty, each side split again by confide.
                    if (future>0){
                        if  (x!=null){
                            this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI"+x.payload, x.futureSendTime, false, transferid, x.sendOriginalTimestampFlag, messageType);
                        }
                        else
                            if (caption.trim().length()!=0)
                                this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::" + caption + "}}}", future, false, transferid, send_timestamp_flag, messageType);
                            else
                                this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl.replace(":::::","")+ "}}}", future, false, transferid, send_timestamp_flag, messageType);
                    }else
                    if(isCodeQ){
                        messageQuoteLogger.log("");
                        if (x!=null){
                            // Quote text from the record is cut to its first 100 characters when
                            // its length is at least 110 and it is not a file message. For
                            // example, 150 characters give 100, while 109 are kept whole. The
                            // confide flag is always 0 here.
                            this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI"+x.payload, false, transferid, messageType, 0, quoteid, new ByteArray(x.quoteContent.length>=110&&!x.quoteContent.toString().startsWith("sendFILE:{{{") ? x.quoteContent.toString().substring(0, 100) : x.quoteContent.toString()), qsender, qcid, "");

                        }
                        else this.sipProvider.sendFile(to, frep, false, transferid, messageType, 0, quoteid, new ByteArray(quoteMsg),qsender, qcid, "");

                    }else {
                          // This test does not trim, so a caption of only spaces takes the
                          // captioned branch here even though frep dropped it. The else below
                          // binds to this outer if.
                          if (caption.length()!=0)
                              if (isconfide){
                                  if (x!=null){
                                      this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI"+x.payload, false, transferid, burni, messageType, x.confideFileUrl,x.confideCallerId);
                                  }
                                  else
                                      this.sipProvider.sendFile(to, caption, false,transferid ,burni, messageType, fileurl, transferid);
                              }else
                              {
                                  if (x!=null){
                                      // The non-confide captioned sends always pass 0 as the
                                      // confide flag.
                                      this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI"+x.payload, false, transferid, quoteid ,burni, messageType, 0);
                                  } else
                                        this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::" + caption + "}}}", false, transferid, quoteid, burni, messageType, 0);
                              }
                          else if (isconfide){
                              if (x!=null){
                                  this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI"+x.payload, false, transferid, burni, messageType, x.confideFileUrl,x.confideCallerId);
                              }else this.sipProvider.sendFile(to, caption, false, transferid, burni, messageType, fileurl, transferid);
                          }
                          else {
                              if (x!=null){
                                  if ( x.messageSubtype!=0){
                                      // Only this empty-caption, non-confide branch sends the
                                      // secret flag, as 1 for secret records and 0 otherwise.
                                      this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}", x.body, x.messageSubtype,x.payload, false, x.metadata, secretmsg ? 1 : 0,x.callerId);
                                  }
                                  else this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl + ":::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI"+x.payload, false, transferid, quoteid, burni, messageType, secretmsg ? 1 : 0);
                              }
                              else this.sipProvider.sendFile(to, "sendFILE:{{{" + fileurl.replace(":::::","")+ "}}}", false,transferid , quoteid, burni, messageType, secretmsg ? 1 : 0);
                          }

                    }
                } else {
                    // retry the upload, giving up after five attempts
                    new FileRetryHelper();
                    // The retry rules match the group path: -1 starts at 0, and a lower count is
                    // replaced by count plus one.
                    int retrycount = DataHelper.getInstance(instance).getRetryCount(requestId);

                    // At five or more attempts, the retry entry is removed and status 404 is set;
                    // unlike the group path, no toast is shown.
                    if (retrycount >= 5) {
                        DataHelper.getInstance(this.instance).deleteRetryEntry(requestId);
                        DataHelper.getInstance(this.instance).updateMessageDeliveryStatus(requestId, 404);
                        return;
                    } else {
                        if (retrycount == -1) {
                            FileRetryHelper.scheduleFileRetry(requestId, this, to, false, 0);
                        } else {
                            DataHelper.getInstance(this.instance).deleteRetryEntry(requestId);
                            FileRetryHelper.scheduleFileRetry(requestId, this, to, false, ++retrycount);
                        }
                    }
                    // A record that needs a resend is passed to MessageSender2 even though a file
                    // retry was just scheduled.
                    if (x!=null&&x.needsResend()){

                        MessageSender2.send(x.isGroup ? "" : x.target,x.isGroup ? x.target : "",x.callerId,"", x.body, messageType, "",x,this,this);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception from lookups, routing or sending is printed and dropped, so it neither
            // schedules a retry nor marks the message failed.
            e.printStackTrace();
        }
    }
}
