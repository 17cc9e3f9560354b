/*
 * Handles incoming chat traffic for a background service and runs a few helper jobs for it.
 * onIncomingMessage decodes broadcast content, rewrites file markup into the
 * "sendFILE:{{{name:::::caption}}}" form, starts attachment downloads, and stores each message in
 * the confide, direct or group store. It turns remote "file seen" receipts into table updates,
 * answers location requests and can post the shared deferredCall to handler2, which calls
 * placeCall. SearchContactTask sends a directory search packet over the SIP provider and starts a
 * timeout thread. LoadContactsTask reloads contacts off the main thread and wakes a waiter on
 * ContactSubscriber.lock.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.elvalio.itelmobiledialer.asyncloading.FileDownloadTask;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.MessageEntry;
import com.elvalio.itelmobiledialer.e2eencryption.GroupEncryption;
import com.elvalio.itelmobiledialer.api.MessageSender2;
import com.elvalio.itelmobiledialer.ims.LocationFetcher;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ChatWindowHelperFunctions;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.signalling.ContactSubscriber;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.FilePathUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.CompositeDb;
import com.elvalio.itelmobiledialer.xdatabase.ConfideDb;

import java.io.File;
import java.net.DatagramPacket;
import java.net.URLDecoder;

public class DialerService extends Service implements
		ProfileManager.DownloadListener,
		ProfileManager.ResultListener,
		ProfileManager.PictureSelectListener,
		ProfileManager.ValueListener,
		com.elvalio.itelmobiledialer.service.commander.CommandListener {

	public static boolean notificationsEnabled = true;

	/**
	 * onIncomingMessage passes this static reference as the context for DataHelper and
	 * FileDownloadTask, so it is expected to point at the running service whenever messages
	 * arrive.
	 */
	public static DialerService instance = null;

	/**
	 * Receives every post of deferredCall, so CallRequest.run and placeCall execute on this
	 * handler's thread, not the caller's.
	 */
	public ServiceHandler handler2 = null;
	/**
	 * One CallRequest is reused for every post; setParams overwrites its fields, so run uses
	 * whatever values were set last before it executes.
	 */
	public CallRequest deferredCall;

	/**
	 * Supplies contactSearchHandler for directory searches and registers groups created from
	 * incoming messages.
	 */
	SIPProvider sipProvider;

	/**
	 * Runnable that sends one directory search for a query; post or run it once per search.
	 */
	public final class SearchContactTask implements Runnable {
		String query;

		public SearchContactTask(String query) {
			this.query = query;
		}

		@Override
		public final void run() {
			ContactSearchHandler searchHandler = DialerService.this.sipProvider.contactSearchHandler;
			String searchText = query;
			try {
				// The shared handler's query, timeout checker, result helper and key are replaced
				// before the packet goes out, so replies and the timeout see state for this search
				// only.
				searchHandler.currentQuery = searchText;
				Log.v("sendLabelRequest", "sendSearchContactRequest " + searchText);
				// Clears the static result list so results of an earlier search are not mixed with
				// this one.
				DirectorySearchActivity.searchResults.clear();
				searchHandler.timeoutChecker = searchHandler.new TimeoutChecker(System.currentTimeMillis());
				searchHandler.searchContactUtil = new SearchContactUtil();
				searchHandler.searchKey = searchText;
				byte[] buffer = new byte[1000];
				// buildSearchRequest fills the 1000-byte buffer and returns the bytes used; the
				// packet then sends only that prefix.
				int length = searchHandler.buildSearchRequest(buffer, searchText);
				DatagramPacket packet = new DatagramPacket(buffer, length);
				packet.setSocketAddress(searchHandler.provider.serverAddress);
				searchHandler.provider.sendPacket(packet);
				// watch for the search timing out
				searchHandler.timeoutThread = new Thread(searchHandler.timeoutChecker);
				searchHandler.timeoutThread.start();
			} catch (Exception e) {
				// Any failure is only printed; if it happens before the thread starts, no timeout
				// check runs for this search.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Groups the five values that identify a call: number, contact name, call ID, handle type and
	 * codec type.
	 */
	final class CallParams {
		String number;
		String contactName;
		String callID;
		int handleType;
		int codecType;

		public CallParams(String number, String contactName, String callID, int handleType, int codecType) {
			this.number = number;
			this.contactName = contactName;
			this.callID = callID;
			this.handleType = handleType;
			this.codecType = codecType;
		}
	}

	/**
	 * Carries the arguments for placeCall between setParams and the handler running it; the same
	 * instance is reused.
	 */
	final class CallRequest implements Runnable {
		String number;
		String contactName;
		String callID;
		int handleType;
		int codecType;
		int burnAfter;
		boolean isVideoCall;

		public final void setParams(String number, String contactName, String callID, int handleType, int codecType,
									boolean isVideoCall, int burnAfter) {

			this.number = number;
			this.contactName = contactName;
			this.callID = callID;
			this.handleType = handleType;
			this.codecType = codecType;
			this.isVideoCall = isVideoCall;
			this.burnAfter = burnAfter;
		}

		@Override
		public final void run() {
			placeCall(number, contactName, callID, handleType, codecType, isVideoCall, burnAfter);
		}
	}

	/**
	 * Runs the contact load on the AsyncTask worker thread; the pre and post hooks only call their
	 * defaults.
	 */
	final class LoadContactsTask extends AsyncTask<Void, Void, Void> {
		private LoadContactsTask() {
		}

		@Override
		protected final Void doInBackground(Void... params) {
			return loadLastContacts();
		}

		@Override
		protected final void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
		}

		private Void loadLastContacts() {
			// Replaces the static contact list with a fresh load using this service as context.
			ContactSubscriber.contacts = ContactSubscriber.loadContacts(DialerService.this);
			Log.i("SubscribeThread", "lastContacts size : " + ContactSubscriber.lastContacts.size());
			try {
				// wake up the thread waiting for the contacts
				synchronized (ContactSubscriber.lock) {
					ContactSubscriber.lock.notify();
				}
			} catch (Exception e) {
			}
			return null;
		}
	}

	public final void onIncomingMessage(String callerID, com.elvalio.itelmobiledialer.newMessaging.Message imMessage) {
		Log.d("Kestrel", "incoming message received");
		ByteArray content = null;

		// Messages with edit count -1 are dropped before anything is stored.
		if (imMessage.getEditCount() == -1) {
			return;
		}

		// if is broadcast message than decode first
		if (imMessage.getBroadcastID() > 0) {
			try {
				content = new ByteArray(URLDecoder.decode(imMessage.getMsgContent().toString()));
				imMessage.setMsgContent(content);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// for broadcast file: save into table and set file path
		if (imMessage.getMsgContent().toString().contains("file:{{") && (imMessage.getBroadcastID() > 0)) {
			String msg = imMessage.getMsgContent().toString();
			int index1 = msg.indexOf("file:{{");
			int index2 = msg.indexOf("}", index1);
			String textWithFile = "";
			String fileName = "";

			if ((index1 != -1) && (index2 != -1)) {
				textWithFile = msg.substring(0, index1);
				// The file name runs from just after "file:{{" to the first "}" after it. For
				// example "hi file:{{pic.jpg}}" gives the caption "hi " and the name "pic.jpg".
				fileName = msg.substring((index1 + "file:{{".length()), index2);

				Log.i("Marlow", "fileName = " + fileName);
				Log.i("Marlow", "textWithFile = " + textWithFile);

				if (fileName.length() > 0) {
					// Only the last path element of the sender's name is used, so the file is
					// created directly in ProfileManager's directory.
					File file = ProfileManager.createFreshFile(DialerService.this, localFileName(fileName));

					MessageEntry e = new MessageEntry();
					if (TextUtils.isEmpty(textWithFile))
						textWithFile = "";

					// Converts to the shared file form, e.g. "sendFILE:{{{pic.jpg:::::hi }}}".
					imMessage.setMsgContent(new ByteArray("sendFILE:{{{" + fileName + ":::::" + textWithFile + "}}}"));
					imMessage.setFilePath(file.getAbsolutePath());
					e.content = imMessage.getMsgContent().toString();
					// When the sender is this account, the conversation is keyed on the recipient;
					// otherwise on the sender.
					if (getCallerId().equals(imMessage.getFromUser())) {
						e.number = imMessage.getUser();
					} else {
						e.number = imMessage.getFromUser();

					}

					// 150 is the same delivery status this method gives every file message.
					e.deliveryStatus = 150;
					e.time = imMessage.getTimeStamp();
					e.messageType = 1;
					e.groupId = imMessage.getGroupId();

					// The message counts as read only if its chat window is open.
					if (ChatWindowHelperFunctions.isChatOpen(e.number, e.groupId, e.e2e)) {
						e.unread = 0;
					} else {
						e.unread = 1;

					}

					e.callerId = callerID;
					e.broadcastId = imMessage.getBroadcastID();
					e.filePath = imMessage.getFilePath();

					e.fromTag = imMessage.getFromTag();

					// Names starting with "im_" get version 0; others keep the entry's default.
					if (fileName.startsWith("im_")) {
						e.version = 0;
					}

					// Confide messages go to ConfideDb, messages with no group ID to the direct
					// table, the rest to the group table.
					if (imMessage.getIsConfideChat() == 1) {
						ConfideDb.messages.keepMessage(e);

					} else if (imMessage.getGroupId().length() == 0
							&& imMessage.getIsConfideChat() != 1) {
						DataHelper.getInstance(instance).saveMessage(e, true);

					} else
						DataHelper.getInstance(instance).saveGroupMessage(e, true);

					// download the broadcast file
					new FileDownloadTask(instance).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[]{fileName, getCallerId(), getPassword(), callerID, imMessage.getFromUser(),
									file.getAbsolutePath()});

					// Posts deferredCall with the stored entry's number, content, group ID, e2e
					// flag, edit count, false and the broadcast ID.
					deferredCall.setParams(e.number, e.content, e.groupId, e.e2e, e.editCount, false, e.broadcastId);
					handler2.post(deferredCall);
				}
			}
			return;
		}

		String message = imMessage.getMsgContent().toString();
		// Zipped text arrives as a file, and this flag changes how the file is stored and fetched.
		boolean textMessageZipped = message.contains("{{text/plain}},zipped{{true}}");

		String tempFileName = "";
		String caption = "";
		boolean isGroupMessage = (imMessage.getGroupId().length() > 0);
		if (isGroupMessage) {
			DataHelper dh = DataHelper.getInstance(instance);
			// The first message of an unknown group creates it locally, registers it with the SIP
			// provider and, for e2e groups, sets up group keys.
			if (!dh.hasGroup(imMessage.getGroupId())) {
				imMessage.getCallID();
				dh.createGroup(imMessage.getGroupId(), imMessage.getGroupName(), imMessage.getGroupMembers(), 0,
						imMessage.getGroupType(), imMessage.getE2E());
				sipProvider.addGroup(imMessage.getGroupId(), imMessage.getE2E());

				if (imMessage.getE2E() == 1)
					GroupEncryption.setupGroupKeys(DialerService.this, imMessage.getGroupId());
			}
		}
		MessageEntry e = new MessageEntry();
		if (isFileMessage(imMessage.getMsgContent()))
		{
			if (textMessageZipped && imMessage.getEditCount() > 0) {
				// Appends a fixed marker and the current time, so an edited zipped message gets a
				// caller ID distinct from the original.
				callerID = callerID + "aYWtSeBeHtToNsIhT" + System.currentTimeMillis();
				e.callerId = callerID;
				message = imMessage.getMsgContent().toString();
			}

			message = imMessage.getMsgContent().toString();

			// E.g. "sendFILE:{{{pic.jpg:::::hi}}}" becomes "pic.jpg:::::hi", then the part before
			// ":::::" gives "pic.jpg".
			tempFileName = imMessage.getMsgContent().toString().replace("sendFILE:{{{", "").replace("}}}", "");

			if (tempFileName.contains(":::::")) {
				caption = tempFileName.split(":::::")[0];
				tempFileName = caption;
			} else {
				caption = tempFileName;
			}

			imMessage.setMsgContent(new ByteArray("sendFILE:{{{" + caption + "}}}"));

			// After the rewrite above the content holds no ":::::", so this recomputation yields
			// the bare name again.
			tempFileName = imMessage.getMsgContent().toString().replace("sendFILE:{{{", "").replace("}}}", "");

			if (tempFileName.contains(":::::")) {
				String tempArray[] = tempFileName.split(":::::");
				if (tempArray.length > 1) {
					tempFileName = tempArray[0];
				}
			}

			// Creates the local file and starts the receive; the path is recorded before the
			// download finishes.
			File file = prepareFile(callerID, textMessageZipped, isGroupMessage, tempFileName, false);
			imMessage.setFilePath(file.getAbsolutePath());

			// Puts the caption back from the original text. "sendFILE:{{{name:::::cap}}}" ends up
			// as "sendFILE:{{{name" plus ":::::cap}}}". Without ":::::" only the closing "}}}"
			// is added.
			if (!textMessageZipped) {
				int pos = message.indexOf(":::::");
				String newCaption = pos != -1 ? message.substring(pos) : "}}}";
				imMessage.setMsgContent(new ByteArray("sendFILE:{{{" + tempFileName + newCaption));
			}

		} else {

			// Non-file messages may still carry a confide attachment, fetched the same way in
			// confide mode.
			if (!imMessage.getConfideFileName().equals("")) {
				e.confideFile = imMessage.getConfideFileName();

				File file = prepareFile(callerID, textMessageZipped, isGroupMessage, e.confideFile, true);
				imMessage.setFilePath(file.getAbsolutePath());
			}
		}

		if (!TextUtils.isEmpty(imMessage.getConfideFileName())) {
			e.confideFileName = imMessage.getConfideFileName();
			// Confide attachments are stored in file form with the text as the caption, e.g. name
			// "a.jpg" and text "hi" give
			// "sendFILE:{{{a.jpg:::::caption{{hi}},remoteCallID{{}}}}}".
			e.content = "sendFILE:{{{" + imMessage.getConfideFileName() + ":::::caption{{"
					+ imMessage.getMsgContent().toString() + "}},remoteCallID{{}}}}}";
		} else
			e.content = imMessage.getMsgContent().toString();

		e.futureSendTime = imMessage.getSendInFutureTimeStamp();
		e.sendOriginalTimestamp = imMessage.getSendOriginalTimestampFlag();
		e.originalTimestamp = imMessage.getOriginalTimestamp();

		// messageType 0 marks a copy sent from this account, 1 an incoming message; unread,
		// burning and posting below depend on it.
		if (getCallerId().equals(imMessage.getFromUser())) {
			e.number = imMessage.getUser();
			e.messageType = 0;
		} else {
			e.number = imMessage.getFromUser();
			e.messageType = 1;

		}
		// File messages start at 150, own text at 100 and incoming text at 200; confide
		// attachments are forced to 150 below.
		if (isFileMessage(imMessage.getMsgContent())) {

			e.deliveryStatus = 150;
		} else {

			if (getCallerId().equals(imMessage.getFromUser())) {

				e.deliveryStatus = 100;
			} else {

				e.deliveryStatus = 200;
			}

		}

		if (!imMessage.getConfideFileName().isEmpty())
			e.deliveryStatus = 150;

		e.groupId = imMessage.getGroupId();
		e.callerId = callerID;
		e.broadcastId = imMessage.getBroadcastID();
		e.editCount = imMessage.getEditCount();

		e.filePath = imMessage.getFilePath();

		// Zipped messages keep their content in zippedContent and get version 0; others get
		// version 1.
		e.zippedContent = textMessageZipped ? e.content : "";
		e.version = textMessageZipped ? 0 : 1;

		// A seen receipt arrives as "_remoteFile_remoteCallID{{abc}}"; removing the prefix and
		// every "}}" leaves "abc", the caller ID of the file message.
		if (imMessage.getMsgContent().startsWith("_remoteFile_remoteCallID{{")
				&& imMessage.getMsgContent().toString().endsWith("}}")) {

			final String remoteCallID = imMessage.getMsgContent().toString()
					.replace("_remoteFile_remoteCallID{{", "").replace("}}", "");

			// mark the remote file as seen
			if (isGroupMessage) {
				DataHelper dataHelper = DataHelper.getInstance(DialerService.this);
				Log.v("DataHelper", "updateGroupMessageSeenStatus");
				try {
					ContentValues values = new ContentValues();
					Cursor cursor = dataHelper.databaseHelper.getReadableDatabase()
							.query("group_messages", null, "callerid=?", new String[]{remoteCallID}, null, null, null);
					long futureSendTime;
					// A scheduled message reports its futuresendtime; date and received are moved
					// to it so the row shows its real send time.
					if (cursor != null && cursor.moveToFirst()) {
						futureSendTime = cursor.getLong(cursor.getColumnIndex("futuresendtime"));
						cursor.close();
					} else {
						futureSendTime = 0L;
						if (cursor != null) cursor.close();
					}
					if (futureSendTime > 0L) {
						values.put("date", Long.valueOf(futureSendTime));
						values.put("received", Long.valueOf(futureSendTime));
					}
					// Clears the schedule, sets delivery status 3210 and records now as the seen
					// time; group rows are updated only where a file path is set.
					values.put("futuresendtime", Integer.valueOf(0));
					values.put("deliverystatus", Integer.valueOf(3210));
					values.put("seentime", Long.valueOf(System.currentTimeMillis()));
					dataHelper.databaseHelper.getWritableDatabase().update("group_messages", values,
							"callerid = ? AND file_path!=''", new String[]{remoteCallID});
					// Burning runs after the seen update, so a burn rule can use the new seen
					// time; then observers of CONTENT_URI are told to reload.
					dataHelper.burnGroupMessageIfNeeded(remoteCallID);
					dataHelper.context.getContentResolver().notifyChange(DataHelper.CONTENT_URI, null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// The receipt itself is never stored as a message.
				return;
			}
			DataHelper dataHelper = DataHelper.getInstance(DialerService.this);
			Log.v("DataHelper", "updateFileSeenStatus: " + remoteCallID);
			try {
				ContentValues values = new ContentValues();
				Cursor cursor = dataHelper.databaseHelper.getReadableDatabase()
						.query("messages", null, "callerid=?", new String[]{remoteCallID}, null, null, null);
				long futureSendTime;
				if (cursor != null && cursor.moveToFirst()) {
					futureSendTime = cursor.getLong(cursor.getColumnIndex("futuresendtime"));
					Log.v("currenttime", "setMessageDeliveryStatus: " + futureSendTime);
					cursor.close();
				} else {
					futureSendTime = 0L;
					if (cursor != null) cursor.close();
				}
				if (futureSendTime > 0L) {
					values.put("date", Long.valueOf(futureSendTime));
					values.put("received", Long.valueOf(futureSendTime));
				}
				values.put("futuresendtime", Integer.valueOf(0));
				values.put("deliverystatus", Integer.valueOf(3210));
				values.put("seentime", Long.valueOf(System.currentTimeMillis()));
				dataHelper.databaseHelper.getWritableDatabase().update("messages", values,
						"callerid = ?", new String[]{remoteCallID});
				dataHelper.burnMessageIfNeeded(remoteCallID);
				dataHelper.context.getContentResolver().notifyChange(DataHelper.CONTENT_URI, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}

		e.burnAfter = imMessage.getiTelBurnAfterInSecond();
		e.e2e = imMessage.getE2E();
		e.decrypted = imMessage.getIsDecrypted() ? 1 : 0;
		e.isConfide = (imMessage.getIsConfideChat() == 1);

		// Only incoming messages can be unread, and only when their chat window is not open.
		if (e.messageType == 1
				&& !ChatWindowHelperFunctions.isChatOpen(e.number, e.groupId, e.e2e)) {
			e.unread = 1;
		} else {
			e.unread = 0;
		}

		e.ocid = imMessage.getOcid();
		e.qcid = imMessage.getQcid();

		String contentToUse = "";

		// For a reply, the quoted text comes from the stored original with that ID; if none is
		// found, the copy sent with the message is used.
		if (!TextUtils.isEmpty(imMessage.getQcid())) {
			//get Original Content from database
			Cursor c = CompositeDb.messageQueries.queryMessagesByOcid(imMessage.getQcid());
			String originalMessage = "";

			if (c != null && c.moveToFirst()) {
				originalMessage = c.getString(c.getColumnIndex("content"));
			}
			if (c != null) c.close();

			if (!TextUtils.isEmpty(originalMessage)) {
				contentToUse = NetworkUtil.extractQuoteText(originalMessage);
			} else {
				contentToUse = imMessage.getOrgmessage().toString();
			}

		}

		e.quotedContent = contentToUse;

		e.originator = imMessage.getMsgOriginator(); //original message originator

		e.time = imMessage.getTimeStamp();

		// The quoted file path is taken from the stored original, or failing that parsed from
		// quoted text in file form.
		if (!TextUtils.isEmpty(e.qcid)) {
			//get File Path from database
			Cursor c = CompositeDb.messageQueries.queryMessagesByOcid(e.qcid);
			if (c != null && c.moveToFirst()) {
				e.quotedFilePath = c.getString(c.getColumnIndex("file_path"));
			} else {
				if (e.quotedContent.contains("sendFILE:{{{"))
					e.quotedFilePath = FilePathUtil.fromFileMessage(e.quotedContent);
			}
			if (c != null) c.close();

		}

		e.fromTag = imMessage.getFromTag();

		if (!isGroupMessage) {
			DataHelper.getInstance(instance).saveMessage(e, true);
		} else {
			DataHelper.getInstance(instance).saveGroupMessage(e, true);
		}

		// Own copies with a burn time are checked at once, with the caller ID selecting the direct
		// or group row.
		if (e.messageType == 0 && e.burnAfter > 0) {

			if (TextUtils.isEmpty(e.groupId))
				DataHelper.getDefaultInstance().burnMessageIfNeeded(e.callerId);
			else
				DataHelper.getDefaultInstance().burnGroupMessageIfNeeded(e.callerId);
		}

		addSubscriber(e.number);
		String contact = imMessage.getFromUser();
		String groupID = imMessage.getGroupId();
		String importedMessage = imMessage.getMsgContent().toString();
		String askLocation = "askLocation:{{{";
		int e2E = imMessage.getE2E();
		int isConfideChat = imMessage.getIsConfideChat();

		// A location request is answered only if the contact or group has a recent location
		// accept.
		if (importedMessage.startsWith(askLocation) && importedMessage.endsWith("}}}")) {
			if (groupID.length() == 0) {
				if (DataHelper.getInstance(DialerService.this).hasRecentLocationAccept(contact))
					sendLocation(contact, false, e2E, isConfideChat);
			} else {
				if (DataHelper.getInstance(DialerService.this).hasRecentGroupLocationAccept(groupID))
					sendLocation(groupID, true, e2E, isConfideChat);
			}
		}

		// Signals the UI to show its tab notification after every stored message that reaches this
		// point.
		broadcastSplash("show_tab_notification", "");

		// Only incoming, non-zipped messages can post deferredCall: direct chats always, groups
		// only with one member, confide chats with the contact's name as content and the video
		// flag true.
		if (!textMessageZipped && e.messageType != 0) {
			if (imMessage.getIsConfideChat() != 1) {
				if (isGroupMessage
						&& DataHelper.getDefaultInstance().getGroupMemberCount(imMessage.getGroupId()) == 1) {
					Log.d("Kestrel", "group message received ");
					deferredCall.setParams(imMessage.getFromUser(), e.content, e.groupId, e.e2e, e.editCount, false, -1);
					handler2.post(deferredCall);
					return;
				}
				if (!isGroupMessage) {
					Log.d("Kestrel", "return value for number" + DataHelper.getDefaultInstance().getGroupCreator(e.groupId));
					deferredCall.setParams(e.number, e.content, e.groupId, e.e2e, e.editCount, false, -1);
					handler2.post(deferredCall);
					return;
				}
			} else {

				Log.d("Kestrel", "return value for confide" + DataHelper.getDefaultInstance().getGroupCreator(e.groupId));

				e.content = ContactDataHelper.getContactName(e.number);

				deferredCall.setParams(e.number, e.content, e.groupId, e.e2e, e.editCount, true, -1);
				handler2.post(deferredCall);

			}
		}
	}

	/**
	 * True only when the content both starts with "sendFILE:{{{" and ends with "}}}".
	 */
	private static boolean isFileMessage(ByteArray message) {
		return message.startsWith("sendFILE:{{{")
				&& message.toString().endsWith("}}}");
	}

	/**
	 * Picks the local file for an attachment and starts its receive through MessageSender2,
	 * returning the file at once.
	 */
	private File prepareFile(String callerID, boolean textMessageZipped, boolean isGroupMessage, final String fileName,
							 boolean isConfideMessage) {
		getSharedPreferences("DialerPref", MODE_PRIVATE).getString("username", "");
		getSharedPreferences("DialerPref", MODE_PRIVATE).getString("password", "");

		String localName = localFileName(fileName);
		// Zipped text goes to the received-media directory under a lower-cased name; other files
		// get a fresh file from ProfileManager.
		File file = !textMessageZipped ? ProfileManager.createFreshFile(DialerService.this, localName) : new File(
				ProfileManager.getReceivedMediaDirectory(), localName.toLowerCase());

		// Mode 3 is used for zipped text and 1 otherwise; confide attachments always use
		// non-zipped mode 1.
		if (!isConfideMessage) {
			MessageSender2.receiveFile(fileName, file, callerID, isGroupMessage, DialerService.this,
					DialerService.this, textMessageZipped, textMessageZipped ? 3 : 1);
		} else {
			MessageSender2.receiveFile(fileName, file, callerID, isGroupMessage, DialerService.this,
					DialerService.this, false, 1);
		}

		return file;
	}

	/**
	 * Turns backslashes into slashes and keeps the last element, e.g. "dir\\sub\\pic.jpg" gives
	 * "pic.jpg"; "." and ".." give an empty string.
	 */
	private static String localFileName(String fileName) {
		String name = new File(fileName.replace('\\', '/')).getName();
		if (name.equals("..") || name.equals(".")) {
			return "";
		}
		return name;
	}

	/**
	 * Without location permission nothing is sent; otherwise the fix arrives asynchronously and a
	 * null fix is ignored.
	 */
	private void sendLocation(final String contact, final boolean group, final int e2E, final int isConfideChat) {
		PermissionHelper permissionHelper = PermissionHelper.factory.get(DialerService.this);
		if (permissionHelper.hasLocationPermission())
		{

			LocationFetcher.LocationListener listener = new LocationFetcher.LocationListener() {

				@Override
				public final void onLocation(Location mCurrentLocation) {

					if (mCurrentLocation != null) {
						LatLng latLng = new LatLng(mCurrentLocation.getLatitude()
								, mCurrentLocation.getLongitude());
						double latitude = latLng.latitude;
						double longitude = latLng.longitude;

						// Sends "location:{{lat,lng}}" to the contact or group, e.g.
						// "location:{{23.7,90.4}}", keeping the e2e and confide flags of the
						// request.
						sendMessage(new String[]{contact
										, "location:{{" + latitude + ","
										+ longitude + "}}"},
								group, e2E, isConfideChat);

					}
				}
			};
			new LocationFetcher().requestLocation(DialerService.this, listener);
		}
	}

}
