/*
 * Converts IM history entries into database message entries, with one method for single chats and
 * one for group chats. Both detect long (zipped text) messages, return null for remote-file
 * markers, and pass file messages to applyFileAttachment. That method chooses and checks a local
 * path, may post a delayed file task on the main looper, and rewrites the content. The converters
 * then choose the display time against the adjusted clock, copy flags from the extra info through
 * parseExtraInfo, and map delivery status codes. The requestedFiles list is shared by every call
 * on one instance, so each file path is posted at most once.
 */
package com.elvalio.itelmobiledialer.service.history;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.api.MessageSender;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.MessageTextHelper;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.service.ChatService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Transforms IM history entries into single and group chat message entries.
 */
final class IMHistoryFetcher
{
	private static String LOG_TAG = "IMHistoryFetchingUtil";
	boolean enabled = true;

	boolean[] flags;
	/**
	 * Main-looper handler that applyFileAttachment uses to post delayed file tasks. It is created
	 * in the constructor, so it exists before any conversion runs.
	 */
	Handler mainHandler = null;


    /**
     * Sorts entries by ascending sortOrder through compareByOrder.
     */
    Comparator<HistoryEntry> timestampComparator = (imHistoryEntryOne, imHistoryEntryTwo) -> compareByOrder(imHistoryEntryOne, imHistoryEntryTwo);



	
	/**
	 * class representing an IM history entry
	 *
	 */
	final class HistoryEntry
	{

		/**
		 * Copied into the stored entry's callerId and passed to the previous-copy lookup and to
		 * the file download.
		 */
		String messageId;
		String fromUser;
		String toUser;
		String groupId;
		/**
		 * Holds ';'-separated items such as CC=1, FILE=, e2e=1, FORGT=, OCID=, QCID=,
		 * msgoriginator=, msglen= and orgmessage=, which parseExtraInfo and applyFileAttachment
		 * read.
		 */
		String extraInfo;
		String content;
		String callerNumber;
		/**
		 * Default display time of the converted message; kept as lastUpdateTime when a passed
		 * scheduled time replaces it and hasOriginalTime is set.
		 */
		long sendTime;
		/**
		 * Scheduled time. If it is later than the adjusted clock and the sender is another user,
		 * the converters return null. If it has passed and is later than sendTime, it becomes the
		 * display time.
		 */
		long timestamp = 0;
		/**
		 * Raw history status from 0 to 6, mapped to stored codes by the converters. Any other
		 * value leaves the stored entry's default.
		 */
		int deliveryStatus;
		int sortOrder = 0;
		int retryCount = 0;
		int mediaType = -1;
		int editCount = 0;
        /**
         * Stays empty unless applyFileAttachment sets an absolute local path, which is then copied
         * into the stored entry.
         */
        String filePath = "";
		String fromTag;
		int totalParts;
		int burnAfterSeconds;
		boolean hasOriginalTime = false;
		/**
		 * For long messages this is true only once the file is already on the device; either
		 * converter then forces version 1.
		 */
		boolean isReadyForView = false;


    }
	

