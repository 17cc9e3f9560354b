/*
 * Acts as the hub between the signalling and profile layers and the app's screens. It turns
 * status, balance, call and signup events into local broadcasts on several intent actions. It
 * saves outgoing chat messages to the database after rewriting file payloads, resolving quoted
 * messages and downloading quoted files when needed. It also plays the incoming ringtone and
 * records a missed-call window while unregistered, then requests that history once registration
 * returns. It replays queued chat-head and message notifications when dialogues stop. State is
 * shared through the static instance, the two pending lists and extraMap, which lets a collapsed
 * file payload be swapped for another text once.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.api.ApiClient;
import com.elvalio.itelmobiledialer.calllog.CallHistoryErrorListener;
import com.elvalio.itelmobiledialer.calllog.CallHistoryRequest;
import com.elvalio.itelmobiledialer.calllog.CallHistoryResponseListener;
import com.elvalio.itelmobiledialer.calllog.CallLogFetcher;
import com.elvalio.itelmobiledialer.calllog.MissedCallHistoryListener;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.MessageEntry;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.dialogues.AlertDialogActivity;
import com.elvalio.itelmobiledialer.download.FileDownloader;
import com.elvalio.itelmobiledialer.e2eencryption.E2EKeyRequester;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.notification.NotificationKeys;
import com.elvalio.itelmobiledialer.notification.NotificationPreferences;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.service.commander.CommandListener;
import com.elvalio.itelmobiledialer.service.gcmservice.GCMMessageReceiver;
import com.elvalio.itelmobiledialer.service.history.HistoryFetcher;
import com.elvalio.itelmobiledialer.signalling.LastContacts;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.AudioHelper;
import com.elvalio.itelmobiledialer.util.FilePathUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.SipStatus;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.io.File;
import java.net.DatagramPacket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import org.json.JSONObject;

public class DialerService extends Service
		implements ProfileManager.DownloadListener, ProfileManager.ResultListener, ProfileManager.PictureSelectListener,
		ProfileManager.ValueListener, CommandListener {

	/**
	 * Volatile so a write from one thread is seen by others without locking.
	 */
	public static volatile boolean isRunning = false;

	public static boolean debugMode = false;
	public static boolean notificationsEnabled = true;
	public static boolean isEnabled = true;

	private String currentNumber;
	public String operatorName;
	HistoryFetcher commandHandler;
	AudioHelper audioHelper;
	private HashMap<String, String> extraMap;
	private NotificationHelper notificationHelper;

	/**
	 * Hands out the static instance rather than the binder's enclosing object, so callers get
	 * whatever instance was last assigned.
	 */
	public final class LocalBinder extends Binder {
		static DialerService getService() {
			return instance;
		}
	}

	boolean busy = false;
	public SharedPreferences prefs;
	public static DialerService instance = null;
	/**
	 * Set to the current time each time registration is reported as gained.
	 */
	private long lastActivityTime;

	/**
	 * Queued chat-head records that stopDialogues shows and then clears.
	 */
	ArrayList<PendingMessage> contactRecords;
	/**
	 * Queued message notifications that stopDialogues shows and then clears.
	 */
	ArrayList<PendingEntry> pendingEntries;

	TagLogger confideChatLogger = new TagLogger("ConfideChat");
	TagLogger messageQuoteLogger = new TagLogger("messageQuote");
	TagLogger fileDebugLogger = new TagLogger("fileDebugLogger");

	/**
	 * One queued chat-head notification, replayed by stopDialogues with type 0 and flag -1.
	 */
	final class PendingMessage {
		String sender;
		String number;
		String callId;
		int kind;
		int flags;

		public PendingMessage(String s, String num, String callId, int type, int flags) {
			this.sender = s;
			this.number = num;
			this.callId = callId;
			this.kind = type;
			this.flags = flags;

		}
	}

	/**
	 * One queued message notification; the constructor's third argument is stored in body.
	 */
	final class PendingEntry {
		String sender;
		String message;
		String body;
		int code;
		int flags;

		public PendingEntry(String s, String msg, String otherNumber, int type, int flags) {
			this.sender = s;
			this.message = msg;
			this.body = otherNumber;
			this.code = type;
			this.flags = flags;

		}
	}

	/**
	 * Reusable call job: setParams must fill the fields before run, which forwards them unchanged
	 * to processCallRequest.
	 */
	final class CallRequest implements Runnable {
		String from;
		String displayName;
		String callId;
		int callType;
		int codec;
		int burnTime;
		boolean isVideo;

		public final void setParams(String s, String s2, String s3, int i, int i2, boolean b, int burnTime) {
			this.from = s;
			this.displayName = s2;
			this.callId = s3;
			this.callType = i;
			this.codec = i2;
			this.isVideo = b;
			this.burnTime = burnTime;
		}

		@Override
		public final void run() {
			processCallRequest(from, displayName, callId, callType, codec, isVideo, burnTime);
		}
	}

	/**
	 * Sends one directory search over UDP and starts a timeout watcher for it.
	 */
	public final class SearchContactRunnable implements Runnable {

		String query;

		public SearchContactRunnable(String query) {
			this.query = query;
		}

		@Override
		public final void run() {
			ContactSearchTask service = sipProvider.contactSearchTask;
			try {
				service.currentQuery = query;
				Log.v("sendLabelRequest", "sendSearchContactRequest " + query);
				// Earlier results are cleared first so the new reply is not mixed with an older
				// query's hits.
				DirectorySearchActivity.searchResults.clear();
				// The timeout is stamped with the send time, so the watcher measures from this
				// request.
				service.timeoutTask = service.new SearchTimeout(System.currentTimeMillis());
				service.searchContactUtil = new SearchContactUtil();
				service.searchText = query;
				// The packet is built into a fixed 1000-byte buffer, and only the returned length
				// is sent.
				byte[] arrayOfByte = new byte[1000];
				int len = service.buildSearchPacket(arrayOfByte, query);
				DatagramPacket packet = new DatagramPacket(arrayOfByte, len);
				packet.setSocketAddress(service.socketManager.serverAddress);
				service.socketManager.send(packet);
				// The watcher thread starts only after the send; if building or sending throws, no
				// timeout runs.
				service.timeoutThread = new Thread(service.timeoutTask);
				service.timeoutThread.start();
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}
	}

	/**
	 * Turns an outgoing message into a MessageEntry and saves it as a group or direct message,
	 * then triggers burn handling for timed messages.
	 */
	public final void handleOutgoingMessage(com.elvalio.itelmobiledialer.newMessaging.Message messageObj) {

		// Messages with an edit count of -1, and remote-file payloads, are not stored here.
		if (messageObj.getEditCount() == -1)
			return;
		if (messageObj.getMsgContent().startsWith("_remoteFile_remoteCallID{{")
				&& messageObj.getMsgContent().toString().endsWith("}}"))
			return;
		MessageEntry localMessageEntry = new MessageEntry();
		fileDebugLogger.log(localMessageEntry.content);

		// A confide file is wrapped as sendFILE:{{{name:::::caption{{text}},remoteCallID{{}}}}} so
		// the collapse below handles both sources the same way.
		if (!TextUtils.isEmpty(messageObj.getConfideFileName())) {
			localMessageEntry.content = "sendFILE:{{{" + messageObj.getConfideFileName() + ":::::caption{{"
					+ messageObj.getMsgContent().toString() + "}},remoteCallID{{}}}}}";
		} else {
			localMessageEntry.content = messageObj.getMsgContent().toString();
		}

		// Collapses a file payload to sendFILE:{{{name:::::caption}}}. Worked example:
		// "sendFILE:{{{a.jpg:::::caption{{hi}},remoteCallID{{}}}}}" becomes
		// "a.jpg:::::caption{{hi}},remoteCallID{{}}" after the two replaces,
		// "a.jpg:::::caption{{hi" after the cut, and "sendFILE:{{{a.jpg:::::hi}}}" at the end.
		if (localMessageEntry.content.startsWith("sendFILE:{{{")
				&& localMessageEntry.content.endsWith("}}}")) {
			String text = localMessageEntry.content.replace("sendFILE:{{{", "").replace("}}}", "");
			if (text.contains(",remote")) {
				// The minus 2 drops the "}}" that closes the caption just before ",remote"; this
				// relies on that exact layout.
				text = text.substring(0, text.indexOf(",remote") - 2);
			}

			text = text.replace("caption{{", "").replace("}}", "");
			localMessageEntry.content = "sendFILE:{{{" + text + "}}}";

			fileDebugLogger.log("handleOutGoingMessage " + text);

			// A matching extraMap entry replaces the collapsed text and is removed, so it applies
			// to one message only.
			if (extraMap.containsKey(text)) {
				localMessageEntry.content = "sendFILE:{{{" + extraMap.get(text) + "}}}";
				extraMap.remove(text);
			}
		}


		localMessageEntry.number = messageObj.getUser();
		localMessageEntry.time = messageObj.getTimeStamp();
		// Outgoing entries are stored with type 0, status 0 and delivery status -1; the burn check
		// below depends on type 0.
		localMessageEntry.type = 0;
		localMessageEntry.status = 0;
		localMessageEntry.deliveryStatus = -1;
		localMessageEntry.callerId = messageObj.getCallID();
		localMessageEntry.groupId = messageObj.getGroupId();
		localMessageEntry.filePath = messageObj.getFilePath();
		localMessageEntry.burnTimeInSec = messageObj.getiTelBurnAfterInSecond();
		localMessageEntry.confideFileName = messageObj.getConfideFileName();

		if (messageObj.getEditCount() > 0) {
			localMessageEntry.editCount = messageObj.getEditCount();
		}

		if (messageObj.getSendInFutureTimeStamp() > 0) {
			localMessageEntry.futureSendTime = messageObj.getSendInFutureTimeStamp();
		}

		localMessageEntry.isEncrypted = messageObj.getE2E();

		localMessageEntry.ocid = messageObj.getOcid(); /*OCID of the current OUTGOING message*/
		localMessageEntry.qcid = messageObj.getQcid(); /*QCID of the current OUTGOING message*/



		// A quote id points at the quoted message's ocid. Quote text comes from that stored row
		// when one exists, and otherwise from the original message on the object.
		if (!TextUtils.isEmpty(messageObj.getQcid())) {
			Cursor cursor = CompositeDb.instance.queryMessagesByOcid(messageObj.getQcid());
			String localText = "";
			if (cursor != null && cursor.moveToFirst()) {
				localText = cursor.getString(cursor.getColumnIndex("content"));
			}
			if (cursor != null) {
				cursor.close();
			}

			if (!TextUtils.isEmpty(localText)) {
				localMessageEntry.quoteData = NetworkUtil.extractQuoteText(localText);
			} else {
				localMessageEntry.quoteData = messageObj.getOrgmessage().toString();
			}
		} else {
			localMessageEntry.quoteData = "";
		}

		// Looks up the quoted row again for its file path. With no row and a file payload in the
		// quote, the file name is taken from the payload and downloaded.
		if (!TextUtils.isEmpty(localMessageEntry.qcid)) {
			Cursor messagesByOcid = CompositeDb.instance.queryMessagesByOcid(localMessageEntry.qcid);

			messageQuoteLogger.logCursor(messagesByOcid);

			if (messagesByOcid != null && messagesByOcid.moveToFirst()) {
				localMessageEntry.quoteMessageFilePath = messagesByOcid.getString(messagesByOcid.getColumnIndex("file_path"));

			} else {
				if (localMessageEntry.quoteData.contains("sendFILE:{{{")) {
					localMessageEntry.quoteMessageFilePath = FilePathUtil.fromFileMessage(localMessageEntry.quoteData);

					// Only a bare file name is downloaded into the download directory; the stored
					// path then becomes the local absolute path even though the download has not
					// finished.
					if (isPlainFileName(localMessageEntry.quoteMessageFilePath.toLowerCase())) {
						File localFile = new File(ProfileManager.getDownloadDirectory(),
								localMessageEntry.quoteMessageFilePath.toLowerCase());

						AppPrefs.getUsername();
						AppPrefs.getPassword();

						// A non-empty group id marks the quote as coming from a group chat for the
						// download.
						boolean isGroupMessage = !TextUtils.isEmpty(messageObj.getGroupId());

						FileDownloader.downloadFile(localMessageEntry.quoteMessageFilePath, localFile, localMessageEntry.qcid, isGroupMessage, this, this, false, 1);
						localMessageEntry.quoteMessageFilePath = localFile.getAbsolutePath();
					}
				}
			}
			if (messagesByOcid != null) {
				messagesByOcid.close();
			}
		}

		localMessageEntry.quoteFromUser = messageObj.getMsgOriginator();

		fileDebugLogger.log("reached just before db entry");

		// For long multipart messages the text is read back from filePath and used as both content
		// and subject when it is non-empty.
		if (messageObj.isMultipartLong() && !TextUtils.isEmpty(localMessageEntry.filePath)) {
			String str2 = ChatService.readMultipartContent(localMessageEntry.filePath);
			if (!TextUtils.isEmpty(str2)) {
				localMessageEntry.content = str2;
				localMessageEntry.subject = str2;
			}

			// A confide file is rewrapped around the multipart text and collapsed as above;
			// filePath switches to the confide path and subject is cleared.
			if (!TextUtils.isEmpty(messageObj.getConfideFileName())) {

				localMessageEntry.content = "sendFILE:{{{" + messageObj.getConfideFileName() + ":::::caption{{"
						+ localMessageEntry.content + "}},remoteCallID{{}}}}}";

				localMessageEntry.filePath = messageObj.getConfideFilePath();

				localMessageEntry.subject = "";

				if (localMessageEntry.content.startsWith("sendFILE:{{{")
						&& localMessageEntry.content.endsWith("}}}")) {
					String text = localMessageEntry.content.replace("sendFILE:{{{", "").replace("}}}", "");
					if (text.contains(",remote")) {
						text = text.substring(0, text.indexOf(",remote") - 2);
					}

					text = text.replace("caption{{", "").replace("}}", "");
					localMessageEntry.content = "sendFILE:{{{" + text + "}}}";

					fileDebugLogger.log("handleOutGoingMessage " + text);

					if (extraMap.containsKey(text)) {
						localMessageEntry.content = "sendFILE:{{{" + extraMap.get(text) + "}}}";
						extraMap.remove(text);
					}
				}

			}
		}
		// Confide when a confide file name is present or the chat flag equals 1.
		localMessageEntry.isConfide = !localMessageEntry.confideFileName.equals("")
				|| (messageObj.getIsConfideChat() == 1);

		localMessageEntry.fromTag = messageObj.getFromTag();
		localMessageEntry.sendOriginalTimestampFlag = messageObj.getSendOriginalTimestampFlag();
		localMessageEntry.lastUpdateTime = messageObj.getOriginalTimestamp();

		// An empty group id means a direct message.
		if (messageObj.getGroupId().length() != 0) {
			DataHelper.getInstance(DialerService.instance).saveGroupMessage(localMessageEntry, true);
		} else {
			DataHelper.getInstance(DialerService.instance).saveMessage(localMessageEntry, true);
		}

		// Burn handling runs only for outgoing entries with a positive burn time, keyed by
		// callerId, with group and direct messages kept apart.
		if (localMessageEntry.type == 0 && localMessageEntry.burnTimeInSec > 0) {
			if(TextUtils.isEmpty(localMessageEntry.groupId)) {
				DataHelper.getDefaultInstance().burnMessageIfNeeded(localMessageEntry.callerId);
			} else {
				DataHelper.getDefaultInstance().burnGroupMessageIfNeeded(localMessageEntry.callerId);
			}
		}
	}

	/**
	 * Accepts a name with no directory part. For example "photo.jpg" passes, while "../x" fails
	 * because getName gives "x"; ".", ".." and empty names are rejected.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	/**
	 * NEW_TASK is needed because the activity is started from a service context.
	 */
	private void showAlertDialog(String message) {
		Intent intent = new Intent(this, AlertDialogActivity.class);
		intent.putExtra("message", message);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public final void sendUpdateInfo(String value) {

		broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_info", value);
	}

	/**
	 * Tracks when the user goes unregistered so that missed calls can be fetched once registration
	 * returns, then broadcasts the status text.
	 */
	public final void showRegistrationStatus(String status) {

		// This branch runs when the status differs from status text 2 and the registration state
		// is non-zero. Otherwise the else branch records the start of the gap.
		if (status.compareTo(getStatusText(2)) != 0 && SipStatus.registrationState != 0) {
			if (status.compareTo(getStatusText(3)) == 0 && SipStatus.registrationState != 0) {

				// A zero stored time means no gap was recorded, so no history is requested.
				if (PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0) != 0) {

					CallLogFetcher callLogger = new CallLogFetcher();

					String call_failed_for_missed_call_url = ProfileManager.clientCallHistoryUrl;

					TimeZone timeZone = TimeZone.getDefault();
					int timeOffset = timeZone.getOffset(15L);
					System.out.println("Offset value:" + timeOffset);

					// The pattern puts a literal "%20" between date and time, the URL-encoded
					// space, since '%' and digits are not pattern letters.
					SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
					Date fromDate = new Date(PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0));

					long nowInMillis = System.currentTimeMillis();
					Date nowDate = new Date(nowInMillis);

					HashMap<String, String> localHashMap = new HashMap<>();
					localHashMap.put("service_type", "1");
					localHashMap.put("from_time", localSimpleDateFormat.format(fromDate));
					localHashMap.put("to_time", localSimpleDateFormat.format(nowDate));
					// current_time is the current epoch milliseconds plus the default zone's
					// offset.
					localHashMap.put("current_time", String.valueOf(System.currentTimeMillis() + timeZone.getOffset(15L)));
					localHashMap.put("callType", "INCOMING");
					localHashMap.put("callStatus", "FAILED");

					AppPrefs.getTimeAdjustment();
					System.currentTimeMillis();

					ApiClient.getInstance().sendRequest(localHashMap, new MissedCallHistoryListener(callLogger, this));

					new CallHistoryRequest(callLogger, call_failed_for_missed_call_url,
							new CallHistoryResponseListener(callLogger, this, call_failed_for_missed_call_url), new CallHistoryErrorListener(callLogger));

					ToastUtil.log("getData url: registered time before :" + PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0));
					// The stored time is reset to 0 after the request, so the same gap is not
					// fetched twice.
					PreferenceStore.putLong("FROM_TIME_FOR_MISSED_CALL", 0);
					ToastUtil.log("getData url: registered time after :" + PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0));
				}
				ToastUtil.log("getData url: registered time inside else if :" + PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0));
			}

		} else {
			// The time is set only while it is 0, so repeated unregistered reports keep the
			// earliest start. The stored value includes the app's time adjustment.
			if (PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0) == 0) {
				PreferenceStore.putLong("FROM_TIME_FOR_MISSED_CALL", System.currentTimeMillis() + AppPrefs.getTimeAdjustment());
			}
			ToastUtil.log("getData url: unregistered time :" + PreferenceStore.getLong("FROM_TIME_FOR_MISSED_CALL", 0));

		}

		broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_display_status", status);
	}

	/**
	 * Broadcasts the registration flag as a boolean extra. Gaining registration stamps activity
	 * time and republishes operator info; losing it passes the current time to updateCallTime.
	 */
	public final void onRegistrationChanged(boolean isRegistered) {

		System.out.println("BalanceStr - 2");
		Intent localIntent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		localIntent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", isRegistered);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
		if (isRegistered) {
			lastActivityTime = System.currentTimeMillis();
			broadcastOperatorInfo();

		} else {
			updateCallTime(System.currentTimeMillis());
		}
	}

	public final void notifyNumberCleared() {
		broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_number", "");
	}

	/**
	 * Starts ringing once; the static isRinging flag makes later calls do nothing until it is
	 * reset elsewhere.
	 */
	public final void playRingtone(String callId) {
		AudioHelper audio = audioHelper;
		if (!AudioHelper.isRinging) {
			AudioHelper.isRinging = true;
			NotificationKeys incomingKeys = new NotificationKeys(callId, "0");
			NotificationKeys defaultKeys = new NotificationKeys("", "");
			// The ringtone is looked up under this call's key, then under the default key, then
			// the app default.
			String ringtone = NotificationPreferences.getString(incomingKeys.ringtoneKey,
					NotificationPreferences.getString(defaultKeys.ringtoneKey, AudioHelper.getDefaultRingtone()));
			Uri ringtoneUri = Uri.parse(ringtone);
			// Bluetooth uses SCO in MODE_NORMAL (0); otherwise it uses MODE_RINGTONE (1) with the
			// speaker on.
			if (NetworkUtil.isBluetoothConnected()) {
				audio.audioManager.setBluetoothScoOn(true);
				audio.audioManager.startBluetoothSco();
				audio.audioManager.setMode(0);
			} else {
				audio.audioManager.setMode(1);
				audio.audioManager.setSpeakerphoneOn(true);
			}
			audio.ringtone = RingtoneManager.getRingtone(AppContextHolder.getInstance().context, ringtoneUri);
			// Looping and volume on Ringtone are only available from API 28, so older devices rely
			// on ringRunnable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				audio.ringtone.setLooping(true);
				audio.ringtone.setVolume(1.0F);
			}
			audio.handler.post(audio.ringRunnable);
			// Vibration follows the same per-call then default key order, defaulting to 1; 0 turns
			// it off. Repeat index 0 loops the pattern until cancelled.
			int vibrationMode = NotificationPreferences.getInt(incomingKeys.vibrateCallKey,
					NotificationPreferences.getInt(defaultKeys.vibrateCallKey, 1));
			if (vibrationMode != 0) {
				audio.vibrator.vibrate(AudioHelper.getVibrationPattern(vibrationMode), 0);
			}
		}
	}

	public final void setSpeakerMode(boolean isOn) {
		audioHelper.setSpeakerMode(isOn);
	}

	/**
	 * Only balance-server or other sources are saved; any other source saves "0.00", yet the given
	 * string is still broadcast.
	 */
	public final void updateBalance(String balanceStr, SIPProvider.BalanceSource balanceSource) {

		if (balanceSource.equals(SIPProvider.BalanceSource.BALANCE_SERVER) || balanceSource
				.equals(SIPProvider.BalanceSource.OTHERS)) {
			ToastUtil.log("updateBalance");
			AppPrefs.setBalance(balanceStr);
			System.out.println("BalanceStr DialerService called update blance: " + balanceStr);
		} else {
			AppPrefs.setBalance("0.00");
		}

		broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_balance", balanceStr);
	}

	public final void showNumber(String number) {
		broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_number", number);
	}

	public final void notifyOperatorWebsite() {
		broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_operator_website", "");
	}

	public final void requestOperatorInfo() {
		broadcastSplash("get_operator", "");
	}

	/**
	 * All dialpad updates share one action and differ only by the extra key.
	 */
	public final void broadcastDialpadExtra(String key, String value) {
		System.out.println("BalanceStr - 1");
		Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public final void broadcastDialerExtra(String key, String value) {
		Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Sends a String array extra on the dialer action.
	 */
	private void broadcastDialerArray(String key, String[] values) {
		Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
		intent.putExtra(key, values);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Empty numbers and the user's own caller id are ignored. Others are saved and then have their
	 * E2E nonce fetched.
	 */
	public final void addSubscriber(String number) {
		Log.w("DialerService", "addSubsriber: " + number);
		if (number.length() <= 0 || number.equals(getCallerId()))
			return;

		DataHelper.getInstance(this).addSubscriber(number);

		E2EKeyRequester.fetchBuddyNonce(this, number);
	}

	final void broadcastDidForwardResult(boolean success) {
		Log.d("DIDTEST", "sendDIDForwardSuccessFailure :" + success);
		Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
		intent.putExtra("DID_FORWARD_SUCCESS_FAILURE", success);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastProgress(String callerId, String progress) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.progressintent");
		intent.putExtra("CALLER_ID", callerId);
		intent.putExtra("PROGRESS", progress);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Copies the temporary PIN into the password with a synchronous commit before the success
	 * broadcast, so receivers read the new password.
	 */
	public final void onSignupSuccess() {
		String pin = prefs.getString("TEMP_PIN", "");
		prefs.edit().putString("password", pin).commit();
		broadcastSignup("requesttype", "success");
	}

	public final void onSignupFailed(String response) {
		broadcastSignup("signup_failed", response);
	}

	public final void onSmsAck() {
		broadcastSignup("requesttype", "sms_ack");
	}

	private void broadcastSignup(String key, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastSplash(String key, String value) {
		Intent localIntent = new Intent("splash_intent");
		localIntent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}

	/**
	 * Broadcasts the operator name, and sends currentNumber under the operator_website key.
	 */
	private void broadcastOperatorInfo() {
		Intent localIntent = new Intent("splash_intent");
		localIntent.putExtra("operator_name", operatorName);
		localIntent.putExtra("operator_website", currentNumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}

	/**
	 * Tells dialogs to stop, then replays and clears every queued chat-head and notification so
	 * none is shown twice.
	 */
	public final void stopDialogues() {
		broadcastDialerExtra("stop_dialogue", "");
		if (contactRecords != null)
		{
			Iterator localIterator2 = contactRecords.iterator();
			while (localIterator2.hasNext())
			{
				PendingMessage localPendingMessage = (PendingMessage)localIterator2.next();
				showChatHeadNotification(localPendingMessage.sender, localPendingMessage.number, localPendingMessage.callId, 0, -1);
			}
			contactRecords.clear();
		}
		if (pendingEntries != null)
		{
			Iterator localIterator = pendingEntries.iterator();
			while (localIterator.hasNext())
			{
				PendingEntry localPendingEntry = (PendingEntry)localIterator.next();
				notificationHelper = NotificationHelper.getInstance(this);
				notificationHelper.showNotification(((DialerService.PendingEntry)localPendingEntry).sender, ((DialerService.PendingEntry)localPendingEntry).message, ((DialerService.PendingEntry)localPendingEntry).body, 0, false, -1);
			}
			pendingEntries.clear();
		}
	}

    /**
     * Clears call notifications and foreground state and notifies the screens. It then sends
     * {"cup":1} to the other terminal.
     */
    public final void endCall()
    {
      dismissCallNotifications();
      stopForeground(true);
      dismissCallNotifications();
      broadcastDialerExtra("call_finish", "Call End");
      broadcastSplash("show_tab_notification", "");

		try
		{
			HashMap map = new HashMap();
			map.put("cup", 1);
			JSONObject localJSONObject = new JSONObject(map);
			sendInterTerminalMessage(localJSONObject.toString());


		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
      // A call started from a push message leaves a pending flag; it is cleared and the service
      // stops itself.
      if (GCMMessageReceiver.audioCallPending)
      {
        GCMMessageReceiver.audioCallPending = false;
        stopSelf();
      }
    }

	/**
	 * Sends the value alone and as a [callId, value] pair, so listeners can tell calls apart;
	 * updateCallStatus does the same.
	 */
	public  final void updateDisplayDuration(String callId, String duration) {
		broadcastDialerExtra("display_duration", duration);
		broadcastDialerArray("display_duration_callid", new String[]{callId, duration});
	}

	public final void updateCallStatus(String callId, String status) {
		broadcastDialerExtra("display_status", status);
		broadcastDialerArray("display_status_callid", new String[]{callId, status});
	}

	final class SubscribeTask extends AsyncTask<String, Integer, Object> {

		private SubscribeTask() {
		}

		@Override
		protected final Object doInBackground(String... params) {
			return subscribe();
		}

		@Override
		protected final void onPostExecute(Object localVoid) {
			super.onPostExecute((Void) localVoid);
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Loads saved contacts off the main thread, then wakes one thread waiting on
		 * LastContacts.lock. Any failure while notifying is ignored.
		 */
		private Void subscribe() {

			LastContacts.savedContacts = LastContacts.readSavedContacts(DialerService.this);
			Log.i("SubscribeThread", "lastContacts size : " + LastContacts.lastContacts.size());
			try {
				synchronized (LastContacts.lock) {
					LastContacts.lock.notify();
				}
			} catch (Exception localException) {
			}
			return null;
		}
	}

}
