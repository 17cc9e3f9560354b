/*
 * Runs the dialer as an Android service that wires a shared SIPProvider into the call, block-sync,
 * command, chat and message-queue collaborators and then starts it. Static helpers take the
 * service explicitly; most hand network work to one of two executors, or are dispatched from
 * ServiceHandler by message code. Call, hold and registration state is kept in static fields that
 * other classes read and write. ProviderUpdater must run before helpers that dereference
 * sipProvider or its signalingManager. Outgoing files are compressed on a background task and then
 * sent over RTP or uploaded.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.api.MessageSender2;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.call.AVConferenceCallActivity;
import com.elvalio.itelmobiledialer.dialer.call.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.e2eencryption.E2ERequestSender;
import com.elvalio.itelmobiledialer.ims.media.MediaTypeUtil;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.queue.SipSessionManager;
import com.elvalio.itelmobiledialer.service.commander.CommandListener;
import com.elvalio.itelmobiledialer.service.history.HistoryFetcher;
import com.elvalio.itelmobiledialer.service.model.BlockSyncManager;
import com.elvalio.itelmobiledialer.service.verification.CallManager;
import com.elvalio.itelmobiledialer.signalling.LastContacts;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSessionManager;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.FileUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.video.VideoCompressor;
import com.elvalio.itelmobiledialer.websocket.WebSocketSignallingManager;

import java.io.File;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import org.json.JSONException;
import org.json.JSONObject;

public class DialerService extends Service
	implements ProfileManager.DownloadListener,
	ProfileManager.ResultListener, ProfileManager.PictureSelectListener,
	ProfileManager.ValueListener, CommandListener {

	public static MediaSession mediaSession;

	private static volatile WebSocketSignallingManager webSocketManager;

	/**
	 * Evaluated when the class is first loaded, so AppContextHolder.context must already be set by
	 * then, or class initialisation fails.
	 */
	public static String billingUrl = AppContextHolder.context.getString(com.countrycom.bubbletone.R.string.billingUrl);

	public static boolean reregisterOnErrorCode = false;

	public static volatile boolean isRunning = false;

	public static int registerExpirySeconds = 120;
	public static boolean imEnabled = true;
	public static boolean debugMode = false;
	public static boolean notificationsEnabled = true;
	public static boolean isEnabled = true;

	public static DialerService instance = null;

	public static boolean commandHandlerEnabled = true;

	/**
	 * Cleared each time an outgoing call is started through startOutgoingCall or
	 * startOutgoingCallWithCode.
	 */
	public static volatile ArrayList<String> pendingNumbers = new ArrayList<>();

	public static boolean isIncoming = false;
	/**
	 * Set by CallStateListener: true as soon as the phone leaves idle, false again two seconds
	 * after it returns to idle.
	 */
	public static volatile boolean callInProgress = false;

	ServiceMonitor serviceMonitor;

	BlockSyncManager blockSyncManager;

	CallManager callManager;

	HistoryFetcher commandHandler;

	Handler mainHandler;

	ExecutorService executor;

	private ExecutorService messageExecutor;

	SIPProvider sipProvider;

	public ServiceHandler serviceHandler = null;

	boolean isStarted = false;

	long lastRequestTime = 0L;

	/**
	 * Sends request code 103 with an empty payload; it does nothing until a provider exists.
	 */
	Runnable cancelTask = new Runnable() {
		@Override
		public final void run() {
			if (DialerService.this.sipProvider != null) {
				DialerService.this.sipProvider.signalingManager.sendRequest(103, "");
			}
		}
	};

	TagLogger fileDebugLogger = new TagLogger("fileDebugLogger");

	/**
	 * Shows only one prompt: the not-registered toast wins, and the SMS prompt appears only when
	 * an SMS server address is set but its port is 0.
	 */
	static void checkSmsAvailability(DialerService service) {
		if (!SIPProvider.isRegistered) {
			ToastUtil.showToast(AppContextHolder.context.getString(com.countrycom.bubbletone.R.string.dialer_not_registered));
			return;
		}
		SIPProvider sipProvider = service.sipProvider;
		if (sipProvider != null && sipProvider.smsServerAddress != null
				&& service.sipProvider.smsServerAddress.getPort() == 0) {
			ToastUtil.showMessage(service.getText(com.countrycom.bubbletone.R.string.sms_missing_prompt).toString());
		}
	}

	/**
	 * Clears the shown balance with an empty string first, so the old value is gone while the
	 * fresh request is pending.
	 */
	static void resetBalance(DialerService service) {
		service.updateBalance("", SIPProvider.BalanceSource.OTHERS);
		SIPProvider sipProvider = service.sipProvider;
		if (sipProvider != null) {
			sipProvider.requestBalance();
		}
	}

	static void sendHoldFlag(DialerService service, int holdStatus) {
		// Collections.list copies the session keys into a new list, so sessions added or removed
		// while holds are sent do not disturb the loop.
		for (String callId : Collections.list(CallSessionManager.getExistingInstance().sessions.keys())) {
			service.sendHoldRequest(callId, holdStatus);
			Log.i("CallManager", "sendHoldFlag for " + callId + " is holdStatus: " + (holdStatus == 1));
		}
	}

	static void loadContactsAsync(DialerService service) {
		// All the submit helpers below return at once; the work runs later on executor or
		// messageExecutor.
		service.executor.execute(() -> service.loadContacts());
	}

	static void runSyncTask(DialerService service) {
		service.executor.execute(new SyncTask(service));
	}

	static void runLookupTask(DialerService service, String text) {
		service.executor.execute(new LookupTask(service, text));
	}

	static void runRefreshTask(DialerService service) {
		service.executor.execute(new RefreshTask(service));
	}

	static void sendMessageAsync(DialerService service, String number, String message) {
		String formattedNumber = NetworkUtil.formatNumber(number, service.getLoginNumber());
		Log.i("DialerPref", formattedNumber);
		service.messageExecutor.execute(() -> service.sendMessage(message, formattedNumber));
	}

	static void sendInviteAsync(DialerService service, String number, boolean flag) {
		String formattedNumber = NetworkUtil.formatNumber(number, service.getLoginNumber());
		// Built on the caller's thread from the call-id prefix, the login number and
		// System.nanoTime(), so two invites sent in a row get different ids.
		String requestId = NetworkUtil.getCallIdPrefix() + service.getLoginNumber() + System.nanoTime();
		service.messageExecutor.execute(() -> service.sendInvite(requestId, formattedNumber, flag));
	}

	static void syncGroupsAsync(DialerService service) {
		service.messageExecutor.execute(() -> service.syncGroups());
	}

	static void syncMessagesAsync(DialerService service) {
		service.messageExecutor.execute(() -> service.syncMessages());
	}

	static void sendDeliveryReportAsync(DialerService service, String first, String second) {
		// The lambda passes second before first to sendDeliveryReport; callers must order their
		// arguments to match. The seen-report helper below does the same.
		service.messageExecutor.execute(() -> service.sendDeliveryReport(second, first));
	}

	static void sendSeenReportAsync(DialerService service, String first, String second) {
		service.messageExecutor.execute(() -> service.sendSeenReport(second, first));
	}

	static void startOutgoingCall(DialerService service, String number, String roomId, boolean isVideo) {
		String formattedNumber = NetworkUtil.formatNumber(number, service.getLoginNumber());
		pendingNumbers.clear();
		Log.i("DialerPref", formattedNumber);
		// The invite goes out on messageExecutor, but the call log below is written at once on the
		// caller's thread, so the log entry may exist before the invite is sent.
		service.messageExecutor.execute(() -> service.sendCallInvite(roomId, formattedNumber, isVideo));
		service.saveCallLog("outgoing", formattedNumber, roomId, isVideo);
	}

	static void startOutgoingCallWithCode(DialerService service, String number, String roomId) {
		String formattedNumber = NetworkUtil.formatNumber(number, service.getLoginNumber());
		pendingNumbers.clear();
		Log.i("DialerPref", formattedNumber);
		service.messageExecutor.execute(() -> service.sendCallRequest(roomId, formattedNumber, false));
		// The fixed code "264" is passed unchanged to the call log.
		service.saveCallLogWithCode("outgoing", formattedNumber, roomId, "264");
	}

	static void sendHangupAsync(DialerService service, String roomId) {
		service.messageExecutor.execute(() -> service.sendHangup(roomId));
	}

	static void openConferenceCall(DialerService service, String dataType, String roomId, String data,
			boolean isOutgoing, int videoStatus) {
		// When WebSocket IM is not available the method does nothing: no activity, ringtone or
		// notification.
		if (SIPProvider.getInstance().isWSIMAvailable()) {
			Intent intent = new Intent(service, AVConferenceCallActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("org.appspot.apprtc.WEBSOCKET_DATA", data);
			intent.putExtra("org.appspot.apprtc.WEBSOCKET_DATA_TYPE", dataType);
			intent.putExtra("roomid", roomId);
			intent.putExtra("isoutgoingcall", isOutgoing);
			intent.putExtra("login_number", service.getLoginNumber());
			intent.putExtra("video_status", videoStatus);
			service.startActivity(intent);
			// incoming calls also ring and show a notification
			if (!isOutgoing) {
				service.playRingtone(roomId);
				service.showCallNotification(roomId, 2, intent);
			}
		}
	}

	static void leaveConferenceAsync(DialerService service, String roomId) {
		service.messageExecutor.execute(() -> service.leaveConference(roomId));
	}

	/**
	 * A result of 1 stores status 200 and refreshes the tab badge. Any other value, 0 included,
	 * stores 404 with no UI update. The static instance is used for DataHelper, not the service
	 * argument.
	 */
	static void onMessageStatus(DialerService service, String messageId, int result) {
		if (result == 1) {
			DataHelper.getInstance(instance).updateMessageStatus(messageId, 200);
			service.notifyUi("show_tab_notification", "");
			return;
		}
		DataHelper.getInstance(instance).updateMessageStatus(messageId, 404);
	}

	/**
	 * Silently drops the message when no WebSocket manager exists. Text that is not valid JSON is
	 * logged and dropped.
	 */
	static void sendWsVideoMessage(String message) {
		Log.w("DialerService", "WSSignallingManager sendWSVideoMessage wsCallManager:" + webSocketManager);
		if (webSocketManager != null) {
			try {
				webSocketManager.send(new JSONObject(message));
				return;
			} catch (JSONException e) {
				e.printStackTrace();
				Log.w("DialerService", "WSSignallingManager Exception: ", e);
				return;
			}
		}
	}

	static void stopVideoHandler(DialerService service) {
		SIPProvider sipProvider = service.sipProvider;
		if (sipProvider != null && sipProvider.videoHandler != null) {
			sipProvider.videoHandler.stop();
		}
	}

	/**
	 * numbers must hold at least two entries; the second is passed on as is, and nothing happens
	 * when the first is null or empty.
	 */
	static void makeCall(DialerService service, String[] numbers, boolean isVideo, int callType, int flag) {
		if (numbers[0] != null && numbers[0].length() != 0) {
			service.sipProvider.makeCall(numbers[0], numbers[1], isVideo, callType, flag);
		}
	}

	static void broadcastMessage(DialerService service, String key, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
	}

	static void forwardWsMessage(DialerService service, String message) {
		// the call screen is not up yet, so keep the message for it
		if (CallFrameGUIActivityAppRTC.isRunning) {
			Intent intent = new Intent("INTENT_FROM_WS_VIDEO");
			intent.putExtra("apprtc.WS_MESSAGE", message);
			LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
			return;
		}
		CallFrameGUIActivityAppRTC.pendingWsMessages.add(message);
	}

	/**
	 * Runs compressAndSend off the main thread; the pre- and post-execute hooks add nothing to the
	 * base behaviour.
	 */
	final class FileCompressorTask extends AsyncTask<String, Void, String> {
		/**
		 * Keeps the path as given, before compression, so the database can store both the sent
		 * file and its source.
		 */
		String lastCompressionPath;
		FileSendingType sendingType;

		@Override
		protected final String doInBackground(String... objects) {
			return compressAndSend(objects);
		}

		@Override
		protected final void onPostExecute(String s) {
			super.onPostExecute(s);
		}

		public FileCompressorTask(FileSendingType sendingType) {
			this.sendingType = sendingType;
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * objects must hold at least seven strings in the order read below; name must be non-null
		 * and connectionid a decimal integer, or the task throws. It returns the path that was
		 * actually sent.
		 */
		private String compressAndSend(String... objects) {
			fileDebugLogger.log("FileCompressorAsyncTask doInBackground");
			String from = objects[0];
			String to = objects[1];
			String filePath = objects[2];
			String caption = objects[3];
			String messageid = objects[4];
			String connectionid = objects[5];
			String name = objects[6];
			lastCompressionPath = filePath;

			File file = new File(filePath);
			String extension = FileUtil.getExtension(lastCompressionPath);
			Log.e("compress", "mimeType: "
					+ (extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null));
			Log.e("compress", " " + MediaTypeUtil.getMediaType(file));

			// 100: image, 101: video
			if (MediaTypeUtil.getMediaType(file) == 100 && !MediaTypeUtil.getMimeType(file).contains("gif")) {
				try {
					onValue(messageid, getString(com.countrycom.bubbletone.R.string.compressing));
					com.iceteck.silicompressorr.a.a(DialerService.this);
					String filePath2 = com.iceteck.silicompressorr.a.a(file.getAbsolutePath(),
							ProfileManager.getCompressDirectory(DialerService.this));
					File compressedFile = new File(filePath2);
					// The compressed file is used only if it exists, is readable and is non-empty;
					// otherwise the original path stays.
					if (compressedFile.exists() && compressedFile.canRead() && compressedFile.length() > 0L) {
						filePath = compressedFile.getAbsolutePath();
					}
				} catch (Exception e) {
					e.printStackTrace();
					filePath = objects[2];
				}
			} else if (MediaTypeUtil.getMediaType(file) == 101) {
				try {
					Log.e("HTTP", " compressing");
					onValue(messageid, getString(com.countrycom.bubbletone.R.string.compressing));
					filePath = VideoCompressor.getInstance().compress(objects[2]);
				} catch (Exception e) {
					e.printStackTrace();
					filePath = objects[2];
				}
			}

			// Covers a compressor that returns null instead of throwing, so a path is always
			// available for sending.
			if (filePath == null) {
				filePath = objects[2];
			}

			// The name value "isCaptionConfide" forces the upload branch even when RTP sending was
			// chosen.
			if (sendingType == FileSendingType.FILE_SENDING_USING_RTP && !name.equals("isCaptionConfide")) {
				fileDebugLogger.log("FileCompressorAsyncTask doInBackground FILE_SENDING_USING_RTP");
				sipProvider.rtpFileSender.sendFile(from, filePath);
			} else {
				fileDebugLogger.log("FileCompressorAsyncTask doInBackground ProfilePicUploadDownloadHelper diye sending file");
				getSharedPreferences("DialerPref", 0).getString("username", "");
				getSharedPreferences("DialerPref", 0).getString("password", "");
				// A non-empty recipient stores the file info with true; an empty or null recipient
				// stores false, unless name is "isCaptionConfide", in which case nothing is
				// stored.
				if (to != null && to.length() > 0) {
					DataHelper.getInstance(instance).updateFileInfo(messageid, true, filePath, lastCompressionPath);
				} else if (!name.equals("isCaptionConfide")) {
					DataHelper.getInstance(instance).updateFileInfo(messageid, false, filePath, lastCompressionPath);
				}
				onValue(messageid, "0%");
				int typeFile = Integer.parseInt(connectionid);
				DialerService service = DialerService.this;
				// The service is passed twice because it implements the ProfileManager listener
				// interfaces that receive upload progress and results.
				MessageSender2.uploadFile(from, to, filePath, caption, messageid, typeFile, name, null, service, service);
			}
			return filePath;
		}
	}

	public enum FileSendingType {
		FILE_SENDING_USING_RTP, FILE_SENDING_USING_HTTP
	}

	public final class SearchContactRunnable implements Runnable {
		String text;

		public SearchContactRunnable(String text) {
			this.text = text;
		}

		@Override
		public final void run() {
			// Requires sipProvider to be set; otherwise the null dereference happens here, outside
			// the try block.
			SignalingManager manager = DialerService.this.sipProvider.signalingManager;
			String searchText = text;
			try {
				manager.lastSearchText = searchText;
				Log.v("sendLabelRequest", "sendSearchContactRequest ".concat(String.valueOf(searchText)));
				DirectorySearchActivity.searchResults.clear();
				// The timeout is stamped with the current time before sending, and its thread
				// starts only after the packet is sent, so a send failure leaves no timeout
				// running.
				manager.searchTimeout = manager.new SearchTimeout(System.currentTimeMillis());
				manager.searchContactUtil = new SearchContactUtil();
				manager.searchText = searchText;
				// The search packet is built into a 1000-byte buffer and only the returned length
				// is sent.
				byte[] buffer = new byte[1000];
				int length = manager.buildSearchPacket(buffer, searchText);
				DatagramPacket packet = new DatagramPacket(buffer, length);
				packet.setSocketAddress(manager.transport.serverAddress);
				manager.transport.send(packet);
				manager.searchThread = new Thread(manager.searchTimeout);
				manager.searchThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	final class PendingMessage {
		String to;
		String from;
		String message;
		int type;
		int flag;

		public PendingMessage(String to, String from, String message, int type, int flag) {
			this.to = to;
			this.from = from;
			this.message = message;
			this.type = type;
			this.flag = flag;
		}
	}

	final class PendingEntry {
		String to;
		String from;
		String display_name;
		int code;
		int troopFlag;

		public PendingEntry(String to, String from, String display_name, int code, int troopFlag) {
			this.to = to;
			this.from = from;
			this.display_name = display_name;
			this.code = code;
			this.troopFlag = troopFlag;
		}
	}

	public enum CallConnectedFrom {
		ACCEPT, M200OK
	}

	/**
	 * Reusable: setParams overwrites every field, so it must be called before each run.
	 */
	final class CallRequest implements Runnable {
		String from;
		String to;
		String callid;
		int callType;
		int isTls;
		int burnTime;
		boolean isVideoCall;

		public final void setParams(String from, String to, String callid, int callType, int isTls, boolean isVideoCall, int burnTime) {
			this.from = from;
			this.to = to;
			this.callid = callid;
			this.callType = callType;
			this.isTls = isTls;
			this.isVideoCall = isVideoCall;
			this.burnTime = burnTime;
		}

		@Override
		public final void run() {
			DialerService.this.placeCall(from, to, callid, callType, isTls, isVideoCall, burnTime);
		}
	}

	final class SubscribeTask extends AsyncTask<Object, Void, Void> {
		private SubscribeTask() {
		}

		@Override
		protected final Void doInBackground(Object... objects) {
			return subscribe();
		}

		@Override
		protected final void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Loads the subscription list first, then wakes one thread waiting on LastContacts.lock,
		 * so that thread sees the loaded list.
		 */
		private Void subscribe() {
			LastContacts.subscriptionList = LastContacts.load(DialerService.this);
			Log.i("SubscribeThread", "lastContacts size : " + LastContacts.lastContacts.size());
			try {
				synchronized (LastContacts.lock) {
					LastContacts.lock.notify();
				}
			} catch (Exception e) {
			}
			return null;
		}
	}

	/**
	 * The provider is created only once and then handed to each collaborator; start() comes last
	 * so every collaborator is wired before the provider begins work.
	 */
	public final class ProviderUpdater implements Runnable {
		@Override
		public final void run() {
			if (sipProvider == null) {
				sipProvider = SIPProvider.create(DialerService.this);
			}

			E2ERequestSender.provider = sipProvider;

			ChatService.sipProvider = sipProvider;

			// Without the permission, blockSyncManager may still be null, and that null is handed
			// to the signalling manager below.
			if (PermissionHelper.PermissionChecker.with(DialerService.this).isGranted()) {
				if (blockSyncManager == null) {
					blockSyncManager = new BlockSyncManager(DialerService.this);
				}
				blockSyncManager.sipProvider = sipProvider;
			}

			sipProvider.signalingManager.blockSyncManager = blockSyncManager;

			MessageQueue.getInstance().sipProvider = sipProvider;

			// callManager must already exist; it is dereferenced without a check.
			CallManager manager = callManager;
			SIPProvider provider = sipProvider;
			manager.logger.log("updateSipProvider");
			manager.sipProvider = provider;
			sipProvider.signalingManager.callManager = callManager;

			// When the flag is off, commandHandler is neither given the provider nor attached to
			// the signalling manager.
			if (commandHandlerEnabled) {
				commandHandler.sipProvider = sipProvider;
				sipProvider.signalingManager.commandHandler = commandHandler;
			}

			SipSessionManager.Companion companion = SipSessionManager.Companion;
			companion.init();
			SipSessionManager.setSipProvider(sipProvider);

			sipProvider.start();
		}
	}

	final class CallStateListener extends PhoneStateListener {
		private CallStateListener() {
		}

		@Override
		public final void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			// serviceHandler must be set before the first idle event, since the delayed reset is
			// posted on it.
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				serviceHandler.postDelayed(() -> resetCallFlag(), 2000L);
			} else {
				callInProgress = true;
			}

			// Going off-hook ends any conference first, whether or not a SIP call is connected.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				sendConferenceExit();
			}

			// hold the ongoing SIP calls while a GSM call is active, resume them afterwards
			if (state == TelephonyManager.CALL_STATE_OFFHOOK && sipProvider != null) {
				// Hold is sent only when a SIP call is connected; after this return the idle check
				// below is skipped.
				if (SIPProvider.callState == CallState._200_OK) {
					sipProvider.gsmCallActive = true;
					sendHoldFlag(DialerService.this, 1);
					return;
				}
			}
			if (state == TelephonyManager.CALL_STATE_IDLE && sipProvider != null) {
				if (SIPProvider.callState == CallState._200_OK) {
					sipProvider.gsmCallActive = false;
					sendHoldFlag(DialerService.this, 0);
				}
			}
		}

		private void resetCallFlag() {
			callInProgress = false;
		}
	}

	public static final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
			// Codes 1, 15 and 16 all restart registration and differ only in the last two
			// arguments: (0, false), (1, false) and (0, true). For codes 1, 3, 13, 14, 15 and 16
			// msg.obj must be a String. Code 12 is consumed with no action, and unknown codes go
			// to Handler's default handling.
			switch (msg.what) {
				case 1:
					DialerService.restartRegistration(instance, (String) msg.obj, 0, false);
					return;

				case 2:
					DialerService.checkSmsAvailability(instance);
					return;

				case 3:
					DialerService.searchContact(instance, (String) msg.obj);
					return;

				case 7:
					// Only this case checks instance for null; the others pass it on as is.
					if (instance != null) {
						instance.stopSelf();
						Log.i("DialerPref", "service stopped");
					}
					return;

				case 10:
					DialerService.getBilling(instance);
					return;

				case 11:
					DialerService.resetBalance(instance);
					return;

				case 12:
					return;

				case 13:
					DialerService.processCommand(instance, (String) msg.obj);
					return;

				case 14:
					DialerService.getBalance(instance, (String) msg.obj);
					return;

				case 15:
					DialerService.restartRegistration(instance, (String) msg.obj, 1, false);
					return;

				case 16:
					DialerService.restartRegistration(instance, (String) msg.obj, 0, true);
					return;

				default:
					super.handleMessage(msg);
			}
		}
	}

	public final class LocalBinder extends Binder {
		/**
		 * Returns the static instance, not the enclosing service, so it can be null before the
		 * service sets it.
		 */
		DialerService getService() {
			return DialerService.instance;
		}
	}
}