	/**
	 * Creates the handler bound to the main looper.
	 */
	public IMHistoryFetcher()
	{
		// Binding to the main looper makes posted file tasks run on the UI thread, whichever
		// thread builds the fetcher.
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * compare by the specified order
	 *
	 * @param m1 left arg
	 * @param m2 right arg
	 * @return difference of the sort orders
	 */
	private static int compareByOrder(HistoryEntry m1, HistoryEntry m2)
	{
		// Plain subtraction: sortOrder 3 against 5 gives -2, so the lower order sorts first.
		return m1.sortOrder - m2.sortOrder;
	}


    /**
     * File paths that already have a posted task. It keeps a second task from being posted for the
     * same path in any later call on this instance.
     */
    private ArrayList<String> requestedFiles = new ArrayList<>();

	int counter = 0;
    int pendingCount = 0;
    String pendingPath, pendingMessage,pendingSubject,pendingUser;
    LinkedHashMap<String, ArrayList<HistoryEntry>> messagesByGroup = new LinkedHashMap<>();
    HashMap<String, HistoryEntry> messagesById = new HashMap<>();


    /**
     * Resolves the file named by a normal or confide file message. It picks the target (the app
     * files directory for long messages, the received media directory otherwise), rejects names
     * that resolve outside it, and sets filePath. It posts a download when one is needed and, for
     * non-long messages, rewrites content into the canonical sendFILE form. It returns the same
     * entry object, changed in place, or unchanged on early exit.
     */
    private HistoryEntry applyFileAttachment(Context context, HistoryEntry imHistoryMainEntry, ChatMessage previousChatMessage, boolean isLongMessage, ProfileManager.DownloadListener downloadListener, ProfileManager.ResultListener resultListener) {
			Log.w("IMHistoryFetchDetails", "getModifiedMessageForfiles ----------------------------------------------------------------------------------------------");


            if (previousChatMessage != null) {
                try {
                    short status = (short) previousChatMessage.deliveryStatus;
                    boolean isFilePending = previousChatMessage.pendingFile;

                    Log.d(LOG_TAG, "GroupId: " + imHistoryMainEntry.groupId);
                    Log.d(LOG_TAG, "KEY_MESSAGE_DELIVERY_STATUS: " + status);

                    // A previous copy whose status is not 404 and has no pending file is returned
                    // untouched, so an already handled file is not fetched again. A failure
                    // reading that copy is only logged.
                    if (status != 404 && !isFilePending) {
                        return imHistoryMainEntry;
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Status: " + e);
                }
            }


        ((DialerService) context).getCallerId();
			String originalMessageContent = imHistoryMainEntry.content;
			Log.i(LOG_TAG, "getModifiedMessageForfiles originalMessageContent: " + imHistoryMainEntry.content + " isLongMessage: " + isLongMessage);

			String filePath = "";
			String caption = "";
			// Normal file: the path and caption are parsed out of the sendFILE:{{{...}}} wrapper.
			if (originalMessageContent.startsWith("sendFILE:{{{") && originalMessageContent.endsWith("}}}") ) // Normal file
			{
				filePath = MessageTextHelper.getFilePath(imHistoryMainEntry.content);
				caption = MessageTextHelper.getCaption(imHistoryMainEntry.content);
                Log.d(LOG_TAG, "getModifiedMessageForfiles normal chat caption: "+ caption+" filePath: "+ filePath);
            }
			else if (!TextUtils.isEmpty(imHistoryMainEntry.extraInfo) && imHistoryMainEntry.extraInfo.contains("CC=1") && imHistoryMainEntry.extraInfo.contains("FILE="))  // Confide chat
			{
				caption = originalMessageContent;

				String[] extraInfoArray = imHistoryMainEntry.extraInfo.split(";");
				if(extraInfoArray.length == 0)
					return imHistoryMainEntry;

				// The last FILE= item wins, and only the text between the first and second '=' is
				// kept. For example, 'CC=1;FILE=a.jpg' yields 'a.jpg'.
				for (String info : extraInfoArray)  // Extracting the file
				{
					if (info.contains("FILE=")) {
						String[] keyValue = info.split("=");
						if(keyValue.length > 1) {
							try {
								filePath = keyValue[1].trim();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
                Log.d(LOG_TAG, "getModifiedMessageForfiles confide chat caption: "+ caption+" filePath: "+ filePath);
            }


			// Non-null only when the file is already on the device. It is used only for long
			// messages, to make them viewable at once.
			String foundFilePath = ProfileManager.findFilePath(context, filePath); // if exists existing file path

			File newFile = new File(ProfileManager.getReceivedMediaDirectory(), filePath);
			File internalFile = new File(context.getFilesDir(), filePath); // file path for long messages

			File selectedFilePath;

			if (isLongMessage) {
				selectedFilePath = internalFile;
			} else {
				selectedFilePath = newFile;
			}

			// The base directory matches the chosen target, so names such as '../x' that resolve
			// outside it leave the entry unchanged.
			File baseDirectory = isLongMessage ? context.getFilesDir() : new File(ProfileManager.getReceivedMediaDirectory(), ".");
			if (!isWithinDirectory(baseDirectory, selectedFilePath)) {
				Log.e(LOG_TAG, "getModifiedMessageForfiles file path outside of its directory: " + filePath);
				return imHistoryMainEntry;
			}

			// A previous copy with status 200 or 3210 keeps its stored path, and no task is
			// posted.
			if (previousChatMessage != null && (previousChatMessage.deliveryStatus == 200 || previousChatMessage.deliveryStatus == 3210)) {
				imHistoryMainEntry.filePath = previousChatMessage.filePath;
                Log.d(LOG_TAG, "getModifiedMessageForfiles existing message: imHistoryMainEntry.filePath: " +imHistoryMainEntry.filePath);
            } else if (!PermissionHelper.storage.with(context).isGranted() && !isLongMessage) {
				imHistoryMainEntry.filePath = selectedFilePath.getAbsolutePath();
			} else {
				// The task runs 500 ms later on the main looper. The path is recorded right after
				// posting, so repeats within this instance skip it.
				if (!requestedFiles.contains(filePath)) {
					mainHandler.postDelayed(new UploadFileRunnable(filePath, selectedFilePath, imHistoryMainEntry, downloadListener, resultListener, isLongMessage), 500);
					requestedFiles.add(filePath);
				}
				imHistoryMainEntry.filePath = selectedFilePath.getAbsolutePath();
				// The long message stays hidden until its content is available. The check below
				// turns it back on when the file is already present.
				if (isLongMessage) {
					imHistoryMainEntry.isReadyForView = false;
				}
                Log.d(LOG_TAG, "getModifiedMessageForfiles new message: imHistoryMainEntry.filePath: " +imHistoryMainEntry.filePath+" isLongMessage: "+isLongMessage);
            }

			// Rebuilds non-long content from the parsed path and caption. For path 'a.jpg' and
			// caption 'hi', a normal file gives sendFILE:{{{a.jpg:::::hi}}}, while a confide file
			// wraps the caption as caption{{hi}},remoteCallID{{}}.
			if(!isLongMessage) {
				if (!TextUtils.isEmpty(imHistoryMainEntry.extraInfo) && imHistoryMainEntry.extraInfo.contains("CC=1") && imHistoryMainEntry.extraInfo.contains("FILE=")) { //Confide message
					imHistoryMainEntry.content = "sendFILE:{{{" + filePath + ":::::caption{{" + caption + "}},remoteCallID{{}}}}}";
				} else { //Normal message
					imHistoryMainEntry.content = "sendFILE:{{{" + filePath + ":::::" + caption + "}}}";
				}
                Log.d(LOG_TAG, "getModifiedMessageForfiles imHistoryMainEntry.message: " +imHistoryMainEntry.content+" isLongMessage: "+isLongMessage);
			}

			// When a long message's file is already on the device, content becomes the built file
			// content and the message can be shown immediately.
			if (isLongMessage && foundFilePath != null) {
				imHistoryMainEntry.content = ChatService.buildFileContent(filePath);
				imHistoryMainEntry.isReadyForView = true;
                Log.d(LOG_TAG, "getModifiedMessageForfiles imHistoryMainEntry.message: " + imHistoryMainEntry.content + " isLongMessage: " + isLongMessage + " imHistoryMainEntry.isReadyForView: " + imHistoryMainEntry.isReadyForView);
            }

            Log.w("IMHistoryFetchDetails", "getModifiedMessageForfiles ----------------------------------------------------------------------------------------------");
            return imHistoryMainEntry;
    }

    /**
     * Compares canonical paths, so '..' segments and links are resolved first. The separator
     * suffix keeps /x/media2 from counting as inside /x/media. The base itself counts as inside,
     * and any IOException counts as outside.
     */
    private static boolean isWithinDirectory(File baseDirectory, File file) {
        try {
            String basePath = baseDirectory.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(basePath) || path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    static void downloadFile(String filePath, File selectedFilePath, HistoryEntry imHistoryMainEntry,
                                   ProfileManager.DownloadListener downloadListener, ProfileManager.ResultListener resultListener, boolean isLongMessage)
    {
        // Group only when groupId is non-empty and not "-1"; null or "-1" is sent as a single
        // chat.
        boolean isGroup = !TextUtils.isEmpty(imHistoryMainEntry.groupId) && !imHistoryMainEntry.groupId.equals("-1");
        MessageSender.downloadFile(filePath, selectedFilePath, imHistoryMainEntry.messageId, isGroup, downloadListener, resultListener, isLongMessage, 1);
    }

	

	
	/**
	 * transform IM history entry to single chat message
	 *
	 * @param imHistoryMainEntry IM history entry
	 * @return single chat message
	 */
	final com.elvalio.itelmobiledialer.database.MessageEntry toSingleChatMessage(HistoryEntry imHistoryMainEntry, Context context, SIPProvider siPprovider)
	{
		// Any exception during conversion makes this return null, just as remote-file markers and
		// future messages from other users do.
		try
		{

            // A long message is recognised by the zipped text/plain marker in either of its two
            // spellings.
            boolean isLongMessage = (imHistoryMainEntry.content.contains("{{text/plain}},zipped{{true}}") || imHistoryMainEntry.content.contains("{{text/plain,zipped{{true}}"));

            // Getting previous chat message entry
            ChatMessage previousChatMessage = null;
            // The previous copy stays null if the lookup throws or finds nothing. Every later use
            // of it is guarded, so those steps are then skipped.
            try {
                Cursor chatMessageCursor = ((MessageDatabase.MessageQuery) null).getMessagesByCaller(imHistoryMainEntry.messageId);
                try {
                    if (chatMessageCursor != null && chatMessageCursor.getCount() > 0) {
                        previousChatMessage = new ChatMessage(chatMessageCursor);
                    }
                } finally {
                    if (chatMessageCursor != null) chatMessageCursor.close();
                }
            } catch (Exception e) {
            }
			
			
			// Remote-file marker entries produce no message.
			if(imHistoryMainEntry.content.startsWith("_remoteFile_remoteCallID{{")
					&& imHistoryMainEntry.content.endsWith("}}"))
			{
				return null;
			}
			else if (imHistoryMainEntry.content.startsWith("sendFILE:{{{") && imHistoryMainEntry.content.endsWith("}}}")  // Normal file
					|| (!TextUtils.isEmpty(imHistoryMainEntry.extraInfo) && imHistoryMainEntry.extraInfo.contains("CC=1") && imHistoryMainEntry.extraInfo.contains("FILE=")) // Confide file
			)
			{
                // The dialer service acts as both the download listener and the result listener.
                imHistoryMainEntry = applyFileAttachment(context, imHistoryMainEntry, previousChatMessage, isLongMessage, siPprovider.dialerService, siPprovider.dialerService);
            }


			com.elvalio.itelmobiledialer.database.MessageEntry messageEntry = new com.elvalio.itelmobiledialer.database.MessageEntry();
			messageEntry.content = imHistoryMainEntry.content;
			// Starts as the scheduled time and is cleared below when it equals the final display
			// time.
			messageEntry.futureSendTime = imHistoryMainEntry.timestamp;
			messageEntry.callerId = imHistoryMainEntry.messageId;
			messageEntry.time = imHistoryMainEntry.sendTime;
			
			// Current time corrected by the stored time adjustment; every future or past check
			// below compares against this value.
			long currectTimeMillis = System.currentTimeMillis()+ AppPrefs.getTimeAdjustment();
			Log.w("IMHistoryFetchDetails", "imHistoryMainEntry.futureTimestamp: "+imHistoryMainEntry.timestamp + " CurrentTime: "+currectTimeMillis + " Content: "+ imHistoryMainEntry.content +" FROM User: "+ imHistoryMainEntry.fromUser);
			
			
			// A scheduled time still ahead hides messages from other users only. The user's own
			// scheduled messages are kept with their sendTime.
			if(imHistoryMainEntry.timestamp > currectTimeMillis  && !imHistoryMainEntry.fromUser.equals(AppPrefs.getUsername()))
			{
				return null;  // remote users message should not show earlier.
				
			}
			else if(imHistoryMainEntry.timestamp > imHistoryMainEntry.sendTime
					&& imHistoryMainEntry.timestamp <= currectTimeMillis  )
			{
				// A scheduled time that has passed and is later than sendTime becomes the display
				// time. For example, sendTime 1000, timestamp 5000 and now 9000 give time 5000.
				// With hasOriginalTime set, sendTime is also kept as lastUpdateTime.
				if(!imHistoryMainEntry.hasOriginalTime)
				{
					messageEntry.time = imHistoryMainEntry.timestamp;
				}
				else
				{
					messageEntry.time = imHistoryMainEntry.timestamp;
					messageEntry.lastUpdateTime = imHistoryMainEntry.sendTime;

				}
			}
			
			
			// Display time 5000 with futureSendTime 5000 gives 0, so only entries whose schedule
			// was not used keep a futureSendTime.
			messageEntry.futureSendTime= messageEntry.time == messageEntry.futureSendTime ? 0 :messageEntry.futureSendTime;

			// Long messages copy content into subject and start at version 0, while others get
			// version 1. An entry already marked viewable is forced to version 1.
			messageEntry.subject = isLongMessage? imHistoryMainEntry.content : "";
			messageEntry.version = isLongMessage ? 0 : 1;
			if (imHistoryMainEntry.isReadyForView)
				messageEntry.version = 1;

            if (!TextUtils.isEmpty(imHistoryMainEntry.extraInfo)) { // Showing quoted or edited message
                parseExtraInfo(imHistoryMainEntry, messageEntry);
            }


			// A message from this account is outgoing (type 0) and keyed by its recipient.
			// Anything else is incoming (type 1) and keyed by its sender.
			if (((DialerService) context).getCallerId().equals(imHistoryMainEntry.fromUser))
			{
				messageEntry.number = imHistoryMainEntry.toUser;
				messageEntry.type = 0;
			}
			else
			{
				messageEntry.number = imHistoryMainEntry.fromUser;
				messageEntry.type = 1;
			}
			messageEntry.status = 0;
			// Maps 0 to 100, 1 and 2 to 200, 3 to 404, 4 and 5 to 3210, and 6 to 150.
			switch (imHistoryMainEntry.deliveryStatus)
			{
				case 0:
					messageEntry.deliveryStatus = 100;
					break;
				case 1:
				case 2:
					messageEntry.deliveryStatus = 200;
					break;
				case 3:
					messageEntry.deliveryStatus = 404;
					break;
				case 4:
				case 5:
					messageEntry.deliveryStatus = 3210;
					break;
				case 6:
					messageEntry.deliveryStatus = 150;
					break;
				default:
					break;
			}

            // A higher stored status wins. For example, a stored 3210 is not lowered to 200 by
            // this entry.
            if( previousChatMessage != null && previousChatMessage.deliveryStatus >  messageEntry.deliveryStatus ){
                    messageEntry.deliveryStatus = (short) previousChatMessage.deliveryStatus;
            }

			messageEntry.editCount = imHistoryMainEntry.editCount;
			messageEntry.burnTimeInSec = imHistoryMainEntry.burnAfterSeconds;

			// Single chats carry no group id.
			messageEntry.isGroup = false;
			messageEntry.filePath = imHistoryMainEntry.filePath;
			messageEntry.groupId = null;
			System.out.println("IMHistoryFetchingUtil Single Chat Content: "+messageEntry.content+" Edit Count: "+messageEntry.editCount);
			return messageEntry;
		}

		catch(Exception e){
			return null;
		}
	}

    /**
     * Copies the flags of the ';' separated extra info into the message entry.
     */
    private static void parseExtraInfo(HistoryEntry imHistoryMainEntry, com.elvalio.itelmobiledialer.database.MessageEntry messageEntry) {
        // Each item is trimmed and tested against every key on its own, so one item can set
        // several fields. Values are the text between the first and second '='.
        String[] extraInfoArray = imHistoryMainEntry.extraInfo.split(";");
        // An extraInfo made only of ';' characters, such as ";;", splits into an empty array and
        // sets nothing.
        if (extraInfoArray.length == 0)
            return;
        for (int i = 0; i < extraInfoArray.length; i++) {
            String info = extraInfoArray[i].trim();

            if (info.contains("e2e=1")) {
                messageEntry.isEncrypted = 1;
            }
            // postponed message
            if (info.contains("FORGT=")) {
                // An unparsable FORGT value is logged and leaves sendOriginalTimestampFlag
                // unchanged.
                String[] keyValue = info.split("=");
                if (keyValue.length > 1) {
                    try {
                        messageEntry.sendOriginalTimestampFlag = Short.parseShort(keyValue[1].trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            //  confide Message file
            if (info.contains("CC=1")) {
                messageEntry.isConfide = true;
            }
            // For example, 'FILE=a.jpg' sets confideFileName to 'a.jpg'.
            if (info.contains("FILE=")) {
                String[] keyValue = info.split("=");
                if (keyValue.length > 1) {
                    try {
                        messageEntry.confideFileName = keyValue[1].trim();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // confide OCID QCID message
            if (info.contains("OCID=")) {
                String[] keyValue = info.split("=");
                if (keyValue.length > 1) {
                    try {
                        messageEntry.ocid = keyValue[1].trim();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (info.contains("QCID=")) {
                String[] keyValue = info.split("=");
                if (keyValue.length > 1) {
                    try {
                        messageEntry.qcid = keyValue[1].trim();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            // quoted message
            if (info.contains("msgoriginator=")) {
                String[] keyValue = info.split("=");
                if (keyValue.length > 1) {
                    try {
                        messageEntry.quoteFromUser = keyValue[1].trim();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The quote is copied as exactly msglen bytes after the first 'orgmessage=' in the raw
            // extraInfo, so it may contain ';'. For example, 'msglen=2;orgmessage=hi' gives 'hi'.
            if (info.contains("msglen=")) {
                String[] keyValue = info.split("=");
                int length = 0;
                if (keyValue.length > 1) {
                    try {
                        length = Integer.parseInt(keyValue[1].trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A zero, negative or unparsable length skips the quote.
                if (length > 0) {
                    ByteArray wb = new ByteArray(imHistoryMainEntry.extraInfo);
                    // The buffer starts at 1024 bytes and is replaced by one of exactly length
                    // bytes when the quote is larger.
                    ByteArray quotedContent = new ByteArray(1024);
                    int keyIndex = wb.iTelStrstr("orgmessage=");
                    int index = keyIndex + "orgmessage=".length();
                    // Copies only when the key is found and length fits within the bytes after it;
                    // otherwise quoteData stays unset.
                    if (keyIndex >= 0 && length <= wb.length - index) {
                        if (length > quotedContent.arr.length) {
                            quotedContent = new ByteArray(length);
                        }
                        System.arraycopy(wb.arr, wb.offset + index, quotedContent.arr, 0, length);
                        quotedContent.offset = 0;
                        quotedContent.length = length;
                        messageEntry.quoteData = quotedContent.toString();
                    }
                }
            }

        }
    }
	
	/**
	 * transform IM history entry to group chat message
	 *
	 * @param imHistoryMainEntry IM history entry
	 * @return group chat message
	 */
	final com.elvalio.itelmobiledialer.database.MessageEntry toGroupChatMessage(HistoryEntry imHistoryMainEntry, Context context, SIPProvider sipProvider)
	{
		// Follows the same steps as toSingleChatMessage, but keys by sender and sets the group
		// fields. Any exception returns null.
		try
		{
            boolean isLongMessage = (imHistoryMainEntry.content.contains("{{text/plain}},zipped{{true}}") || imHistoryMainEntry.content.contains("{{text/plain,zipped{{true}}"));
			
			// For an unknown non-empty group id, an empty group row is created and its info
			// requested before the message is built.
			if(imHistoryMainEntry.groupId.length() != 0 && !DataHelper.getInstance(context).hasGroup(imHistoryMainEntry.groupId))
			       {
			       	DataHelper.getInstance(context).createGroup(imHistoryMainEntry.groupId, "", "", 0, "", 0);
			        sipProvider.requestGroupInfo(imHistoryMainEntry.groupId,0);
			       }


            // Getting previous chat message entry
            ChatMessage previousChatMessage = null;
            try {
                Cursor chatMessageCursor = ((GroupMessageDatabase.GroupMessageQuery) null).queryMessagesByCaller(imHistoryMainEntry.messageId);
                try {
                    if (chatMessageCursor != null && chatMessageCursor.getCount() > 0) {
                        previousChatMessage = new ChatMessage(chatMessageCursor);
                    }
                } finally {
                    if (chatMessageCursor != null) chatMessageCursor.close();
                }
            } catch (Exception e) {
            }

			
				if(imHistoryMainEntry.content.startsWith("_remoteFile_remoteCallID{{")
					&& imHistoryMainEntry.content.endsWith("}}"))
			{
				return null;
			}

            if (imHistoryMainEntry.content.startsWith("sendFILE:{{{") && imHistoryMainEntry.content.endsWith("}}}")  // Normal file
                    || (!TextUtils.isEmpty(imHistoryMainEntry.extraInfo) && imHistoryMainEntry.extraInfo.contains("CC=1") && imHistoryMainEntry.extraInfo.contains("FILE=")) // Confide file
                    ) {


                imHistoryMainEntry = applyFileAttachment(context, imHistoryMainEntry, previousChatMessage, isLongMessage, sipProvider.dialerService, sipProvider.dialerService);
            }

			
			com.elvalio.itelmobiledialer.database.MessageEntry messageEntry = new com.elvalio.itelmobiledialer.database.MessageEntry();
			messageEntry.content = imHistoryMainEntry.content;
			messageEntry.futureSendTime = imHistoryMainEntry.timestamp;
			messageEntry.callerId = imHistoryMainEntry.messageId;
			messageEntry.time = imHistoryMainEntry.sendTime;
			// Group messages always store the sender as number, in either direction.
			messageEntry.number = imHistoryMainEntry.fromUser;
			
			
			
			// Same rules as single chats: future messages from other users are hidden, and a
			// passed scheduled time becomes the display time.
			if(imHistoryMainEntry.timestamp > (System.currentTimeMillis() + AppPrefs.getTimeAdjustment())
					&& ! (imHistoryMainEntry.fromUser.equals(AppPrefs.getUsername())))
			{
				return null;  // remote users message should not show earlier.
			}
			else if(imHistoryMainEntry.timestamp > imHistoryMainEntry.sendTime && imHistoryMainEntry.timestamp <= (System.currentTimeMillis() + AppPrefs.getTimeAdjustment())  )
			{
				if(!imHistoryMainEntry.hasOriginalTime)
				{
					messageEntry.time = imHistoryMainEntry.timestamp;
				}
				else
				{
					messageEntry.time = imHistoryMainEntry.timestamp;
					messageEntry.lastUpdateTime = imHistoryMainEntry.sendTime;

				}
			}
			
			
			messageEntry.futureSendTime= messageEntry.time == messageEntry.futureSendTime ? 0 :messageEntry.futureSendTime;


			messageEntry.subject = isLongMessage? imHistoryMainEntry.content : "";
			messageEntry.version = isLongMessage ? 0 : 1;
			if (imHistoryMainEntry.isReadyForView)
				messageEntry.version = 1;


                if (!TextUtils.isEmpty(imHistoryMainEntry.extraInfo)) { // Showing quoted or edited message
                    parseExtraInfo(imHistoryMainEntry, messageEntry);
                }


            // Direction only sets type; number stays the sender.
            if (((DialerService) context).getCallerId().equals(imHistoryMainEntry.fromUser)) {
                messageEntry.type = 0;
            } else {
                messageEntry.type = 1;
            }
            messageEntry.status = 0;
			
			// Same status mapping as single chats.
			switch (imHistoryMainEntry.deliveryStatus)
			{
				case 0:
					messageEntry.deliveryStatus = 100;
					break;
				case 1:
				case 2:
					messageEntry.deliveryStatus = 200;
					break;
				case 3:
					messageEntry.deliveryStatus = 404;
					break;
				case 4:
				case 5:
					messageEntry.deliveryStatus = 3210;
					break;
				case 6:
					messageEntry.deliveryStatus = 150;
					break;
				default:
					break;
			}

            if( previousChatMessage != null && previousChatMessage.deliveryStatus >  messageEntry.deliveryStatus ){
                    messageEntry.deliveryStatus = (short) previousChatMessage.deliveryStatus;
                }

			messageEntry.editCount = imHistoryMainEntry.editCount;
			messageEntry.burnTimeInSec = imHistoryMainEntry.burnAfterSeconds;

		    // Group entries are flagged and keep their group id.
		    messageEntry.isGroup = true;
			messageEntry.filePath = imHistoryMainEntry.filePath;
			messageEntry.groupId = imHistoryMainEntry.groupId;
			System.out.println("IMHistoryFetchingUtil Group Chat Content: "+messageEntry.content+" Edit Count: "+messageEntry.editCount);
			return messageEntry;
		}
		
		catch(Exception e){
			return null;
		}
	}
}
