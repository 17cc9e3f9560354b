/*
 * Queues, sends and retries instant messages as SIP packets, and answers incoming ones, through
 * one shared map of messages keyed by call ID. The send methods split text into parts, save a
 * history row for each part, announce the merged text through SIPProvider.onMessageQueued and then
 * queue the parts. handleReceivedSip parses each incoming packet, updates or creates the matching
 * queue entry through createMessageForReceive, and often replies at once through buildSipMessage.
 * A single ProcessorThread resends every unsettled entry about every 500 ms, and saves the queue
 * to private files when idle. The instance lock serialises queue changes, incoming handling and
 * the thread's send step, and addToQueue starts or wakes the thread.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.api.MessageSender;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.HistoryRecord;
import com.elvalio.itelmobiledialer.e2eencryption.ContactKeys;
import com.elvalio.itelmobiledialer.e2eencryption.E2EKeyRequester;
import com.elvalio.itelmobiledialer.e2eencryption.E2EKeyStore;
import com.elvalio.itelmobiledialer.e2eencryption.End2EndEncryption;
import com.elvalio.itelmobiledialer.ims.b.MessageRecord;
import com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus;
import com.elvalio.itelmobiledialer.newMessaging.Message.MessageType;
import com.elvalio.itelmobiledialer.service.ChatService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ConfigUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.websocket.WebSocketSignallingManager;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageDatabase;
import com.elvalio.itelmobiledialer.xdatabase.MessageDatabase;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance per process, reached through getInstance. Its messageQueue is static, so loadQueues
 * replaces it and saveQueues writes it for the whole process.
 */
public final class MessageProcessor {

	/**
	 * Soft cap on the queue. Once the count reaches it, addToQueue evicts settled entries. It is
	 * raised to the current count whenever more entries are held, so it is never below the size of
	 * the restored queue.
	 */
	private static int queueLimit = 500;
	/**
	 * Loop condition for ProcessorThread. The thread sets it when it starts,
	 * ensureProcessorRunning sets it again, and only stopProcessor clears it. It is volatile
	 * because callers write it and the thread reads it.
	 */
	private volatile boolean running = false;
	static MessageProcessor instance;
	/**
	 * Scratch buffers reused by handleReceivedSip, which is synchronized, so two calls never share
	 * them. scratchBuffer holds one field of the info header, headerBuffer a whole header value,
	 * and bodyBuffer a tag, a user or the copy of the packet. Their contents are only valid inside
	 * one call.
	 */
	private ByteArray scratchBuffer = new ByteArray(450);
	ByteArray headerBuffer = new ByteArray(1400);
	ByteArray bodyBuffer = new ByteArray(2000);
	/**
	 * Keys of notifications already passed on, so a repeated 200 OK, seen report or retransmitted
	 * request does not notify twice. The four lists hold seen updates, delivery reports made
	 * through setMessageDelivery, stored delivery times and seen times. This class only adds to
	 * them, so entries last for the life of the instance.
	 */
	private ArrayList<String> seenNotifiedKeys = new ArrayList<String>();
	private ArrayList<String> ackedKeys = new ArrayList<String>();
	private ArrayList<String> deliveryNotifiedKeys = new ArrayList<String>();
	private ArrayList<String> seenTimeNotifiedKeys = new ArrayList<String>();

	/**
	 * Client used to send packets and to apply group changes. Every getInstance call replaces it.
	 */
	public SIPProvider sipProvider;
	/**
	 * CSeq source. Each outgoing part takes the next value, so the parts of one message carry
	 * consecutive numbers. The counter is not saved, so a new instance starts again at 0.
	 */
	public int sequenceCounter;
	/**
	 * Count kept beside messageQueue. It is seeded from the map size in the constructor and
	 * afterwards changed only by addToQueue.
	 */
	private int queueSize;
	private Context context;

	/**
	 * Reassembly store for incoming multipart messages. handleReceivedSip keys it by the parts'
	 * Timestamp value and edit count. It is saved and restored with the queue.
	 */
	private MultiPartMessages multiPartMessages;
	/**
	 * Messages by call ID, both pending and settled. Each part of a multipart message has its own
	 * key. The map is concurrent, so the thread can copy its values while other threads add
	 * entries.
	 */
	public static Map<String, Message> messageQueue;
	/**
	 * The thread made in the constructor is never started. ensureProcessorRunning replaces any
	 * thread that is not alive with a fresh one.
	 */
	private ProcessorThread processorThread;

	/**
	 * loadQueues runs first, so a saved queue replaces the empty default. queueLimit is then
	 * raised to at least the restored size; for example, 620 saved entries make the limit 620. The
	 * thread is only created here; it runs from the first ensureProcessorRunning.
	 */
	private MessageProcessor(Context context, SIPProvider sipProvider) {
		this.context = context;
		multiPartMessages = new MultiPartMessages();
		this.sipProvider = sipProvider;
		loadQueues();
		
		Log.i("MultipartTest","Retrieved Size:"+multiPartMessages.map.size());

		if (messageQueue == null) {
			messageQueue = new ConcurrentHashMap<String, Message>();
		}
		queueSize = messageQueue.size();
		if (queueSize > queueLimit) {
			queueLimit = queueSize;
		}

		processorThread = new ProcessorThread();
	}

	/**
	 * Creates the instance on first use with that call's context. Later contexts are not used.
	 */
	public static MessageProcessor getInstance(Context context, SIPProvider sipProvider) {
		if (instance == null) {
			instance = new MessageProcessor(context, sipProvider);
		}
		// A restarted signalling client replaces the one the messages were sent through.
		instance.sipProvider = sipProvider;
		return instance;
	}

	/**
	 * Starts the thread if it has ended, or wakes it from its idle wait.
	 */
	public final void wakeProcessor() {
		ensureProcessorRunning();
	}

	/**
	 * Restores the two objects written by saveQueues from the app's private files. A missing file
	 * on first run, a read error or an object of another type is logged and leaves the field as it
	 * was. The null checks at the end make sure both fields are set afterwards.
	 */
	private void loadQueues() {
		// Load queue
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput("MSG_QUEUE.txt"))) {
			messageQueue = (ConcurrentHashMap<String, Message>) in.readObject();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput("MULTIPART_MESSAGE_MAP.txt"))) {
			multiPartMessages = (MultiPartMessages) in.readObject();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (messageQueue == null) {
			messageQueue = new ConcurrentHashMap<String, Message>();
		}
		if (multiPartMessages == null) {
			multiPartMessages = new MultiPartMessages();
		}
	}

	/**
	 * Overwrites both files with Java serialization of the whole queue, settled entries included,
	 * and of the reassembly store. Each file is written in its own try, so a failure on the first
	 * still lets the second be written. Called when the thread goes idle and from stopProcessor.
	 */
	public final void saveQueues() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("MSG_QUEUE.txt", Context.MODE_PRIVATE));
			out.writeObject(messageQueue);
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			ObjectOutputStream outMap = new ObjectOutputStream(context.openFileOutput("MULTIPART_MESSAGE_MAP.txt", Context.MODE_PRIVATE));
			outMap.writeObject(multiPartMessages);
			outMap.close();

			Log.i("MultipartTest","Write Size:"+multiPartMessages.map.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sender loop. Each pass sends every unsettled entry once. An entry stays unsettled until
	 * handleReceivedSip, or the switch below, settles it, so it is resent on every pass until
	 * then.
	 */
	public final class ProcessorThread extends Thread {
		/**
		 * Set by wake under this thread's monitor and cleared after the idle wait. A wake that
		 * arrives while a pass is still running therefore makes the next idle wait return at once,
		 * instead of being lost.
		 */
		private boolean woken;

		@Override
		public final void run() {
			// Set here as well, so a thread started after stopProcessor runs its loop again.
			running = true;
			while (running && messageQueue != null) {
				// The list is a copy, but its elements are the queued objects themselves. Setting
				// isSuccessful on m below therefore also settles the queue entry.
				List<Message> messages = new ArrayList<Message>(
						messageQueue.values());
				try {
					// The pass runs in MessageComparator's order. If sorting throws, the pass runs
					// in the copy's order.
					Collections.sort(messages, new MessageComparator());
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				Log.i("arefin", "arefin pro p");
				// Stays true unless some unsettled entry reaches the send step. It chooses between
				// the short 500 ms wait and saving then sleeping.
				boolean idle = true;
				for (int i = 0; i < messages.size(); i++) {
					// While not registered, each entry costs a one-second sleep and is skipped
					// without sending; an interrupted sleep lets the entry through. Skipped
					// entries do not clear idle, so a pass made entirely while unregistered ends
					// in the long idle wait until something wakes the thread.
					if (SIPProvider.isRegistered == false) {
						try {
							Thread.sleep(1000);
							continue;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					Message m = messages.get(i);
					
					// Settled entries stay in the map, where they are saved and where
					// handleReceivedSip detects duplicates, until addToQueue evicts them.
					if (m.isSuccessful) {
						continue;
					}

					idle = false;
					Log.i("arefin", "arefin pro processesing " + m.msgType
							+ " for " + m.msgContent + " caller id " + m.callID);
					// An entry with no type cannot become a packet, so it is removed from the map.
					if (m.msgType == null) {
						messageQueue.remove(m.callID);
					} else {
						// A queued 100 Trying or received ACK needs no packet: the queued object
						// under that call ID is marked settled and put back. If the lookup throws,
						// the entry falls through to buildSipMessage, which returns at once for
						// these two types.
						if (m.msgType == MessageType.IM_100_TRYING
								|| m.msgType == MessageType.IM_ACK_RECV) {
							try {
								Message queued = messageQueue.get(m.callID);
								queued.isSuccessful = true;
								addToQueue(queued);
								continue;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						// A response may have come since the list was taken: handleReceivedSip, under this
						// lock, rewrites the message from the response's headers and settles it, so a settled
						// message is not sent again, nor one half rewritten.
						synchronized (MessageProcessor.this) {
							if (m.isSuccessful) continue;
							buildSipMessage(m);
						}
						// After the single send of this pass, INVALID entries are removed. ACKs
						// and answers to group subscribes are settled, and group updates are
						// applied and then settled. Every other type stays unsettled and is sent
						// again on the next pass.
						switch (m.msgType) {
						case INVALID:
							messageQueue.remove(m.callID);
							break;
						case IM_SEND:
							Log.i("arefin", "arefin noob sending "
									+ m.getMsgContent() + " caller id "
									+ m.callID);
							break;
						case IM_RECEIVE:
							Log.i("arefin", "arefin noob sending ok for "
									+ m.msgContent + " caller id " + m.callID);
							break;
						case IM_ACK_SEND:
							Log.i("arefin", "arefin noob sending ack for "
									+ m.msgContent + " caller id " + m.callID);
							m.isSuccessful = true;
							break;
						case IM_GROUP_SUBSCRIBE_SEND:
							Log.i("arefin", "arefin noob sending "
									+ m.getMsgContent() + " caller id "
									+ m.callID);
							break;
						case IM_GROUP_SUBSCRIBE_RECV:
							Log.i("arefin", "arefin noob sending ok for "
									+ m.msgContent + " caller id " + m.callID);
							m.isSuccessful = true;
							break;
						case IM_GROUP_UPDATE_SEND:
							Log.i("arefin", "arefin noob sending ack for "
									+ m.msgContent + " caller id " + m.callID);
							break;
						case IM_GROUP_UPDATE_RECV:
							// The incoming group change is applied here, on the thread, after its
							// 200 OK was built. A subject change stores and announces the new
							// subject, and add and remove change the member list. Any other status
							// is only settled.
							if (m.isSuccessful == false
									&& m.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
								sipProvider.updateGroupSubject(m);
								sipProvider.notifyGroupSubjectChanged(m, false);
							} else if (m.isSuccessful == false
									&& m.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_ADD) {
								sipProvider.addGroupMembers(m);
							} else if (m.isSuccessful == false
									&& m.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_REMOVE) {
								sipProvider.removeGroupMembers(m);
								Log.i("arefin", "arefin noob was here "
										+ m.callID);
							}
							Log.i("arefin", "arefin noob sending ack for "
									+ m.msgContent + " caller id " + m.callID);
							m.isSuccessful = true;
							break;
						default:
							break;
						}
					}

				}

				try {
					// Wait
					if (idle) {
						// The save happens only on idle passes, so disk writes stay off busy
						// passes. This file is what loadQueues restores after a restart.
						saveQueues();

						synchronized (this) {
							// A message queued since the list was taken has woken the thread already.
							if (!woken) {
								// Integer.MAX_VALUE milliseconds is about 24.8 days, so in
								// practice the thread sleeps until wake or an interrupt.
								wait(Integer.MAX_VALUE);
							}
							woken = false;
						}
					} else {
						synchronized (this) {
							// On busy passes this 500 ms wait is the resend interval for unsettled
							// entries. wake cuts it short.
							wait(500);
						}
					}
				} catch (Exception ex) {
					// An interrupt from stopProcessor ends up here; the loop then checks running
					// again.
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Called by ensureProcessorRunning and stopProcessor. notify only reaches the thread while
		 * it is in one of the two waits; otherwise the woken flag makes the next idle wait return
		 * at once.
		 */
		public final void wake() {
			synchronized (this) {
				woken = true;
				notify();
			}
		}
	}

	/**
	 * Sends a one-to-one or group message. Text over 200 bytes is uploaded as a file instead of
	 * going over SIP, unless exactly one of fileName and confide_filename is set. For example, 250
	 * bytes with no file is uploaded, while 250 bytes with only fileName is split into SIP parts.
	 * The SIP path normalises the text, splits it, records each part and queues the parts.
	 */
	public final void sendMessage(String to, String message, long timestamp, boolean isGroup, String fileName, long burn, int e2eMessage,
                                  int confidentialMessage, ByteArray orgmessage, String msgoriginator, String qcid, String MIMEType, String confide_filename, String confide_filepath) {
		if (message.getBytes().length > 200 && ((TextUtils.isEmpty(fileName) && TextUtils.isEmpty(confide_filename)) || (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(confide_filename)))) {
			// The long text is saved through ChatService.saveLongMessage, with the current time as
			// its second argument. The returned value goes to the upload and to the stored sent
			// message. Nothing is queued, so this path returns without waking the thread.
			Long time = System.currentTimeMillis() + AppPrefs.getTimeAdjustment();
			String callerID = makeCallId(sipProvider.username.toString());

			String extra = ChatService.saveLongMessage(context, String.valueOf(System.currentTimeMillis()), message);

			MessageRecord msgrecord = new MessageRecord();
			msgrecord.messageKey = to;
			msgrecord.body = message;
			msgrecord.sentTime = time;
			msgrecord.isRead = isGroup;
			msgrecord.extra = extra;
			msgrecord.size = burn;
			msgrecord.attempts = e2eMessage;
			msgrecord.status = confidentialMessage;
			msgrecord.payload = orgmessage;
			msgrecord.fileName = msgoriginator;
			msgrecord.filePath = qcid;
			msgrecord.mimeType = MIMEType;
			msgrecord.sender = callerID;
			msgrecord.groupId = confide_filename;
			msgrecord.remoteId = confide_filepath;
			msgrecord.isGroup = confidentialMessage == 1;

			// The upload gets the receiver or the group ID, with the other one empty, plus the
			// record built above, which carries this call's arguments in the fields assigned
			// there.
			MessageSender.uploadFile(isGroup ? "" : to, isGroup ? to : "",
					extra, "", callerID, e2eMessage, "",
					msgrecord, sipProvider.dialerService, sipProvider.dialerService);

			AppPrefs.getUsername();
			ChatService.insertSentMessage(callerID, extra, isGroup ? "" : to,
					isGroup ? to : "", e2eMessage, context, isGroup, message,
					time.longValue(), 0l, orgmessage, msgoriginator, qcid, confidentialMessage==1?true:false);

			return;
		}

		// orgmessage is written inside a single header line, so line breaks become spaces before
		// any part is built.
		orgmessage = normalizeText(orgmessage);

		ByteArray messageBuffer = new ByteArray(message);

		Long time;
		// A message may carry its own time after the marker string; for example, "hiMTSIMI123"
		// sends "hi" with time 123. A non-numeric value after the marker makes Long.valueOf throw
		// out of this method before anything is queued. Text after a second marker is ignored.
		if (messageBuffer.toString().contains("MTSIMI")) {
			String[] MTSIMIArray = messageBuffer.toString().split("MTSIMI");
			time = Long.valueOf(MTSIMIArray[1]);
			messageBuffer = new ByteArray(MTSIMIArray[0]);
		} else {
			// The default is the local clock plus the adjustment from AppPrefs, so the Timestamp
			// header follows the corrected clock.
			time = System.currentTimeMillis() + AppPrefs.getTimeAdjustment();
		}

		// For a file, a positive timestamp from the caller takes priority over both values above.
		if(!TextUtils.isEmpty(fileName) && timestamp>0){
			time = timestamp;
		} 

		String _message = messageBuffer.toString();
		// A plain file message (no confide file, not a zipped long text) is rewritten to a fixed
		// shape. "sendFILE:{{{pic.jpg:::::hi}}}" becomes
		// "sendFILE:{{{pic.jpg:::::caption{{hi}},remoteCallID{{}}}}}". Without ":::::" the caption
		// is empty.
		if (!TextUtils.isEmpty(fileName) && TextUtils.isEmpty(confide_filename)
                && !_message.contains("{{text/plain}},zipped{{true}}")) {
			String messageText = (_message.replace("sendFILE:{{{", "")
					.replace("}}}", ""));
			if (messageText.contains(":::::")) {
				String[] split = messageText.split(":::::");
				if (split.length > 1)
					_message = ("sendFILE:{{{" + split[0] + ":::::caption{{"
							+ split[1] + "}},remoteCallID{{}}}}}");
				else
					_message = ("sendFILE:{{{" + messageText
							+ ":::::caption{{}},remoteCallID{{}}}}}");
			} else
				_message = ("sendFILE:{{{" + messageText
						+ ":::::caption{{}},remoteCallID{{}}}}}");
		}
		// splitIntoParts always returns at least one part, even for empty text. ml.get(0) below
		// relies on that.
		List<ByteArray> parts = splitIntoParts(new ByteArray(_message),
				e2eMessage);
		List<Message> ml = new ArrayList<Message>();

		// All parts share one base call ID. The suffix added below is two digits for indexes 0 to
		// 99 (00 to 09, then 10, 11 and so on). That is why other methods recover the base by
		// dropping a call ID's last two characters.
		String callIdMessage = makeCallId(sipProvider.username.toString());
		for (int j = 0; j < parts.size(); j++) {
			Message m = new Message();
			if (j <= 9)
				m.setCallID(callIdMessage + "0" + j);
			else
				m.setCallID(callIdMessage + j);

			ByteArray ba = parts.get(j);
			String str = ba.toString();
			// A part holding the zipped long-text marker is flagged as multipart-long on its
			// Message.
			if (str.contains("{{text/plain}},zipped{{true}}"))
				m.setMultipartLong(true);

			m.setFromUser(sipProvider.username.toString());

			// A From tag already stored for this call ID is reused. Otherwise the tag is the call
			// ID's hashCode in decimal without its first character. For example, a hash of -12345
			// gives "12345", 98765 gives "8765", and a one-digit hash gives an empty tag.
			String fromTag = DataHelper.getDefaultInstance()
					.getFromTag(m.getCallID());
			if (TextUtils.isEmpty(fromTag)) {
				fromTag = "" + m.getCallID().hashCode();
				fromTag = fromTag.substring(1);
				m.setFromTag(fromTag);
			} else {
				m.setFromTag(fromTag);
			}
			m.setMsgContent(new ByteArray(str));
			m.setMsgStatus(MessageStatus.IM_SEND_TRYING);
			m.setMsgType(MessageType.IM_SEND);
			// Each part takes the next CSeq value.
			m.setSequenceNumber(++sequenceCounter);
			// All parts carry the same Timestamp. handleReceivedSip groups incoming parts by this
			// value in multiPartMessages.
			m.setTimeStamp(time);
			if (!TextUtils.isEmpty(fileName))
				m.setFilePath(fileName);
            if (!TextUtils.isEmpty(confide_filename)) {
                m.setConfideFileName(confide_filename);
            }
            if (!TextUtils.isEmpty(confide_filepath)) {
                m.setConfideFilePath(confide_filepath);
            }

			// Holds the local tag for now. buildSipMessage writes a To tag only for answers and
			// ACKs. createMessageForReceive replaces the tag with the one from the response.
			m.setToTag(sipProvider.localTag.toString());
			m.setUser(to);
			m.setE2E(e2eMessage);
			m.setiTelBurnAfterInSecond(burn);

			if (isGroup) {
				m.setGroupId(to);
			}

			m.setIsConfideChat(confidentialMessage);
			// OCID starts as the part's own call ID. buildSipMessage also falls back to the call
			// ID when OCID is empty.
			m.setOcid(m.getCallID());

			// Without a given originator, the own username is used.
			if (!TextUtils.isEmpty(msgoriginator))
				m.setMsgOriginator(msgoriginator);
			else
				m.setMsgOriginator(m.getFromUser());

			if (orgmessage != null && orgmessage.length > 0)
				m.setOrgmessage(orgmessage);

			if (!TextUtils.isEmpty(qcid))
				m.setQcid(qcid);
			if (!TextUtils.isEmpty(MIMEType))
				m.setqMIMEType(MIMEType);

			// The branch is a fixed prefix plus what SIPProvider.appendRandomDigits adds. It is
			// made once per part, so every resend of that part carries the same branch.
			ByteArray bb = new ByteArray();
			bb.append("z9hG4bK21584");
			SIPProvider.appendRandomDigits(bb);
			m.setBranch(bb.toString());

			// The part label is "index/total", such as "2/3" for the second of three.
			// getHistoryRecord parses it back, and buildSipMessage sends it in the multipart
			// header.
			if (parts.size() > 1) {
				m.multiPart = true;
				m.multiPartNumber = (j + 1 + "/" + parts.size());
			}
			ml.add(m);
		}

		// the copy that is saved, taken before the processor can rewrite the queued one (createMessageForReceive)
		Message realMessageObj = (Message) ml.get(0).clone();
		// Each part gets its own history row, and every row uses the first part's call ID as its
		// local caller ID. bigM rebuilds the full text for the single onMessageQueued notice.
		StringBuilder bigM = new StringBuilder();
		for (int i = 0; i < ml.size(); i++) {
			bigM.append(ml.get(i).msgContent);

			DataHelper.getInstance(context).insertMultipartMessage(
					getHistoryRecord(ml.get(i), ml.get(0).getCallID()));
		}

		realMessageObj.msgContent = new ByteArray(bigM.toString());
		sipProvider.onMessageQueued(realMessageObj);
		// queued once its row is saved: the switch may answer at once, and its 100 Trying sets that row's status
		for (int i = 0; i < ml.size(); i++)
			addToQueue(ml.get(i));
		ensureProcessorRunning();
	}

	/**
	 * Sends an existing message again under its call ID as an edit. handleReceivedSip treats an
	 * incoming edit count of -1 as a delete, and buildMessageObjects swaps sender and receiver for
	 * -3. In the condition, && binds tighter than ||. The upload path is taken when either a long
	 * message is stored for callerId and no file is given, or the text exceeds 200 bytes; it is
	 * never taken for edit count -1.
	 */
	public final void sendMessageWithCallId(String to, String message, String callerId, long timestamp, int editCount, boolean isGroup, int e2eMessage, int confidentialMessage, String fileName) {
		if ((DataHelper.getInstance(context).hasLongMessage(callerId, isGroup) && TextUtils.isEmpty(fileName) || message.getBytes().length > 200) && editCount != -1) {
			MessageRecord msgrecord = new MessageRecord();

			// The edited long text is uploaded like a new long message, and ChatService stores it
			// as an edit of callerId at the given timestamp.
			String extra = ChatService.saveLongMessage(context, String.valueOf(System.currentTimeMillis()), message);

			Long time = timestamp;
			msgrecord.messageKey = to;
			msgrecord.body = message;
			msgrecord.sentTime = time;
			msgrecord.isRead = isGroup;
			msgrecord.extra = extra;
			msgrecord.size = -1;
			msgrecord.attempts = e2eMessage;
			msgrecord.status = confidentialMessage;
			msgrecord.payload = null;
			msgrecord.fileName = null;
			msgrecord.filePath = null;
			msgrecord.mimeType = null;
			msgrecord.sender = callerId;
			msgrecord.messageType = editCount;
			msgrecord.isGroup = confidentialMessage == 1;

			MessageSender.uploadFile(isGroup ? "" : to, isGroup ? to : "",
					extra, "", callerId, e2eMessage, "",
					msgrecord, sipProvider.dialerService, sipProvider.dialerService);

			AppPrefs.getUsername();
			ChatService.insertEditedMessage(callerId, extra, isGroup ? "" : to,
					isGroup ? to : "", e2eMessage, context, isGroup, message,
					timestamp, 0l, confidentialMessage==1?true:false);

			return;
		}

		List<Message> ml;

		// normalizeText(null) returns null, so edits carry no orgmessage.
		ByteArray orgmessage = normalizeText((ByteArray) null);

		ByteArray messageBuffer = new ByteArray(message);

		Log.w("wowo", messageBuffer.toString());
		List<ByteArray> parts = splitIntoParts(messageBuffer, e2eMessage);
		ByteArray ba;
		ml = new ArrayList<Message>();
		// The part rows already stored for this message pick the branch. With no rows, the message
		// is rebuilt. With no more rows than new parts, it is also rebuilt, and a delete removes
		// the rows first. With more rows than new parts, the leftover parts are withdrawn first.
		Cursor csr = DataHelper.getInstance(context)
				.getMultipartMessagesByCallerIdLocal(callerId);
		if (csr.moveToFirst()) {
			if (csr.getCount() <= parts.size()) {
				if (editCount == -1) {
					DataHelper dataHelper = DataHelper.getInstance(context);
					try {
						dataHelper.dbHelper.getWritableDatabase().delete("multipartmessages",
								"calleridlocal = ?", new String[]{callerId});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				ml = buildMessageObjects(parts, ml, to, callerId, timestamp,
						editCount, isGroup, e2eMessage, confidentialMessage,
						orgmessage, fileName);
			} else {
				// Old part contents are read in the order the query returns the rows.
				List<ByteArray> msg_parts = new ArrayList<ByteArray>();
				do {
					ba = new ByteArray(csr.getString(
							csr.getColumnIndex("messagecontent")).getBytes());
					msg_parts.add(ba);

				} while (csr.moveToNext());

				// One delete message (edit count -1) is built for each stored part beyond the new
				// count. For example, 4 stored rows and 2 new parts give call IDs ending in 02 and
				// 03. They are queued right away, because buildMessageObjects below clears ml.
				ml = buildBigMessageObjects(msg_parts, ml, to, callerId,
						timestamp, isGroup, e2eMessage, confidentialMessage,
						orgmessage, parts.size(), fileName);

				for (int i = 0; i < ml.size(); i++) {
					addToQueue(ml.get(i));
				}
				ensureProcessorRunning();

				DataHelper dataHelper = DataHelper.getInstance(context);
				// Part numbers in the table start at 1, so with 2 new parts the rows numbered 3
				// and up are removed.
				int firstInvalidPart = parts.size() + 1;
				try {
					dataHelper.dbHelper.getWritableDatabase().delete("multipartmessages",
							"calleridlocal = ? and multipart_number >=" + firstInvalidPart,
							new String[]{callerId});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				ml = buildMessageObjects(parts, ml, to, callerId, timestamp,
						editCount, isGroup, e2eMessage, confidentialMessage,
						orgmessage, fileName);
			}
		} else {
			ml = buildMessageObjects(parts, ml, to, callerId, timestamp,
					editCount, isGroup, e2eMessage, confidentialMessage,
					orgmessage, fileName);
		}

		// the copy that is saved, taken before the processor can rewrite the queued one (createMessageForReceive)
		Message realMessageObj = (Message) ml.get(0).clone();
		// A delete writes no history rows. Otherwise each new part gets one, keyed by the first
		// part's call ID.
		StringBuilder bigM = new StringBuilder();
		for (int i = 0; i < ml.size(); i++) {
			bigM.append(ml.get(i).msgContent.toString());
			if (editCount != -1)
				DataHelper.getInstance(context).insertMultipartMessage(
						getHistoryRecord(ml.get(i), ml.get(0).getCallID()));
		}

		// The cursor from the branch choice is closed only here, after every branch has used it.
		csr.close();
		realMessageObj.msgContent = new ByteArray(bigM.toString());
		realMessageObj.callID = ml.get(0).getCallID();
		sipProvider.onMessageQueued(realMessageObj);
		// queued once its row is saved: the switch may answer at once, and its 100 Trying sets that row's status
		for (int i = 0; i < ml.size(); i++)
			addToQueue(ml.get(i));
		ensureProcessorRunning();
		Log.w("wowo", realMessageObj.getCallID() + " "
				+ message.toString());
	}

	/**
	 * Schedules a text for sendTime. Long texts go through the upload path with scheduledTime set.
	 * Shorter ones become IM_SEND_IN_FUTURE parts: Timestamp holds the creation time and the
	 * send-time header carries sendTime. sendOriginalTimestampFlag is copied to each part and sent
	 * as FORGT in the info header.
	 */
	public final void sendMessageInFuture(String to, String message, long sendTime, boolean isGroup,
			short sendOriginalTimestampFlag, long burn, int e2eMessage) {
		if (message.getBytes().length > 200) {
			Long time = System.currentTimeMillis() + AppPrefs.getTimeAdjustment();
			String callerID = makeCallId(sipProvider.username.toString());

			String extra = ChatService.saveLongMessage(context, String.valueOf(System.currentTimeMillis()), message);

			MessageRecord msgrecord = new MessageRecord();
			msgrecord.messageKey = to;
			msgrecord.body = message;
			msgrecord.sentTime = time;
			msgrecord.isRead = isGroup;
			msgrecord.extra = extra;
			msgrecord.size = burn;
			msgrecord.attempts = e2eMessage;
			// A scheduled long text is stored with status 0 and no payload, file or group ID.
			msgrecord.status = 0;
			msgrecord.payload = null;
			msgrecord.scheduledTime = sendTime;
			msgrecord.fileName = null;
			msgrecord.filePath = null;
			msgrecord.mimeType = null;
			msgrecord.sender = callerID;
			msgrecord.groupId = null;

			MessageSender.uploadFile(isGroup ? "" : to, isGroup ? to : "",
					extra, "", callerID, e2eMessage, "",
					msgrecord, sipProvider.dialerService, sipProvider.dialerService);

			AppPrefs.getUsername();
			ChatService.insertSentMessage(callerID, extra, isGroup ? "" : to,
					isGroup ? to : "", e2eMessage, context, isGroup, message,
					time.longValue(), sendTime, null, null, null, false);

			return;
		}

		ByteArray messageBuffer = new ByteArray(message);

		long time;
		if (messageBuffer.toString().contains("MTSIMI")) {
			String[] MTSIMIArray = messageBuffer.toString().split("MTSIMI");
			time = Long.valueOf(MTSIMIArray[1]);
			messageBuffer = new ByteArray(MTSIMIArray[0]);
		} else {
			time = System.currentTimeMillis() + AppPrefs.getTimeAdjustment();
		}

		// Parts are split by the same byte limits as immediate sends; a part holding the zipped
		// marker is flagged as below.
		List<ByteArray> parts = splitIntoParts(messageBuffer, e2eMessage);
		List<Message> ml = new ArrayList<Message>();

		String callIdMessage = makeCallId(sipProvider.username.toString());
		for (int j = 0; j < parts.size(); j++) {
			Message m = new Message();
			if (j <= 9)
				m.setCallID(callIdMessage + "0" + j);
			else
				m.setCallID(callIdMessage + j);

			m.setFromUser(sipProvider.username.toString());

			String fromTag = DataHelper.getDefaultInstance()
					.getFromTag(m.getCallID());
			if (TextUtils.isEmpty(fromTag)) {
				fromTag = "" + m.getCallID().hashCode();
				fromTag = fromTag.substring(1);
				m.setFromTag(fromTag);
			} else {
				m.setFromTag(fromTag);
			}
			m.setMsgContent(parts.get(j));
			m.setMsgStatus(MessageStatus.IM_SEND_TRYING);
			m.setMsgType(MessageType.IM_SEND_IN_FUTURE);
			m.setSequenceNumber(++sequenceCounter);
			m.setTimeStamp(time);
			// sendTime goes into the send-time header, and the creation time is kept as the
			// original timestamp.
			m.setSendInFutureTimeStamp(sendTime);
			m.setToTag(sipProvider.localTag.toString());
			m.setSendOriginalTimestampFlag(sendOriginalTimestampFlag);
			m.setOriginalTimestamp(time);
			Log.d("sendOriginalTimesta", "m.setSendOriginalTimestampFlag: "
					+ sendOriginalTimestampFlag);
			m.setUser(to);
			m.setE2E(e2eMessage);
			if (parts.get(j).toString()
					.contains("{{text/plain}},zipped{{true}}"))
				m.setMultipartLong(true);
			// Only a positive burn value is set; otherwise the part keeps the default from
			// Message.
			if (burn > 0)
				m.setiTelBurnAfterInSecond(burn);

			if (isGroup) {
				m.setGroupId(to);
			}

			ByteArray bb = new ByteArray();
			bb.append("z9hG4bK21584");
			SIPProvider.appendRandomDigits(bb);
			m.setBranch(bb.toString());

			if (parts.size() > 1) {
				m.multiPart = true;
				m.multiPartNumber = (j + 1 + "/" + parts.size());
			}
			ml.add(m);
		}

		// the copy that is saved, taken before the processor can rewrite the queued one (createMessageForReceive)
		Message realMessageObj = (Message) ml.get(0).clone();
		StringBuilder bigM = new StringBuilder();
		for (int i = 0; i < ml.size(); i++) {
			bigM.append(ml.get(i).msgContent.toString());

			DataHelper.getInstance(context).insertMultipartMessage(
					getHistoryRecord(ml.get(i), ml.get(0).getCallID()));
		}

		realMessageObj.msgContent = new ByteArray(bigM.toString());
		sipProvider.onMessageQueued(realMessageObj);
		// queued once its row is saved: the switch may answer at once, and its 100 Trying sets that row's status
		for (int i = 0; i < ml.size(); i++)
			addToQueue(ml.get(i));
		ensureProcessorRunning();
	}

	/**
	 * Schedules a file message. There is no length check, so any size goes as SIP parts. Any file
	 * message that is not a zipped long text is rewritten to the same fixed shape as in
	 * sendMessage; here the confide file name is not checked.
	 */
	public final void sendFileInFuture(String to, String message, long sendTime, boolean isGroup, String fileName,
			short sendOriginalTimestampFlag, int e2eMessage) {
		ByteArray messageBuffer = new ByteArray(message);

		long time;
		if (messageBuffer.toString().contains("MTSIMI")) {
			String[] MTSIMIArray = messageBuffer.toString().split("MTSIMI");
			time = Long.valueOf(MTSIMIArray[1]);
			messageBuffer = new ByteArray(MTSIMIArray[0]);
		} else {
			time = System.currentTimeMillis() + AppPrefs.getTimeAdjustment();
		}

		String _message = messageBuffer.toString();
		if (!TextUtils.isEmpty(fileName)
                && !_message.contains("{{text/plain}},zipped{{true}}")) {
			String messageText = (_message.replace("sendFILE:{{{", "")
					.replace("}}}", ""));
			if (messageText.contains(":::::")) {
				String[] split = messageText.split(":::::");
				if (split.length > 1)
					_message = ("sendFILE:{{{" + split[0] + ":::::caption{{"
							+ split[1] + "}},remoteCallID{{}}}}}");
				else
					_message = ("sendFILE:{{{" + messageText
							+ ":::::caption{{}},remoteCallID{{}}}}}");
			} else
				_message = ("sendFILE:{{{" + messageText
						+ ":::::caption{{}},remoteCallID{{}}}}}");
		}
		List<ByteArray> parts = splitIntoParts(new ByteArray(_message),
				e2eMessage);
		List<Message> ml = new ArrayList<Message>();

		long adjustedTime = time;
		String callIdMessage = makeCallId(sipProvider.username.toString());
		for (int j = 0; j < parts.size(); j++) {
			Message m = new Message();
			if (j <= 9)
				m.setCallID(callIdMessage + "0" + j);
			else
				m.setCallID(callIdMessage + j);

			// Each part's text becomes its own copy, and the file path is set on every part.
			String str = parts.get(j).toString();
			m.setFromUser(sipProvider.username.toString());

			String fromTag = DataHelper.getDefaultInstance()
					.getFromTag(m.getCallID());
			if (TextUtils.isEmpty(fromTag)) {
				fromTag = "" + m.getCallID().hashCode();
				fromTag = fromTag.substring(1);
				m.setFromTag(fromTag);
			} else {
				m.setFromTag(fromTag);
			}
			m.setMsgContent(new ByteArray(str));
			m.setMsgStatus(MessageStatus.IM_SEND_TRYING);
			m.setMsgType(MessageType.IM_SEND_IN_FUTURE);
			m.setSequenceNumber(++sequenceCounter);
			m.setTimeStamp(adjustedTime);
			m.setSendInFutureTimeStamp(sendTime);
			m.setToTag(sipProvider.localTag.toString());
			m.setSendOriginalTimestampFlag(sendOriginalTimestampFlag);
			m.setOriginalTimestamp(adjustedTime);
			m.setUser(to);
			m.setE2E(e2eMessage);
			if (parts.get(j).toString()
					.contains("{{text/plain}},zipped{{true}}"))
				m.setMultipartLong(true);

			if (isGroup) {
				m.setGroupId(to);
			}
			if (!TextUtils.isEmpty(fileName))
				m.setFilePath(fileName);

			ByteArray bb = new ByteArray();
			bb.append("z9hG4bK21584");
			SIPProvider.appendRandomDigits(bb);
			m.setBranch(bb.toString());

			if (parts.size() > 1) {
				m.multiPart = true;
				m.multiPartNumber = (j + 1 + "/" + parts.size());
			}
			ml.add(m);
		}

		// the copy that is saved, taken before the processor can rewrite the queued one (createMessageForReceive)
		Message realMessageObj = (Message) ml.get(0).clone();
		StringBuilder bigM = new StringBuilder();
		for (int i = 0; i < ml.size(); i++) {
			bigM.append(ml.get(i).msgContent.toString());

			DataHelper.getInstance(context).insertMultipartMessage(
					getHistoryRecord(ml.get(i), ml.get(0).getCallID()));
		}

		realMessageObj.msgContent = new ByteArray(bigM.toString());
		sipProvider.onMessageQueued(realMessageObj);
		// queued once its row is saved: the switch may answer at once, and its 100 Trying sets that row's status
		for (int i = 0; i < ml.size(); i++)
			addToQueue(ml.get(i));
		ensureProcessorRunning();
	}

	/**
	 * Edits a scheduled message under its existing call ID. The new parts keep oldTimestamp for
	 * the old-timestamp header and travel as IM_FUTURE_EDIT. TextUtils.isEmpty(null) is true, so
	 * the upload path is taken when a long message is stored for callerId or the text exceeds 200
	 * bytes, as long as editCount is not -1.
	 */
	public final void editFutureMessage(String to, String message, String callerId, long sendTime, long oldTimestamp,
			int editCount, boolean isGroup, short sendOriginalTimestampFlag, int e2eMessage) {
		boolean hasLongMessage = DataHelper.getInstance(context).hasLongMessage(callerId, isGroup);
		if ((hasLongMessage && TextUtils.isEmpty(null) || message.getBytes().length > 200) && editCount != -1) {
			MessageRecord msgrecord = new MessageRecord();

			// The edited long text is uploaded, and ChatService stores it as an edit with the old
			// timestamp and the new send time.
			String extra = ChatService.saveLongMessage(context, String.valueOf(System.currentTimeMillis()), message);

			msgrecord.messageKey = to;
			msgrecord.body = message;
			msgrecord.sentTime = oldTimestamp;
			msgrecord.isRead = isGroup;
			msgrecord.extra = extra;
			msgrecord.size = -1;
			msgrecord.attempts = e2eMessage;
			msgrecord.status = 0;
			msgrecord.payload = null;
			msgrecord.scheduledTime = sendTime;
			msgrecord.fileName = null;
			msgrecord.filePath = null;
			msgrecord.mimeType = null;
			msgrecord.sender = callerId;
			msgrecord.messageType = editCount;

			MessageSender.uploadFile(isGroup ? "" : to, isGroup ? to : "",
					extra, "", callerId, e2eMessage, "",
					msgrecord, sipProvider.dialerService, sipProvider.dialerService);

			AppPrefs.getUsername();
			ChatService.insertEditedMessage(callerId, extra, isGroup ? "" : to,
					isGroup ? to : "", e2eMessage, context, isGroup, message,
					oldTimestamp, sendTime, false);

			return;
		}

		ByteArray messageBuffer = new ByteArray(message);

		long time;
		if (messageBuffer.toString().contains("MTSIMI")) {
			String[] MTSIMIArray = messageBuffer.toString().split("MTSIMI");
			time = Long.valueOf(MTSIMIArray[1]);
			messageBuffer = new ByteArray(MTSIMIArray[0]);
		} else {
			time = System.currentTimeMillis() + AppPrefs.getTimeAdjustment();
		}

		List<ByteArray> parts = splitIntoParts(messageBuffer, e2eMessage);
		List<Message> ml = new ArrayList<Message>();

		long adjustedTime = time;
		// callerId needs at least two characters. Its last two, the part suffix, are replaced for
		// each new part; for example, "abc05" gives the base "abc" and then "abc00", "abc01".
		String callIdMessage = callerId.substring(0, callerId.length() - 2);
		for (int j = 0; j < parts.size(); j++) {
			Message m = new Message();
			if (j <= 9)
				m.setCallID(callIdMessage + "0" + j);
			else
				m.setCallID(callIdMessage + j);

			m.setFromUser(sipProvider.username.toString());

			String fromTag = DataHelper.getDefaultInstance()
					.getFromTag(m.getCallID());
			if (TextUtils.isEmpty(fromTag)) {
				fromTag = "" + m.getCallID().hashCode();
				fromTag = fromTag.substring(1);
				m.setFromTag(fromTag);
			} else {
				m.setFromTag(fromTag);
			}
			m.setMsgContent(parts.get(j));
			m.setMsgStatus(MessageStatus.IM_SEND_TRYING);
			m.setMsgType(MessageType.IM_FUTURE_EDIT);
			m.setSequenceNumber(++sequenceCounter);
			m.setTimeStamp(adjustedTime);
			m.setSendInFutureTimeStamp(sendTime);
			m.setOldTimeStamp(oldTimestamp);
			m.setToTag(sipProvider.localTag.toString());
			m.setEditCount(editCount);
			m.setUser(to);
			m.setE2E(e2eMessage);
			// Edits of scheduled messages never carry a file path.
			m.setFilePath(null);
			if (parts.get(j).toString()
					.contains("{{text/plain}},zipped{{true}}"))
				m.setMultipartLong(true);
			m.setSendOriginalTimestampFlag(sendOriginalTimestampFlag);
			m.setOriginalTimestamp(adjustedTime);

			if (isGroup) {
				m.setGroupId(to);
			}

			ByteArray bb = new ByteArray();
			bb.append("z9hG4bK21584");
			SIPProvider.appendRandomDigits(bb);
			m.setBranch(bb.toString());

			if (parts.size() > 1) {
				m.multiPart = true;
				m.multiPartNumber = (j + 1 + "/" + parts.size());
			}
			ml.add(m);
		}

		// the copy that is saved, taken before the processor can rewrite the queued one (createMessageForReceive)
		Message realMessageObj = (Message) ml.get(0).clone();
		StringBuilder bigM = new StringBuilder();
		for (int i = 0; i < ml.size(); i++) {
			bigM.append(ml.get(i).msgContent.toString());

			DataHelper.getInstance(context).insertMultipartMessage(
					getHistoryRecord(ml.get(i), ml.get(0).getCallID()));
		}

		realMessageObj.msgContent = new ByteArray(bigM.toString());
		sipProvider.onMessageQueued(realMessageObj);
		// queued once its row is saved: the switch may answer at once, and its 100 Trying sets that row's status
		for (int i = 0; i < ml.size(); i++)
			addToQueue(ml.get(i));
		ensureProcessorRunning();
	}

	/**
	 * Queues one group request as given by messageStatus and messageType. It has no parts, history
	 * rows or onMessageQueued notice, and its call ID has no part suffix. A null status or type
	 * leaves the default from Message, and ProcessorThread drops any entry whose type is null.
	 */
	public final void sendGroupRequest(String to, String groupName, String groupId, String groupMembers,
			String groupType, int e2eMessage, MessageStatus messageStatus, MessageType messageType) {
		int sequenceNo = ++sequenceCounter;
		Message m = new Message();
		m.setCallID(makeCallId(sipProvider.username.toString()));
		m.setFromUser(sipProvider.username.toString());
		// The From tag comes straight from the hash, without the stored-tag lookup used for text
		// parts.
		m.setFromTag(("" + m.getCallID().hashCode()).substring(1));
		if (messageStatus != null) {
			m.setMsgStatus(messageStatus);
		}
		if (messageType != null) {
			m.setMsgType(messageType);
		}
		m.setGroupType(groupType);
		m.setSequenceNumber(sequenceNo);
		m.setTimeStamp(System.currentTimeMillis() + AppPrefs.getTimeAdjustment());
		m.setToTag(sipProvider.localTag.toString());
		m.setUser(to);
		m.setGroupId(groupId);
		m.setE2E(e2eMessage);
		m.setGroupName(groupName);
		m.setGroupMembers(groupMembers);

		ByteArray bb = new ByteArray();
		bb.append("z9hG4bK21584");
		SIPProvider.appendRandomDigits(bb);
		m.setBranch(bb.toString());
		addToQueue(m);
		ensureProcessorRunning();
	}

	/**
	 * Builds delete messages for stored parts that an edit no longer fills, from the stored
	 * contents in parts. The loop runs j from partNumber-1 to parts.size()-2. The call ID suffix
	 * starts at partNumber and rises with multiPartNumber. Example: partNumber 2 and 4 stored
	 * parts give j=1 and j=2, call IDs base02 and base03, labels "3/4" and "4/4". Each is an
	 * IM_EDIT with edit count -1, added to ml, which is returned.
	 */
	private List<Message> buildBigMessageObjects(List<ByteArray> parts,
			List<Message> ml, String to, String callerId, long time,
			boolean isGroup, int e2eMessage, int confidentialMessage,
			ByteArray orgmessage, int partNumber, String fileName) {
		Message m;
		
		String callIdMessage = callerId.substring(0,
				callerId.length() - 2);
		for (int j = partNumber - 1; j < parts.size() - 1; j++) {
			ByteArray ba = parts.get(j);
			m = new Message();
			
			if (partNumber <= 9)
				m.setCallID(callIdMessage + "0" + partNumber);
			else
				m.setCallID(callIdMessage + partNumber);
			
			m.setFromUser(sipProvider.username.toString());

			String fromTag = DataHelper.getDefaultInstance()
					.getFromTag(m.getCallID());
			if (TextUtils.isEmpty(fromTag)) {
				fromTag = "" + m.getCallID().hashCode();
				fromTag = fromTag.substring(1);
				m.setFromTag(fromTag);
			} else {
				m.setFromTag(fromTag);
			}
			m.setMsgContent(ba);
			m.setMsgStatus(MessageStatus.IM_SEND_TRYING);
			m.setMsgType(MessageType.IM_EDIT);
			m.setSequenceNumber(++sequenceCounter);
			m.setTimeStamp(time);
			m.setEditCount(-1);

			m.setE2E(e2eMessage);
			m.setIsConfideChat(confidentialMessage);
			m.setToTag(sipProvider.localTag.toString());
			m.setUser(to);
			m.setFilePath(fileName);
			if (ba.toString()
					.contains("{{text/plain}},zipped{{true}}"))
				m.setMultipartLong(true);
			m.setOcid(m.getCallID());

			if (isGroup) {
				m.setGroupId(to);
			}

			// TextUtils.isEmpty(null) is true, so the originator is always the sender and QCID is
			// never set here.
			if (!TextUtils.isEmpty(null))
				m.setMsgOriginator(null);
			else
				m.setMsgOriginator(m.getFromUser());

			if (orgmessage != null && orgmessage.length > 0)
				m.setOrgmessage(orgmessage);

			if (!TextUtils.isEmpty(null))
				m.setQcid(null);
			if (!TextUtils.isEmpty(null))
				m.setQcid(null);

			ByteArray bb = new ByteArray();
			bb.append("z9hG4bK21584");
			SIPProvider.appendRandomDigits(bb);
			m.setBranch(bb.toString());

			if (parts.size() > 1) {
				m.multiPart = true;
				partNumber++;
				m.multiPartNumber = (partNumber + "/" + parts.size());
			}
			ml.add(m);
		}
		return ml;
	}

	/**
	 * Clears ml and fills it with one IM_EDIT per part under callerId's base, with suffixes as in
	 * sendMessage. Edit count -3 reverses direction: From becomes to and the request user becomes
	 * the own username. Every other value keeps the own username as sender.
	 */
	private List<Message> buildMessageObjects(List<ByteArray> parts,
			List<Message> ml, String to, String callerId, long timestamp,
			int editCount, boolean isGroup, int e2eMessage,
			int confidentialMessage, ByteArray orgmessage, String fileName) {
		ml.clear();
		String callIdMessage = callerId.substring(0, callerId.length() - 2);
		for (int i = 0; i < parts.size(); i++) {
			Message m = new Message();
			if (i <= 9)
				m.setCallID(callIdMessage + "0" + i);
			else
				m.setCallID(callIdMessage + i);
			Log.w("wowo", "liszr sz : " + ml.size() + m.getCallID() + " "
					+ parts.get(i).toString());
			if (editCount == -3)
				m.setFromUser(to);
			else
				m.setFromUser(sipProvider.username.toString());

			String fromTag = DataHelper.getDefaultInstance()
					.getFromTag(m.getCallID());
			if (TextUtils.isEmpty(fromTag)) {
				fromTag = "" + m.getCallID().hashCode();
				fromTag = fromTag.substring(1);
				m.setFromTag(fromTag);
			} else {
				m.setFromTag(fromTag);
			}
			m.setMsgContent(parts.get(i));
			m.setMsgStatus(MessageStatus.IM_SEND_TRYING);
			m.setMsgType(MessageType.IM_EDIT);
			m.setSequenceNumber(++sequenceCounter);
			m.setTimeStamp(timestamp);

			m.setEditCount(editCount);

			m.setE2E(e2eMessage);
			m.setIsConfideChat(confidentialMessage);
			m.setToTag(sipProvider.localTag.toString());

			if (editCount == -3)
				m.setUser(sipProvider.username.toString());
			else
				m.setUser(to);

			m.setFilePath(fileName);

			m.setOcid(m.getCallID());

			if (isGroup) {
				m.setGroupId(to);
			}

			// TextUtils.isEmpty(null) is true, so the originator is always the From user and QCID
			// is never set.
			if (!TextUtils.isEmpty(null))
				m.setMsgOriginator(null);
			else
				m.setMsgOriginator(m.getFromUser());

			if (orgmessage != null && orgmessage.length > 0)
				m.setOrgmessage(orgmessage);

			if (!TextUtils.isEmpty(null))
				m.setQcid(null);
			if (!TextUtils.isEmpty(null))
				m.setQcid(null);

			if (parts.get(i).toString()
					.contains("{{text/plain}},zipped{{true}}"))
				m.setMultipartLong(true);

			ByteArray bb = new ByteArray();
			bb.append("z9hG4bK21584");
			SIPProvider.appendRandomDigits(bb);
			m.setBranch(bb.toString());

			if (parts.size() > 1) {
				m.multiPart = true;
				m.multiPartNumber = (i + 1 + "/" + parts.size());
			}
			ml.add(m);
		}
		return ml;
	}

	/**
	 * Null or empty input comes back unchanged. Otherwise CRLF, then any remaining LF, becomes a
	 * single space, so "a\r\nb\nc" becomes "a b c". A lone CR is kept.
	 */
	private static ByteArray normalizeText(ByteArray orgmessage) {
		if (orgmessage != null && orgmessage.length != 0) {
			orgmessage = new ByteArray(orgmessage.toString()
					.replace("\r\n", " ").replace("\n", " "));
		}
		return orgmessage;
	}

	/**
	 * Call ID base made from the clock, the user and NetworkUtil.uniqueSuffix. A millisecond
	 * string longer than 9 digits loses its first 7, so "1234567890123" becomes "890123". fromUser
	 * and the suffix divided by 10000 follow, as in "890123user1" plus that number.
	 */
	private static String makeCallId(String fromUser) {
		String temp = Long.toString(System.currentTimeMillis());
		if (temp.length() > 9) {
			temp = temp.substring(7);
		}
		return temp + fromUser + (NetworkUtil.uniqueSuffix() / 10000);
	}

	/**
	 * Splits the message bytes into parts of at most 200 bytes when e2eMessage is 1, and 500
	 * otherwise. A message that fits one window becomes one part, and an empty message becomes one
	 * empty part. Non-final parts are cut back to a whole-character boundary, and the next part
	 * starts where the kept text ended.
	 */
	private static List<ByteArray> splitIntoParts(ByteArray message, int e2eMessage) {
		int partSize;
		if (e2eMessage == 1)
			partSize = 200;
		else
			partSize = 500;
		boolean decoded;
		byte[] array = message.getBytes();
		List<ByteArray> holder = new ArrayList<ByteArray>();
		int start = 0;
		boolean complete;
		do {
			int tempPartSize;
			// This is the last window. For example, 1200 bytes at 500 give windows starting at 0,
			// 500 and 1000, the last 200 bytes long, when no trimming moves the starts.
			if (start + partSize >= array.length) {
				tempPartSize = array.length - start;
				complete = true;
			} else {
				tempPartSize = partSize;
				complete = false;
			}
			ByteArray partArray = new ByteArray(array, start, tempPartSize);
			String part = partArray.toString();
			// The strict decoder makes a cut multibyte character throw instead of being replaced,
			// which is what the trimming loop detects.
			CharsetDecoder dec = Charset.forName("UTF-8").newDecoder();
			dec.onMalformedInput(CodingErrorAction.REPORT);
			dec.onUnmappableCharacter(CodingErrorAction.REPORT);
			// Only non-final parts longer than 25 characters are trimmed. Shorter parts and the
			// last part are taken exactly as cut.
			if (complete == false && part.length() > 25) {
				// Up to 21 attempts, each dropping one trailing byte. A 3-byte character cut after
				// its second byte fails twice and decodes on the third try with 2 bytes dropped,
				// leaving a 498-byte part.
				int undecodable = 20;
				ByteArray newPartArray = new ByteArray(partArray);
				decoded = false;
				CharBuffer parsed = null;
				// drop trailing bytes until the part ends on a whole UTF-8 character
				while (decoded == false && undecodable >= 0) {
					try {
						parsed = dec.decode(ByteBuffer.wrap(newPartArray.getBytes()));
						decoded = true;
					} catch (Exception ex) {
						undecodable--;
						newPartArray.length--;
					}
				}
				// If no trimmed length decodes, the untrimmed window text is kept.
				if (parsed == null) {
					part = partArray.toString();
				} else {
					part = parsed.toString();
				}
				holder.add(new ByteArray(part));
				// The next start is the byte length of the text actually kept, not the window
				// size, so dropped bytes begin the next part.
				start = start + part.getBytes().length;
				Log.i("IMMessageProcessor", "Part: " + holder.size() + " message: " + part);
			} else {
				holder.add(partArray);
				start = start + partArray.length;
				Log.i("IMMessageProcessor", "Part: " + holder.size() + " message: " + part);
			}
		} while (complete == false);
		return holder;
	}

	/**
	 * Turns parsed fields into the Message that handleReceivedSip acts on. When this call ID is
	 * queued, that same object is updated in place and returned. Routing, tags, branch and info
	 * fields are overwritten, while type, status and isSuccessful are left for the caller.
	 * Content, orgmessage and group ID change only when not empty, and edit count only when not
	 * zero. Otherwise a new Message is built. groupId, groupName and orgmessage must not be null.
	 */
	private static Message createMessageForReceive(String fromUser, String user, String fromTag, String toTag, String branch,
			String callId, ByteArray content, long timestamp, int sequenceNo, MessageType messageType,
			MessageStatus messageStatus,

			String groupId, String groupName, String groupMembers,
			String groupType, int editCount, long ITelBurnAfterInSecond,
			short sendOriginalTimestampFlag, String groupProfilePictureName, int e2eMessage, boolean isDecrypted,
			int broadCastID,
			int confidentialMessage,
			String ocid,
			ByteArray orgmessage,
			String msgoriginator,
			String qcid,
			String MIMEtype,
			String confide_filename, String receiver,
			long sendInFutureTimeStamp, long oldTimeStamp, long originalTimestamp
	) {
		// For example, a 200 OK for a queued IM_SEND returns the queued object with the response's
		// From, To and branch. An empty response body leaves the sent text as it was.
		Message m = messageQueue.get(callId);
		if (m != null) {
			m.setUser(user);
			m.setFromUser(fromUser);
			m.setFromTag(fromTag);
			m.setToTag(toTag);
			m.setBranch(branch);
			m.setE2E(e2eMessage);
			m.setBroadcastID(broadCastID);
			m.setQcid(qcid);
			if (orgmessage.length > 0) {
				m.setOrgmessage(orgmessage);
			}
			m.setOcid(ocid);
			m.setMsgOriginator(msgoriginator);
			m.setqMIMEType(MIMEtype);
			m.setIsConfideChat(confidentialMessage);
			m.setConfideFileName(confide_filename);
			m.setReceiver(receiver);
			m.setSendInFutureTimeStamp(sendInFutureTimeStamp);
			m.setOldTimeStamp(oldTimeStamp);
			m.setOriginalTimestamp(originalTimestamp);
			m.setTimeStamp(timestamp);

			if (groupId.length() != 0)
				m.setGroupId(groupId);

			if (content.length > 0) {
				m.setMsgContent(content);
				m.isDecrypted = isDecrypted;
			}
			if(editCount!=0) {
				m.setEditCount(editCount);
				m.setUser(user);
				m.setFromUser(fromUser);
			}
			if(messageType==MessageType.IM_SEEN_RECV){
				m.setUser(user);
				m.setFromUser(fromUser);
			}
			return m;
		}
		// A new entry takes the caller's type and, when given, the status. The group name is set
		// only when not empty.
		m = new Message();
		m.setCallID(callId);
		m.setFromUser(fromUser);
		m.setFromTag(fromTag);
		m.setMsgContent(content);
		m.isDecrypted = isDecrypted;
		m.setSequenceNumber(sequenceNo);
		m.setTimeStamp(timestamp);
		m.setToTag(toTag);
		m.setMsgType(messageType);
		m.setBranch(branch);
		m.setUser(user);
		m.setGroupType(groupType);
		m.setEditCount(editCount);
		m.setiTelBurnAfterInSecond(ITelBurnAfterInSecond);
		m.setSendOriginalTimestampFlag(sendOriginalTimestampFlag);
		m.setGroupProfilePictureName(groupProfilePictureName);
		m.setE2E(e2eMessage);
		m.setBroadcastID(broadCastID);
		m.setQcid(qcid);
		if (orgmessage.length > 0) {
			m.setOrgmessage(orgmessage);
		}
		m.setOcid(ocid);
		m.setMsgOriginator(msgoriginator);
		m.setqMIMEType(MIMEtype);
		m.setIsConfideChat(confidentialMessage);
		m.setConfideFileName(confide_filename);
		m.setReceiver(receiver);
		m.setSendInFutureTimeStamp(sendInFutureTimeStamp);
		m.setOldTimeStamp(oldTimeStamp);
		m.setOriginalTimestamp(originalTimestamp);
		if (groupId.length() != 0)
			m.setGroupId(groupId);
		if (groupName.length() != 0)
			m.setGroupName(groupName);
		m.setGroupMembers(groupMembers);
		if (messageStatus != null) {
			m.setMsgStatus(messageStatus);
		}
		return m;
	}

	/**
	 * A thread is never restarted; one that has ended or never started is replaced by a new
	 * ProcessorThread. Otherwise running is set again and the live thread is woken. Being
	 * synchronized, two callers cannot both start a thread.
	 */
	public final synchronized void ensureProcessorRunning() {
		if ((processorThread == null) || !processorThread.isAlive()) {
			processorThread = new ProcessorThread();
			processorThread.start();
		} else {
			running = true;
			processorThread.wake();
		}
	}

	/**
	 * Parses one incoming SIP packet of the given type and status and decrypts its body when
	 * flagged. It merges the packet into the queue through createMessageForReceive and reacts by
	 * type, often replying at once through buildSipMessage. The instance lock also serialises it
	 * with addToQueue, stopProcessor and the thread's send step.
	 */
	public final synchronized void handleReceivedSip(ByteArray sip, int sequenceNo,
                                              MessageType messageType, MessageStatus messageStatus) {
		String remoteId;
		String userId;
		ByteArray packet = new ByteArray(1024);
		String groupId;
		String groupName;
		ByteArray orgmessage = new ByteArray(1024);
		String msgoriginator = "", ocid = "", QCID = "", MIMEType = "";
		String confide_filename = "";
		String receiverNumber;
		long sendInFutureTimeStamp = 0l, oldTimeStamp = 0l;

		long originalTimestamp = 0l;

		long timestamp;
		String fTag = "";
		String className = "";
		headerBuffer.reset();
		bodyBuffer.reset();
		// Call-ID becomes remoteId: the queue key and the ID used in every notice below.
		sip.getStrValueUptoSlashR("Call-ID: ", headerBuffer, 150);
		remoteId = headerBuffer.toString();
		headerBuffer.reset();
		bodyBuffer.reset();
		sip.getStrValueUptoSlashR("From:", headerBuffer, 500);
		// The From tag is read from inside the From header's value.
		headerBuffer.getStrValueUptoSlashR("tag=", bodyBuffer, 74);
		fTag = bodyBuffer.toString();
		headerBuffer.reset();
		bodyBuffer.reset();
		sip.getStrValueUptoSlashR("To:", headerBuffer, 500);
		headerBuffer.getStrValueUptoSlashR("tag=", bodyBuffer, 74);
		// With no To tag, one is made from a fixed prefix and two runs of random digits, so
		// replies built from this message still carry a To tag.
		if (bodyBuffer.isEmpty()) {
			bodyBuffer.append("555");
			SIPProvider.appendRandomDigits(bodyBuffer);
			SIPProvider.appendRandomDigits(bodyBuffer);
		}
		String toTag = bodyBuffer.toString();
		headerBuffer.reset();
		sip.getStrValueUptoSlashR("branch=", headerBuffer, 99);
		String branch = headerBuffer.toString();
		// timestamp
		headerBuffer.reset();
		// The leading newline limits the match to a line start, so the send-time header, whose
		// name also contains "Timestamp: ", is not picked up. A missing or non-numeric value falls
		// back to the local clock.
		sip.getStrValueUptoSlashR("\nTimestamp: ", headerBuffer, 150);
		if (headerBuffer.isEmpty() == false) {
			try {
				timestamp = Long.parseLong(headerBuffer.toString().trim());
			} catch (NumberFormatException ex) {
				timestamp = System.currentTimeMillis();
			}
		} else {
			timestamp = System.currentTimeMillis();
		}

		headerBuffer.reset();
		// The send-time and old-timestamp values stay 0 when absent or not numeric.
		sip.getStrValueUptoSlashR("X-iTelSendTimestamp: ", headerBuffer, 150);
		if (headerBuffer.isEmpty() == false) {
			try {
				sendInFutureTimeStamp = Long.parseLong(headerBuffer.toString().trim());
			} catch (NumberFormatException ex) {
				sendInFutureTimeStamp = 0l;
			}
		} else {
			sendInFutureTimeStamp = 0l;
		}

		headerBuffer.reset();
		sip.getStrValueUptoSlashR("X-iTelOldTimestamp: ", headerBuffer, 150);
		if (headerBuffer.isEmpty() == false) {
			try {
				oldTimeStamp = Long.parseLong(headerBuffer.toString().trim());
			} catch (NumberFormatException ex) {
				oldTimeStamp = 0l;
			}
		} else {
			oldTimeStamp = 0l;
		}

		String groupMembers = "", groupType = "";
		headerBuffer.reset();
		sip.getStrValueUptoSlashR("Content-Length: ", headerBuffer, 150);
		// The value is kept untrimmed, because its character count is used to find the body below.
		String content_length = headerBuffer.toString();
		Log.i("MobileDialer", "Content Length: " + content_length);
		headerBuffer.reset();
		sip.getStrValueUptoSlashR("X-GroupID: ", headerBuffer, 150);
		groupId = headerBuffer.toString();
		headerBuffer.reset();
		sip.getStrValueUptoSlashR("X-Receiver: ", headerBuffer, 150);
		receiverNumber = headerBuffer.toString();
		bodyBuffer.reset();
		// The copy is advanced by the index of "Content-Length: ", plus its 16 characters, plus
		// the value's length, plus 4 for the CRLF CRLF. For example, "Content-Length:
		// 5\r\n\r\nhello" lands on "h", and 5 bytes are copied.
		bodyBuffer.copy(sip);
		try {
			int length = Integer.parseInt(content_length.trim());

			packet.reset();
			if (length > 0) {
				int position = bodyBuffer
						.iTelStrstr("Content-Length: ")
						+ "Content-Length: ".length()
						+ content_length.length() + 4;
				bodyBuffer.forward(position);
				headerBuffer.reset();

				packet.append(bodyBuffer, length);

				Log.i("MobileDialer", "Message Content: temp: " + bodyBuffer);
				Log.i("MobileDialer", "Message Content: " + packet);
			}
		} catch (Exception ex) {
			// A missing or non-numeric length ends up here. The body becomes the text after the
			// first blank line, as read by getStrValueUptoSlashR, capped at 1000.
			bodyBuffer.reset();
			sip.getStrValueUptoSlashR("\r\n\r\n", bodyBuffer, 1000);
			packet.append(bodyBuffer);
			Log.i("MobileDialer", "Message Content2: " + packet);
		}

		boolean isDecrypted = true;
		int e2eMessage = 0;
		short sendOriginalTimeStampFlag = 0;
		int confideChat = 0;

		long deliveryTime = 0, seenTime = 0;

		headerBuffer.reset();
		// Each field below is read only when this info header exists. e2e=1 and CC=1 are presence
		// checks; the others read a value.
		sip.getStrValueUptoSlashR("X-iTelInfo: ", headerBuffer, 1000);
		if (headerBuffer.isEmpty() == false) {
			scratchBuffer.reset();
			if (headerBuffer.getStrValueUptoSlashR("e2e=1", scratchBuffer, 1000)) {
				e2eMessage = 1;
			}

			scratchBuffer.reset();
			// Values end at the first space or semicolon (later fields also end at CR or LF), so
			// "FORGT=1;e2e=1" gives 1. A bad number is logged and leaves the default 0.
			if (headerBuffer.getStrValueUptoSlashR("FORGT=", scratchBuffer, 1000)) {

				for (int i = 0; i < scratchBuffer.length; i++) {
					if (scratchBuffer.getCharacterAt(i) == ' '
							|| scratchBuffer.getCharacterAt(i) == ';') {
						scratchBuffer.length = i;
						break;
					}
				}

				try {
					sendOriginalTimeStampFlag = Short.parseShort(scratchBuffer
							.toString().trim());
					Log.d("sendOriginalTimesta",
							"Short.parseShort(temp.toString().trim(): "
									+ sendOriginalTimeStampFlag);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			scratchBuffer.reset();
			if (headerBuffer.getStrValueUptoSlashR("CC=1", scratchBuffer, 1000)) {
				confideChat = 1;
			}

			scratchBuffer.reset();
			// FILE, OCID, QCID, MIMEtype, msgoriginator and msglen are searched in the whole
			// packet, not just the info header.
			if (sip.getStrValueUptoSlashR("FILE=", scratchBuffer, 1000)) {
				for (int i = 0; i < scratchBuffer.length; i++) {
					if (scratchBuffer.getCharacterAt(i) == ' '
							|| scratchBuffer.getCharacterAt(i) == ';'
							|| scratchBuffer.getCharacterAt(i) == 13
							|| scratchBuffer.getCharacterAt(i) == 10) {
						scratchBuffer.length = i;
						break;
					}
				}
				try {
					confide_filename = scratchBuffer.toString().trim();
					Log.w("SIPProvider IMProcessor", "CONFIDE_FILE_NAME: "
							+ confide_filename);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			scratchBuffer.reset();
			if (headerBuffer.getStrValueUptoSlashR("delivered=", scratchBuffer,
					1000)) {
				for (int i = 0; i < scratchBuffer.length; i++) {
					if (scratchBuffer.getCharacterAt(i) == ' '
							|| scratchBuffer.getCharacterAt(i) == ';'
							|| scratchBuffer.getCharacterAt(i) == 13
							|| scratchBuffer.getCharacterAt(i) == 10) {
						scratchBuffer.length = i;
						break;
					}
				}
				try {
					// deliveryTime and seenTime stay 0 when absent or invalid, and 0 means no
					// report below.
					deliveryTime = Long
							.parseLong(scratchBuffer.toString().trim());
					Log.w("SIPProvider IMProcessor", "deliveryTime: "
							+ deliveryTime + " callID: " + remoteId + " Type: "
							+ messageType);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			scratchBuffer.reset();
			if (headerBuffer.getStrValueUptoSlashR("seen=", scratchBuffer, 1000)) {
				for (int i = 0; i < scratchBuffer.length; i++) {
					if (scratchBuffer.getCharacterAt(i) == ' '
							|| scratchBuffer.getCharacterAt(i) == ';'
							|| scratchBuffer.getCharacterAt(i) == 13
							|| scratchBuffer.getCharacterAt(i) == 10) {
						scratchBuffer.length = i;
						break;
					}
				}
				try {
					seenTime = Long.parseLong(scratchBuffer.toString()
							.trim());
					Log.w("SIPProvider IMProcessor", "seenTime: " + seenTime + " callID: " + remoteId + " Type: " + messageType);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			scratchBuffer.reset();
			if (headerBuffer.getStrValueUptoSlashR("user=", scratchBuffer, 1000)) {
				for (int i = 0; i < scratchBuffer.length; i++) {
					if (scratchBuffer.getCharacterAt(i) == ' '
							|| scratchBuffer.getCharacterAt(i) == ';'
							|| scratchBuffer.getCharacterAt(i) == 13
							|| scratchBuffer.getCharacterAt(i) == 10) {
						scratchBuffer.length = i;
						break;
					}
				}
				try {
					// When this user= value is set, it names the reporting member in delivery and
					// seen notices; otherwise the To user or the From user is used.
					className = scratchBuffer.toString().trim();
					Log.w("SIPProvider IMProcessor", "callID: " + remoteId
							+ " from: " + className);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			scratchBuffer.reset();
			if (sip.getStrValueUptoSlashR("OCID=", scratchBuffer, 1000)) {
				for (int i = 0; i < scratchBuffer.length; i++) {
					if (scratchBuffer.getCharacterAt(i) == ' '
							|| scratchBuffer.getCharacterAt(i) == ';'
							|| scratchBuffer.getCharacterAt(i) == 13
							|| scratchBuffer.getCharacterAt(i) == 10) {
						scratchBuffer.length = i;
						break;
					}
				}
				try {
					ocid = scratchBuffer.toString().trim();
					Log.w("SIPProvider IMProcessor", "callID: " + remoteId
							+ " OCID: " + ocid);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			scratchBuffer.reset();
			if (sip.getStrValueUptoSlashR("QCID=", scratchBuffer, 1000)) {
				for (int i = 0; i < scratchBuffer.length; i++) {
					if (scratchBuffer.getCharacterAt(i) == ' '
							|| scratchBuffer.getCharacterAt(i) == ';'
							|| scratchBuffer.getCharacterAt(i) == 13
							|| scratchBuffer.getCharacterAt(i) == 10) {
						scratchBuffer.length = i;
						break;
					}
				}
				try {
					QCID = scratchBuffer.toString().trim();
					Log.w("SIPProvider IMProcessor", "callID: " + remoteId
							+ " QCID: " + QCID);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			scratchBuffer.reset();
			if (sip.getStrValueUptoSlashR("MIMEtype=", scratchBuffer, 1000)) {
				for (int i = 0; i < scratchBuffer.length; i++) {
					if (scratchBuffer.getCharacterAt(i) == ' '
							|| scratchBuffer.getCharacterAt(i) == ';'
							|| scratchBuffer.getCharacterAt(i) == 13
							|| scratchBuffer.getCharacterAt(i) == 10) {
						scratchBuffer.length = i;
						break;
					}
				}
				try {
					MIMEType = scratchBuffer.toString().trim();
					Log.w("SIPProvider IMProcessor", "callID: " + remoteId
							+ " MIMEtype: " + MIMEType);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			scratchBuffer.reset();
			if (sip.getStrValueUptoSlashR("msgoriginator=", scratchBuffer, 1000)) {
				for (int i = 0; i < scratchBuffer.length; i++) {
					if (scratchBuffer.getCharacterAt(i) == ' '
							|| scratchBuffer.getCharacterAt(i) == ';'
							|| scratchBuffer.getCharacterAt(i) == 13
							|| scratchBuffer.getCharacterAt(i) == 10) {
						scratchBuffer.length = i;
						break;
					}
				}
				try {
					msgoriginator = scratchBuffer.toString().trim();
					Log.w("SIPProvider IMProcessor", "callID: " + remoteId
							+ " msgoriginator: " + msgoriginator);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			scratchBuffer.reset();
			if (sip.getStrValueUptoSlashR("msglen=", scratchBuffer, 1000)) {
				for (int i = 0; i < scratchBuffer.length; i++) {
					if (scratchBuffer.getCharacterAt(i) == ' '
							|| scratchBuffer.getCharacterAt(i) == ';'
							|| scratchBuffer.getCharacterAt(i) == 13
							|| scratchBuffer.getCharacterAt(i) == 10) {
						scratchBuffer.length = i;
						break;
					}
				}
				int length = 0;
				try {
					length = Integer.parseInt(scratchBuffer.toString().trim());
					Log.w("SIPProvider IMProcessor", "seenTime: " + seenTime
							+ " callID: " + remoteId + " Type: " + messageType);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// orgmessage is length-prefixed because its text may contain semicolons, so
				// exactly msglen bytes after "orgmessage=" are copied. A miss reported as -1 gives
				// position 10, which fails the first check because the marker is 11 characters. A
				// length past the packet's end fails the second check. Either way orgmessage stays
				// empty.
				if (length > 0) {
					int position = sip
							.iTelStrstr("orgmessage=")
							+ "orgmessage=".length();
					if (position >= "orgmessage=".length()
							&& length <= sip.length - position) {
						// The 1024-byte buffer is replaced when msglen is larger.
						if (length > orgmessage.arr.length) {
							orgmessage = new ByteArray(length);
						}
						System.arraycopy(sip.arr, sip.offset + position,
								orgmessage.arr, 0, length);
						orgmessage.offset = 0;
						orgmessage.length = length;
					}
				}
			}
		}
		headerBuffer.reset();
		bodyBuffer.reset();
		sip.getStrValueUptoSlashR("To: <sip:", headerBuffer, 150);
		// userId is the To user, the text between "<sip:" and "@". fromUser below is taken the
		// same way from From.
		int n = headerBuffer.iTelStrstr("@");
		bodyBuffer.append(headerBuffer, n);
		userId = bodyBuffer.toString();
		headerBuffer.reset();
		bodyBuffer.reset();
		sip.getStrValueUptoSlashR("From: <sip:", headerBuffer, 150);
		n = headerBuffer.iTelStrstr("@");
		bodyBuffer.append(headerBuffer, n);
		String fromUser = bodyBuffer.toString();

		headerBuffer.reset();
		sip.getStrValueUptoSlashR("Subject: ", headerBuffer, 300);

		// Subject holds the group name and, after the separator, the profile picture name.
		// pictureName stays null when there is no separator.
		String[] subjectParts = headerBuffer.toString().split("_:::\\*:::_");
		groupName = subjectParts[0];
		String pictureName = null;
		if (subjectParts.length > 1) {
			pictureName = subjectParts[1];
		}

		headerBuffer.reset();
		sip.getStrValueUptoSlashR("X-Members: ", headerBuffer, 1000);
		groupMembers = headerBuffer.toString();

		headerBuffer.reset();
		sip.getStrValueUptoSlashR("X-iTelGroupType: ", headerBuffer, 1000);
		groupType = headerBuffer.toString();

		headerBuffer.reset();
		sip.getStrValueUptoSlashR("X-iTelEditCount: ", headerBuffer, 1000);
		// True only when the edit-count header is present and numeric. It decides below whether a
		// different edit count makes an incoming packet new.
		boolean editCountOK = false;
		int editCount = 0;
		try {
			if (headerBuffer.getLength() > 0) {
				editCount = Integer.parseInt(headerBuffer.toString().trim());
				editCountOK = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		headerBuffer.reset();
		sip.getStrValueUptoSlashR("X-iTelBroadCastID: ", headerBuffer, 1000);
		// -1 means absent for both the broadcast ID and the burn value. buildSipMessage writes the
		// burn-after header only for values above -1.
		int broadCastID = -1;
		try {
			if (headerBuffer.getLength() > 0) {
				broadCastID = Integer.parseInt(headerBuffer.toString().trim());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		long ITelBurnAfterInSecond = -1;
		headerBuffer.reset();
		if (sip.getStrValueUptoSlashR("X-iTelBurnAfter: ", headerBuffer, 150)) {
			try {
				ITelBurnAfterInSecond = Long.parseLong(headerBuffer.toString()
						.trim());

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Decrypts only end-to-end packets that have a body. One-to-one bodies use the key store's
		// own keys. Without those keys the body stays encrypted and isDecrypted is false, which
		// the Message and the history row then record.
		if (e2eMessage == 1 && packet.length > 0) {
			if (groupId == null || groupId.length() == 0) {
				if (E2EKeyStore.decryptKey != null
						&& E2EKeyStore.secretKey != null) {
					byte[] encryptedMsg = packet.getBytes();
					packet.reset();

					byte[] decryptedMsg = End2EndEncryption.decrypt(
							encryptedMsg,
							E2EKeyStore.decryptKey,
							E2EKeyStore.secretKey);
					packet.append(decryptedMsg);

					isDecrypted = true;
				} else {
					isDecrypted = false;
				}
			} else {
				ContactKeys keys = DataHelper.getInstance(
						sipProvider.dialerService).getGroupKeys(groupId);
				// Without group keys the packet is dropped for now. An unknown group is created
				// locally and its info requested, the group nonce is fetched, and the method
				// returns without replying, queuing or waking the thread.
				if (keys.groupPrivateKey == null || keys.buddySeed == null) {
					if (!DataHelper.getInstance(
							sipProvider.dialerService).hasGroup(groupId)) {
						DataHelper.getInstance(
								sipProvider.dialerService).createGroup(groupId,
								groupName, groupMembers, 0,
								groupType, e2eMessage);
						sipProvider.requestGroupInfo(groupId, e2eMessage);
					}
					E2EKeyRequester.fetchGroupNonce(
							sipProvider.dialerService, groupId);
					return;
				} else {
					byte[] encryptedMsg = packet.getBytes();
					packet.reset();

					byte[] decryptedMsg = End2EndEncryption.decrypt(
							encryptedMsg,
							keys.groupPrivateKey,
							keys.buddySeed);
					packet.append(decryptedMsg);

					isDecrypted = true;
				}
			}
		}

		headerBuffer.reset();

		boolean alreadyPresent = false;

		// When FORGT is above 0, the original timestamp becomes the old-timestamp value; otherwise
		// it stays 0.
		if (sendOriginalTimeStampFlag > 0) {
			originalTimestamp = oldTimeStamp;
		}
		// Looked up before createMessageForReceive changes the entry. A queued edit count of 2 and
		// an incoming 3, for example, make the packet new.
		Message m = messageQueue.get(remoteId);

		if (m != null
				&& (editCountOK == false || editCount == m.editCount)) {
			alreadyPresent = true;
		}

		Message mForReceive = createMessageForReceive(fromUser, userId, fTag, toTag, branch, remoteId, packet,
				timestamp, sequenceNo, messageType, messageStatus, groupId,
				groupName, groupMembers, groupType, editCount,
				ITelBurnAfterInSecond, sendOriginalTimeStampFlag,
				pictureName, e2eMessage, isDecrypted, broadCastID,
				confideChat, ocid, orgmessage, msgoriginator, QCID,
				MIMEType, confide_filename, receiverNumber,
				sendInFutureTimeStamp, oldTimeStamp, originalTimestamp);

		Log.d("sendOriginalTimesta",
				"createNewMsgStructForRecvThread: "
						+ sendOriginalTimeStampFlag);

		switch (messageType) {
			// Nothing more is needed here. A queued entry was already updated by
			// createMessageForReceive and stays as the thread last left it.
			case IM_SEND:
				break;
			case IM_100_TRYING:
				// A 100 Trying for a call ID not in the queue, or carrying a different edit count,
				// is ignored.
				if (alreadyPresent == false) {
					return;
				}
				// only sent or edited messages are confirmed by 100 Trying
				if (alreadyPresent && (mForReceive.msgType == MessageType.IM_SEND
						|| mForReceive.msgType == MessageType.IM_EDIT
						|| mForReceive.msgType == MessageType.IM_SEND_IN_FUTURE
						|| mForReceive.msgType == MessageType.IM_FUTURE_EDIT))
					;
				else
					return;

				// Reports delivery status 100 for the call ID, then settles the entry as
				// IM_100_TRYING so the thread stops resending it.
				if (mForReceive.msgType != MessageType.IM_100_TRYING) {
					Log.v("setMessageDelivery", "IM_100_TRYING");

					mForReceive.getEditCount();
					SIPProvider.setMessageDelivery(mForReceive.callID,
							(short) 100,
							(mForReceive.getGroupId().length() != 0));
				}
				mForReceive.msgType = MessageType.IM_100_TRYING;

				mForReceive.isSuccessful = true;
				addToQueue(mForReceive);
				Log.i("arefin", "arefin noob got " + messageType + " for "
						+ mForReceive.msgContent + " caller id "
						+ mForReceive.callID);
				break;
			case IM_200_OK_RECV:
				// Each delivery time is passed on once per call ID, reporting member and time.
				if (deliveryTime > 0) {
					Log.e("SIPProvider IMProcessor", "deliveryTime: "
							+ deliveryTime + " callID: " + remoteId
							+ " from: "
							+ (TextUtils.isEmpty(className) ? userId : className));
					if (!deliveryNotifiedKeys.contains(remoteId
							+ (TextUtils.isEmpty(className) ? userId : className)
							+ deliveryTime)) {
						DialerService.storeDeliveryStatus(remoteId,
								TextUtils.isEmpty(className) ? userId
										: className, deliveryTime);
						deliveryNotifiedKeys.add(remoteId
								+ (TextUtils.isEmpty(className) ? userId : className)
								+ deliveryTime);
					}
				}
				// For 200 OKs to the own group requests, each change is applied once, while the
				// entry is still unsettled, and the entry is then settled. A created group passes
				// 1 to onGroupCreated here, whereas an incoming subscribe passes 0.
				if (mForReceive.getMsgStatus() == MessageStatus.IM_GROUP_CREATE) {
					if (mForReceive.isSuccessful == false) {
						sipProvider.onGroupCreated(mForReceive.getFromUser(), mForReceive
								.getCallID(), mForReceive.getGroupId(),
								mForReceive.getGroupName(), mForReceive
										.getGroupMembers(), 1, mForReceive
										.getGroupType(), mForReceive
										.getGroupProfilePictureName(),
								mForReceive.getE2E(), mForReceive.getTimeStamp());
						mForReceive.isSuccessful = true;
					}
				} else if (mForReceive.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
					if (mForReceive.isSuccessful == false) {
						sipProvider.updateGroupSubject(mForReceive);
						sipProvider.notifyGroupSubjectChanged(mForReceive, true);
						mForReceive.isSuccessful = true;
					}
				} else if (mForReceive.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_ADD) {
					if (mForReceive.isSuccessful == false) {
						sipProvider.addGroupMembers(mForReceive);
						mForReceive.isSuccessful = true;
					}
				} else if (mForReceive.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_REMOVE) {
					if (mForReceive.isSuccessful == false) {
						sipProvider.removeGroupMembers(mForReceive);
						mForReceive.isSuccessful = true;
					}
				} else if (mForReceive.getMsgStatus() == MessageStatus.IM_GROUP_QUERY) {
					// Answer to a group query. The creator header is read with its name, so the
					// name is skipped before the value is compared with the own username to set
					// isAdmin. The entry is settled and nothing is sent.
					headerBuffer.reset();
					int isAdmin = 0;
					String adminId = "";
					headerBuffer.reset();
					if (sip.getStrUptoSlashR("X-GroupCreator: ", headerBuffer,
							150)) {
						headerBuffer.forward("X-GroupCreator: ".length());
						adminId = headerBuffer.toString();
						if (adminId.equals(sipProvider.username.toString())) {
							isAdmin = 1;
						}
					}
					mForReceive.getCallID();
					sipProvider.onGroupInfoReceived(mForReceive.getGroupId(),
							groupName, groupMembers, adminId, isAdmin,
							groupType, pictureName, mForReceive.getE2E());
					mForReceive.isSuccessful = true;
				} else if (mForReceive.getMsgStatus() == MessageStatus.IM_SEND_SEEN) {
					headerBuffer.reset();
					String groupIdSeen = "";
					headerBuffer.reset();
					if (sip.getStrValueUptoSlashR("X-GroupID: ", headerBuffer,
							150)) {
						groupIdSeen = headerBuffer.toString();
					}

					Log.v("getCallID", "Call ID: " + mForReceive.getCallID());
					if (!seenNotifiedKeys.contains((mForReceive.getCallID()
							.trim())
							+ mForReceive.getEditCount()
							+ userId)) {
						sipProvider.dialerService.updateMessageSeenStatus(groupIdSeen,
								(mForReceive.getCallID().trim()));
						seenNotifiedKeys.add((mForReceive.getCallID().trim())
								+ mForReceive.getEditCount() + userId);
					}

					mForReceive.msgType = MessageType.IM_ACK_SEND;
					mForReceive.isSuccessful = true;
				} else {
					// Other 200 OKs answer sent messages. Delivery status 200 is reported once per
					// call ID and group flag, and only when DataHelper.allGroupMessagesEligible
					// allows it; the ternary yields 200 in this case. An ACK is then built and
					// sent at once, and the entry is settled so the thread does not send it again.
					if(DataHelper.getInstance(context).allGroupMessagesEligible(remoteId)) {
						Log.v("setMessageDelivery", "IM_ACK_SEND");
						if (!ackedKeys.contains(mForReceive.callID + (mForReceive.getGroupId().length() != 0) + "200")) {
							mForReceive.getEditCount();
							SIPProvider.setMessageDelivery(mForReceive.callID.toString(),
									(short) ((messageType == MessageType.IM_200_OK_RECV) ? 200 : 404),
									(mForReceive.getGroupId().length() != 0));
							ackedKeys.add(mForReceive.callID + (mForReceive.getGroupId().length() != 0) + "200");
						}
                    }

					mForReceive.msgType = MessageType.IM_ACK_SEND;
					mForReceive.isSuccessful = true;
					buildSipMessage(mForReceive);
					Log.i("arefin",
							"arefin noob got " + messageType + " for "
									+ mForReceive.msgContent + " caller id "
									+ mForReceive.callID);
				}
				addToQueue(mForReceive);
				break;
			case IM_404_NOT_FOUND:
				// A 404 to a group request only settles the entry.
				if (mForReceive.getMsgStatus() == MessageStatus.IM_GROUP_CREATE) {
					if (mForReceive.isSuccessful == false) {
						mForReceive.isSuccessful = true;
					}
				} else if (mForReceive.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
					if (mForReceive.isSuccessful == false) {
						mForReceive.isSuccessful = true;
					}
				} else if (mForReceive.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_ADD) {
					if (mForReceive.isSuccessful == false) {
						mForReceive.isSuccessful = true;
					}
				} else if (mForReceive.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_REMOVE) {
					if (mForReceive.isSuccessful == false) {
						mForReceive.isSuccessful = true;
					}
				} else if (mForReceive.getMsgStatus() == MessageStatus.IM_GROUP_QUERY) {
					if (mForReceive.isSuccessful == false) {
						mForReceive.isSuccessful = true;
					}
				} else {
					// For other 404s, status 404 is reported unless the entry is already
					// IM_ACK_SEND because an earlier answer was acknowledged. An ACK is then sent
					// and the entry settled.
					if (mForReceive.msgType != MessageType.IM_ACK_SEND) {
						Log.v("setMessageDelivery", "IM_ACK_SEND 2");
						mForReceive.getEditCount();
                        SIPProvider.setMessageDelivery(mForReceive.callID.toString(),
                                (short) ((messageType == MessageType.IM_200_OK_RECV) ? 200 : 404),
                                (mForReceive.getGroupId().length() != 0));
					}
					mForReceive.msgType = MessageType.IM_ACK_SEND;
					mForReceive.isSuccessful = true;
					buildSipMessage(mForReceive);
					Log.i("arefin",
							"arefin noob got " + messageType + " for "
									+ mForReceive.msgContent + " caller id "
									+ mForReceive.callID);
				}
				addToQueue(mForReceive);
				break;
			case IM_ACK_RECV:
				// An ACK settles the queued 200 OK so the thread stops resending it. For an
				// unknown call ID, it is stored as a new settled entry.
				mForReceive.isSuccessful = true;
				mForReceive.msgType = MessageType.IM_ACK_RECV;
				Log.w("arefin", "arefin noob Got ACK for alreadyPresent : "
						+ (alreadyPresent ? 1 : 0));
				addToQueue(mForReceive);
				if (alreadyPresent == false)
					return;
				Log.i("arefin", "arefin noob got ack for " + mForReceive.msgContent + " caller id " + mForReceive.callID);
				break;
			case IM_RECEIVE:
				// Only a new message is stored and announced. A repeat with the same call ID and
				// edit count only gets the 200 OK again below.
				if (alreadyPresent == false) {
					try {
						HistoryRecord record = new HistoryRecord();
						record.callerId = remoteId;
						record.date = timestamp;
						record.messageContent = packet.toString();
						record.fromTag = fTag;
						if (!TextUtils.isEmpty(mForReceive.getGroupId())) {
							record.groupId = mForReceive.getGroupId();
						} else {
							record.number = mForReceive.getFromUser();
						}
						String callIdLocal;
						// Single-part messages and deletes use the Call-ID as their local ID. A
						// delete's row carries no part numbers or outgoing flag.
						if (sip.iTelStrstr("X-iTelMultiPartIM: ") == -1 || editCount == -1) {
							if (editCount != -1) {
								record.multipartNumber = 1;
								record.totalParts = 1;
								record.callerIdLocal = remoteId;
								record.isOutgoing = 0;
								record.isDecrypted = isDecrypted ? 1 : 0;
							}
							callIdLocal = remoteId;
						} else {
							int partNumber;
							int totalParts;
							scratchBuffer.reset();
							new ByteArray(sip).getStrValueUptoSlashR("X-iTelMultiPartIM: ", scratchBuffer, 100);
							// "n/total" gives the part number and the total, and a header not of
							// that form gives 0/0. A non-numeric side throws and is caught below,
							// so the part is not stored, but the 200 OK is still sent.
							String[] partInfo = scratchBuffer.toString().split("/");
							if (partInfo.length != 2) {
								partNumber = 0;
								totalParts = 0;
							} else {
								partNumber = Integer.parseInt(partInfo[0]);
								totalParts = Integer.parseInt(partInfo[1]);
								record.multipartNumber = partNumber;
								record.totalParts = totalParts;
							}
							// Parts are grouped by the Timestamp that the sender gives to every
							// part of a message. The local ID comes from a stored row with that
							// date, or else from multiPartMessages, so all parts share it.
							String multipartCallId = multiPartMessages.getCallId(remoteId, timestamp);
							String storedCallId = DataHelper.getInstance(context).getCallerIdLocalByDate(timestamp);
							callIdLocal = storedCallId != null
									? DataHelper.getInstance(context).getCallerIdLocalByDate(timestamp)
									: multipartCallId;
							multiPartMessages.put(timestamp, partNumber, packet, callIdLocal, editCount);
							record.callerIdLocal = callIdLocal;
							record.isOutgoing = 0;
							record.isDecrypted = isDecrypted ? 1 : 0;
							Log.w("IMMessageProcessMUlRecv", "one: " + timestamp + " " + callIdLocal + packet);
							// The announced content is whatever multiPartMessages holds for this
							// timestamp and edit count. fullMessageAvailable is 1 only when
							// checkCompletion confirms all totalParts have arrived.
							mForReceive.msgContent = multiPartMessages.getMessage(timestamp, editCount);
							if (multiPartMessages.checkCompletion(timestamp, totalParts)) {
								mForReceive.fullMessageAvailable = 1;
							} else {
								mForReceive.fullMessageAvailable = 0;
							}
							Log.w("IMMessageProcessMUlRecv", "two: " + timestamp + " " + callIdLocal + packet);
						}
						DataHelper.getInstance(context).insertMultipartMessage(record);
						sipProvider.dialerService.onIncomingMessage(callIdLocal, mForReceive);
						mForReceive.setMsgType(messageType);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Every IM_RECEIVE, new or repeat, gets a 200 OK now and is queued unsettled. The
				// thread resends that 200 OK on each pass until the sender's ACK settles it.
				mForReceive.isSuccessful = false;
				mForReceive.setMsgType(messageType);
				mForReceive.setMsgStatus(messageStatus);
				buildSipMessage(mForReceive);
				addToQueue(mForReceive);
				// Edit count -1 deletes the message. Its files are removed, and its stored text is
				// cleared (group) or it is marked deleted (one-to-one). This also runs for
				// repeats.
				if (editCount == -1) {
					Log.i("arefin", "Got message deleted " + mForReceive.msgContent
							+ " caller id " + mForReceive.callID);
					if (groupId != null && groupId.length() > 0) {
						NetworkUtil.deleteFiles(DataHelper.getInstance(
								sipProvider.dialerService)
								.getGroupFilePath(remoteId),
								DataHelper.getInstance(
										sipProvider.dialerService)
										.getGroupOriginalFilePath(remoteId));
						GroupMessageDatabase.GroupMessageUpdater
								.clearMessageContent(remoteId);
					} else {
						NetworkUtil.deleteFiles(DataHelper.getInstance(
								sipProvider.dialerService).getFilePath(remoteId),
								DataHelper.getInstance(
										sipProvider.dialerService)
										.getOriginalFilePath(remoteId));
						MessageDatabase.MessageUpdater
								.markDeleted(remoteId);
					}
				} else if(editCount == -2 && mForReceive.getFromUser().equals(AppPrefs.getUsername())) {
					if (groupId != null && groupId.length() > 0) {
						NetworkUtil.deleteFiles(DataHelper.getInstance(
								sipProvider.dialerService)
								.getGroupFilePath(remoteId),
								DataHelper.getInstance(
										sipProvider.dialerService)
										.getGroupOriginalFilePath(remoteId));
						DataHelper.getInstance(
								sipProvider.dialerService)
								.deleteGroupMessage(groupId, remoteId);
					} else {
						NetworkUtil.deleteFiles(DataHelper.getInstance(
								sipProvider.dialerService).getFilePath(remoteId),
								DataHelper.getInstance(
										sipProvider.dialerService)
										.getOriginalFilePath(remoteId));
						DataHelper.getInstance(
								sipProvider.dialerService)
								.deleteMessage(fromUser, remoteId);
					}
				}
				Log.i("arefin", "arefin noob got message"
						+ mForReceive.msgContent + " caller id "
						+ mForReceive.callID);
				break;
			case IM_SEEN_RECV:
				// A seen report is answered once with a 200 OK and queued as settled, so it is not
				// resent. Delivery and seen times are each passed on once.
				mForReceive.isSuccessful = true;
				mForReceive.setMsgType(messageType);
				mForReceive.setMsgStatus(MessageStatus.IM_SEND_SEEN);
				if (deliveryTime > 0) {
					Log.w("SIPProvider IMProcessor", "Dialer service >  deliveryTime: "
							+ deliveryTime + " callID: " + remoteId
							+ " from: "
							+ (TextUtils.isEmpty(className) ? fromUser : className));
					if (!deliveryNotifiedKeys.contains(remoteId
							+ (TextUtils.isEmpty(className) ? userId : className)
							+ deliveryTime)) {
						DialerService.storeDeliveryStatus(remoteId,
								TextUtils.isEmpty(className) ? fromUser
										: className, deliveryTime);
						deliveryNotifiedKeys.add(remoteId
								+ (TextUtils.isEmpty(className) ? userId : className)
								+ deliveryTime);
					}
				}

				if (seenTime > 0) {
					Log.w("SIPProvider IMProcessor",
							"Dialer service > seenTime: "
									+ seenTime
									+ " callID: " + remoteId
									+ " from: "
									+ (TextUtils.isEmpty(className) ? fromUser : className));
					if (!seenTimeNotifiedKeys.contains(remoteId
							+ (TextUtils.isEmpty(className) ? userId : className)
							+ deliveryTime)) {
						sipProvider.dialerService.onMessageSeenReceived(remoteId,
								TextUtils.isEmpty(className) ? fromUser
										: className, seenTime);
						seenTimeNotifiedKeys.add(remoteId
								+ (TextUtils.isEmpty(className) ? userId : className)
								+ deliveryTime);
					}
				}

				buildSipMessage(mForReceive);
				addToQueue(mForReceive);
				headerBuffer.reset();
				String groupIdSeen = "";
				if (sip.getStrValueUptoSlashR("X-GroupID: ", headerBuffer, 150)) {
					groupIdSeen = headerBuffer.toString();
				}

				// The seen status is updated once per call ID, edit count and sender.
				if (!seenNotifiedKeys.contains((mForReceive.getCallID().trim()) + editCount + fromUser)) {
					Log.w("SIPProvider IMProcessor", "Dialer service > callID: " + (mForReceive.getCallID().trim()) + " editCount: " + editCount + " from: " + fromUser);
					sipProvider.dialerService.updateMessageSeenStatus(groupIdSeen, (mForReceive.getCallID().trim()));
					seenNotifiedKeys.add((mForReceive.getCallID().trim()) + mForReceive.getEditCount() + fromUser);
				}
				break;
			case IM_GROUP_SUBSCRIBE_RECV:
				// The 200 OK for a subscribe is sent by the thread, which then settles the entry.
				mForReceive.isSuccessful = false;
				mForReceive.setMsgType(messageType);
				addToQueue(mForReceive);

				// Leave. When DataHelper's member flag for the group is 1, the group is left
				// locally. The system text depends on the sender: the own caller ID gets "left",
				// and anyone else gets "removed" plus a notification. Afterwards the group's entry
				// in the web-socket set triggers one refresh and is removed.
				if (mForReceive.getMsgStatus() == MessageStatus.IM_GROUP_LEAVE) {
					DialerService dialerService = sipProvider.dialerService;
					int memberCount = DataHelper.getInstance(
							DialerService.instance).getMemberFlag(mForReceive
							.getGroupId());

					if (memberCount == 1) {
						if (mForReceive.getFromUser().equals(
								dialerService.getCallerId())) {
							DataHelper.getInstance(DialerService.instance)
									.leaveGroup(mForReceive.getGroupId());
							DataHelper
									.getInstance(DialerService.instance)
									.createSystemMessage(mForReceive.getCallID(),
											mForReceive.getGroupId(),
											dialerService
													.getString(R.string.you_have_left_the_group),
											DataHelper.getInstance(
													dialerService)
													.getGroupEncryptedFlag(mForReceive
															.getGroupId()),
											mForReceive.getTimeStamp());

							DialerService.notifyGroupLeftOrJoined(mForReceive.getGroupId());
						} else {
							String name = ConfigUtil.getContactName(dialerService,
									mForReceive.getFromUser());

							if (name == null) {
								name = mForReceive.getFromUser();
							}

							DataHelper.getInstance(DialerService.instance).
									leaveGroup(mForReceive.getGroupId());
							DataHelper
									.getInstance(DialerService.instance)
									.createSystemNotification(
											mForReceive.getCallID(),
											mForReceive.getGroupId(),
											String.format(dialerService
															.getString(R.string.someone_has_removed_you_from_the_group),
													ContactDataHelper.formatDisplayName(name)),
											DataHelper.getInstance(
													dialerService)
													.getGroupEncryptedFlag(mForReceive
															.getGroupId()),
											mForReceive.getTimeStamp());
							DialerService.notifyGroupLeftOrJoined(mForReceive.getGroupId());

							String formattedName = ContactDataHelper.formatDisplayName(name);
							DataHelper.getInstance(DialerService.instance);
							dialerService
									.showNotificationSimple(mForReceive
													.getFromUser(),
											String.format(
													dialerService
															.getString(R.string.someone_has_removed_you_from_the_group_notification),
													formattedName,
													DataHelper.getInstance(DialerService.instance).getGroupName(mForReceive.getGroupId())),
											mForReceive.getGroupId(),
											DataHelper.getInstance(dialerService).getGroupEncryptedFlag(mForReceive.getGroupId()));
						}
					}

					if (SIPProvider.getInstance().isWSIMAvailable()) {
						if (WebSocketSignallingManager.numberSet
								.contains(mForReceive.getGroupId())) {
							dialerService.refreshGroups();
							WebSocketSignallingManager.numberSet
									.remove(mForReceive.getGroupId());
						}
					}
					break;
				}

				// A new subscribe creates the group locally, named "Group" when the Subject gave
				// no name.
				if (alreadyPresent == false) {
					String area = "Group";
					if (mForReceive.getGroupName().length() != 0) {
						area = mForReceive.getGroupName();
					}

					sipProvider.onGroupCreated(mForReceive.getFromUser(), mForReceive
							.getCallID(), mForReceive.getGroupId(), area,
							mForReceive.getGroupMembers(), 0, mForReceive
									.getGroupType(), mForReceive
									.getGroupProfilePictureName(),
							mForReceive.getE2E(), mForReceive.getTimeStamp());

				}
				break;
			case IM_GROUP_UPDATE_RECV:
				// The change is applied on the thread, which also sends the 200 OK and settles the
				// entry.
				mForReceive.isSuccessful = false;
				mForReceive.setMsgType(messageType);
				addToQueue(mForReceive);
				break;
			default:
				break;
		}

		// Starts or wakes the thread for anything queued above. The early returns skip this call.
		ensureProcessorRunning();
	}

	/**
	 * Puts m under its call ID, replacing any existing entry. When the count reaches queueLimit,
	 * settled entries are evicted in iteration order until the count drops below 500 or none are
	 * left, and the limit is set to the count. Example: limit 500 with 500 entries removes one
	 * settled entry to reach 499, and the add brings it back to 500. With no settled entries, the
	 * add makes 501 and the limit follows, so unsettled entries are never evicted.
	 */
	public final synchronized void addToQueue(Message m) {
		System.currentTimeMillis();
		String callerID = m.callID;

		boolean alreadyPresent = messageQueue.containsKey(callerID);

		if (alreadyPresent) {
			// Removing first keeps queueSize right when an existing entry is replaced.
			messageQueue.remove(m.callID);
			queueSize--;
		}

		if (queueSize >= queueLimit) {
			List<Message> messages = new ArrayList<Message>(messageQueue.values());
			for (int i = 0; i < messages.size(); i++) {
				if (messages.get(i).isSuccessful == true) {
					messageQueue.remove(messages.get(i).callID);
					queueSize--;
					if (queueSize < 500) {
						break;
					}
				}
			}
			queueLimit = queueSize;
		}

		queueSize++;
		messageQueue.put(m.callID, m);
		if (queueSize > queueLimit) {
			queueLimit = queueSize;
		}

		// addToQueue starts or wakes the thread itself, so the later calls in the senders only
		// repeat the wake.
		ensureProcessorRunning();

		Log.i("arefin", "queue size " + queueLimit + " crnt size " + queueSize
				+ " exists " + alreadyPresent);
	}

	/**
	 * Builds the outgoing history row for one part. number is the From user for one-to-one
	 * messages and empty for groups, which use the group ID instead. Part numbers come from the
	 * part label ("2/3" gives 2 of 3), or 1 of 1 for a single part.
	 */
	private static HistoryRecord getHistoryRecord(Message message, String callidLocal) {
		HistoryRecord dh = new HistoryRecord();
		dh.callerId = (message.getCallID());
		dh.callerIdLocal = (callidLocal);
		if (TextUtils.isEmpty(message.getGroupId())) {
			dh.number = (message.getFromUser());
			dh.groupId = ("");
		} else {
			dh.number = ("");
			dh.groupId = (message.getGroupId());
		}
		if (message.isMultiPart()) {
			dh.multipartNumber = (Integer.parseInt(message.multiPartNumber.split("/")[0]));
			dh.totalParts = (Integer.parseInt(message.multiPartNumber.split("/")[1]));
		} else {
			dh.multipartNumber = (1);
			dh.totalParts = (1);
		}

		dh.isDecrypted = (1);
		dh.isOutgoing = (1);
		dh.date = (message.getTimeStamp());
		dh.messageContent = (message.getMsgContent().toString());
		dh.fromTag = (message.getFromTag());
		return dh;
	}

	/**
	 * Builds the SIP packet for msg's type and sends it through sipProvider while registered. It
	 * returns without sending for a null type, INVALID, 100 Trying, a received ACK or an empty
	 * user. It may change msg: e2e drops to 0 when keys are missing, and an empty OCID is filled
	 * from the call ID. Exceptions are logged and nothing is sent.
	 */
	public final void buildSipMessage(Message msg) {

		if (msg.getMsgType() == null) {
			return;
		}

		if (msg.getMsgType() == MessageType.INVALID
				|| msg.getMsgType() == MessageType.IM_100_TRYING
				|| msg.getMsgType() == MessageType.IM_ACK_RECV) {
			return;
		}

		if (TextUtils.isEmpty(msg.getUser())) {
			return;
		}
		try {
			ByteArray encryptedMessage = null;
			ByteArray orgEncryptedMessage = null;
			// Only message types are encrypted, with group keys for groups and the receiver's
			// subscriber keys otherwise. If either key is missing, or e2e is not 1, the plain text
			// is sent and e2e is set to 0, so the info header then says e2e=0.
			if (msg.getMsgType() == MessageType.IM_SEND
					|| msg.getMsgType() == MessageType.IM_SEND_IN_FUTURE
					|| msg.getMsgType() == MessageType.IM_EDIT
					|| msg.getMsgType() == MessageType.IM_FUTURE_EDIT) {
				if (!TextUtils.isEmpty(msg.getGroupId())) {
					ContactKeys keys = DataHelper.getInstance(
							sipProvider.dialerService).getGroupKeys(msg.getGroupId());

					if (keys.buddyPublicKey != null && keys.buddySeed != null
							&& msg.getE2E() == 1) {
						byte[] encryptedMsg = End2EndEncryption.encrypt(
								msg.getMsgContent().getBytes(), keys.buddyPublicKey,
								keys.buddySeed);
						encryptedMessage = new ByteArray(2000);
						encryptedMessage.append(encryptedMsg);
						encryptedMessage.length = encryptedMsg.length;
					} else {
						encryptedMessage = msg.getMsgContent();
						msg.setE2E(0);
					}
				} else {
					ContactKeys keys = DataHelper.getInstance(
							sipProvider.dialerService).getSubscriberKeys(
							msg.getUser());
					if (keys.buddyPublicKey != null && keys.buddySeed != null
							&& msg.getE2E() == 1) {
						byte[] encryptedMsg = End2EndEncryption.encrypt(
								msg.getMsgContent().getBytes(), keys.buddyPublicKey,
								keys.buddySeed);
						encryptedMessage = new ByteArray(2000);
						encryptedMessage.append(encryptedMsg);
						encryptedMessage.length = encryptedMsg.length;
					} else {
						encryptedMessage = msg.getMsgContent();
						msg.setE2E(0);
					}
				}

				// When e2e is still 1, a second copy is encrypted with the key store's own keys
				// and sent in a separate header.
				if (msg.getE2E() == 1) {
					byte[] encryptedMsg = End2EndEncryption.encrypt(
							msg.getMsgContent().getBytes(),
							E2EKeyStore.encryptKey,
							E2EKeyStore.secretKey);
					orgEncryptedMessage = new ByteArray(2000);
					orgEncryptedMessage.append(encryptedMsg);
					orgEncryptedMessage.length = encryptedMsg.length;
				}
			}

			ByteArray sip = new ByteArray(2000);
			MessageType messageType = msg.getMsgType();
			MessageStatus messageStatus = msg.getMsgStatus();

			// Answers to incoming requests start with a 200 OK status line. Requests start with
			// MESSAGE, SUBSCRIBE, UPDATE, ACK or INFO addressed to the user. Types not listed get
			// no start line.
			switch (messageType) {
				case IM_RECEIVE:
				case IM_GROUP_SUBSCRIBE_RECV:
				case IM_GROUP_UPDATE_RECV:
				case IM_SEEN_RECV:
					sip.append("SIP/2.0 200 OK\r\n");
					break;
				case IM_EDIT:
				case IM_SEND:
					sip.append("MESSAGE sip:");
					sip.append(msg.getUser());
					sip.append("@");
					SIPProvider.appendServerDomain(sip);
					sip.append(" SIP/2.0\r\n");
					break;
				case IM_SEND_IN_FUTURE:
					sip.append("MESSAGE sip:");
					sip.append(msg.getUser());
					sip.append("@");
					SIPProvider.appendServerDomain(sip);
					sip.append(" SIP/2.0\r\n");
					break;
				case IM_FUTURE_EDIT:
					sip.append("MESSAGE sip:");
					sip.append(msg.getUser());
					sip.append("@");
					SIPProvider.appendServerDomain(sip);
					sip.append(" SIP/2.0\r\n");
					break;
				case IM_GROUP_SUBSCRIBE_SEND:
					sip.append("SUBSCRIBE sip:");
					sip.append(msg.getUser());
					sip.append("@");
					SIPProvider.appendServerDomain(sip);
					sip.append(" SIP/2.0\r\n");
					break;
				case IM_GROUP_UPDATE_SEND:
					sip.append("UPDATE sip:");
					sip.append(msg.getUser());
					sip.append("@");
					SIPProvider.appendServerDomain(sip);
					sip.append(" SIP/2.0\r\n");
					break;
				case IM_ACK_SEND:
					sip.append("ACK sip:");
					sip.append(msg.getUser());
					sip.append("@");
					SIPProvider.appendServerDomain(sip);
					sip.append(" SIP/2.0\r\n");
					break;
				case IM_SEEN_SEND:
					sip.append("UPDATE sip:");
					sip.append(msg.getUser());
					sip.append("@");
					SIPProvider.appendServerDomain(sip);
					sip.append(" SIP/2.0\r\n");
					break;
				case IM_GROUP_INFO_SEND:
					sip.append("INFO sip:");
					sip.append(msg.getUser());
					sip.append("@");
					SIPProvider.appendServerDomain(sip);
					sip.append(" SIP/2.0\r\n");
					break;
				default:
					break;
			}
			sip.append("Via: SIP/2.0/UDP ");
			sip.append(SIPProvider.localIp);
			sip.append(':');
			sip.append(sipProvider.localPort);
			sip.append(";rport");
			sip.append(";branch=");

			// A message without a branch gets a new one every time it is built. Only messages that
			// already carry a branch keep it across resends.
			if (msg.getBranch().length() == 0) {
				sip.append("z9hGad4bKWMS21584");
				SIPProvider.appendRandomDigits(sip);
			} else {
				sip.append(msg.getBranch());
			}

			sip.append("\r\n");

			sip.append("From: ");
			sip.append("<sip:");
			sip.append(msg.getFromUser());
			sip.append("@");
			SIPProvider.appendServerDomain(sip);
			sip.append(">;tag=");
			sip.append(msg.getFromTag());
			sip.append("\r\n");
			sip.append("To: <sip:");

			// Only these five types address the group ID in To when one is set. Edits, scheduled
			// sends, answers and ACKs use the user.
			switch (messageType) {
				case IM_SEND:
				case IM_GROUP_SUBSCRIBE_SEND:
				case IM_GROUP_UPDATE_SEND:
				case IM_SEEN_SEND:
				case IM_GROUP_INFO_SEND:
					if (!TextUtils.isEmpty(msg.getGroupId())) {
						sip.append(msg.getGroupId());
					} else {
						sip.append(msg.getUser());
					}
					break;
				default:
					sip.append(msg.getUser());
					break;
			}

			sip.append("@");
			SIPProvider.appendServerDomain(sip);

			sip.append(">");

			// A To tag is written only for answers and ACKs.
			switch (messageType) {
				case IM_RECEIVE:
				case IM_GROUP_SUBSCRIBE_RECV:
				case IM_GROUP_UPDATE_RECV:
				case IM_SEEN_RECV:
				case IM_ACK_SEND:
					if (msg.getToTag().length() != 0) {
						sip.append(";");
						sip.append("tag=");
						sip.append(msg.getToTag());
					}
					break;
				default:
					break;
			}

			sip.append("\r\n");
			sip.append("Call-ID: ");
			sip.append(msg.getCallID());
			sip.append("\r\n");
			sip.append("CSeq: ");
			sip.append(msg.getSequenceNumber());
			// CSeq carries the stored sequence number followed by the method that matches the
			// type.
			switch (messageType) {
				case IM_RECEIVE: {
					sip.append(" MESSAGE\r\n");
					sip.append("Timestamp: ");
					sip.append(msg.getTimeStamp());
					sip.append("\r\n");
					if (!TextUtils.isEmpty(msg.getReceiver())) {
						sip.append("X-Receiver: ");
						sip.append(msg.getReceiver());
						sip.append("\r\n");
					}
					if (!TextUtils.isEmpty(msg.getGroupId())) {
						sip.append("Event: Group Chat\r\n");
						sip.append("X-GroupID: ").append(msg.getGroupId()).append("\r\n");
					}
					// An answer repeats the message's edit count, or the count stored for the call
					// ID when the message has none. A count of 0 adds no edit-count header.
					if (msg.getEditCount() != 0) {
						sip.append("X-iTelEditCount: ");
						sip.append(msg.getEditCount());
						sip.append("\r\n");
					} else {
						int editCnt = 0;
						if (TextUtils.isEmpty(msg.getGroupId())) {
							editCnt = DataHelper.getInstance(
									sipProvider.dialerService).getMessageEditCount(
									msg.getCallID());
						} else {
							editCnt = DataHelper.getInstance(
									sipProvider.dialerService).getGroupEditCount(
									msg.getCallID());
						}
						if (editCnt != 0) {
							sip.append("X-iTelEditCount: ");
							sip.append(editCnt);
							sip.append("\r\n");
						}
					}
					break;
				}
				case IM_GROUP_SUBSCRIBE_RECV:
					sip.append(" SUBSCRIBE\r\n");
					sip.append("Timestamp: ");
					sip.append(msg.getTimeStamp());
					sip.append("\r\n");
					if (!TextUtils.isEmpty(msg.getGroupId())) {
						sip.append("Event: Group Chat\r\n");
						sip.append("X-GroupID: ").append(msg.getGroupId()).append("\r\n");
					}
					break;
				case IM_GROUP_UPDATE_RECV:
					sip.append(" UPDATE\r\n");
					sip.append("Timestamp: ");
					sip.append(msg.getTimeStamp());
					sip.append("\r\n");
					break;
				case IM_SEND:
					sip.append(" MESSAGE\r\n");
					if (!TextUtils.isEmpty(msg.getGroupId())) {
						sip.append("Event: Group Chat\r\n");
						sip.append("X-GroupID: ").append(msg.getGroupId()).append("\r\n");
					}
					sip.append("Timestamp: ");
					sip.append(msg.getTimeStamp());
					sip.append("\r\n");

					sip.append("X-iTelInfo: ");
					sip.append("e2e=").append(msg.getE2E()).append(";");
					if (msg.getIsConfideChat() == 1) {
						sip.append("CC=").append(msg.getIsConfideChat()).append(";");
						if (!TextUtils.isEmpty(msg.getConfideFileName())) {
							sip.append("FILE=").append(msg.getConfideFileName()).append(";");
						}
					}
					if (TextUtils.isEmpty(msg.getOcid())) {
						msg.setOcid(msg.getCallID());
					}
					// OCID is always sent, falling back to the call ID, and that fallback is
					// stored on msg.
					sip.append("OCID=").append(msg.getOcid()).append(";");
					if (!TextUtils.isEmpty(msg.getMsgOriginator()))
						sip.append("msgoriginator=").append(msg.getMsgOriginator()).append(";");
					if (!TextUtils.isEmpty(msg.getQcid()))
						sip.append("QCID=").append(msg.getQcid()).append(";");
					if (!TextUtils.isEmpty(msg.getqMIMEType()))
						sip.append("MIMEtype=").append(msg.getqMIMEType()).append(";");
					// msglen gives orgmessage's length, so handleReceivedSip can copy it exactly
					// even when it contains semicolons.
					if (msg.getOrgmessage() != null && msg.getOrgmessage().length > 0) {
						sip.append("msglen=").append(msg.getOrgmessage().length).append(";");
						sip.append("orgmessage=").append(msg.getOrgmessage()).append(";");
					}
					sip.append("\r\n");

					// -1 means no burn value. 0 and above are sent.
					if (msg.getiTelBurnAfterInSecond() > -1) {
						sip.append("X-iTelBurnAfter: ");
						sip.append(msg.getiTelBurnAfterInSecond());
						sip.append("\r\n");
					}

					break;
				case IM_ACK_SEND:
					sip.append(" ACK\r\n");
					if (!TextUtils.isEmpty(msg.getGroupId())) {
						sip.append("Event: Group Chat\r\n");
						sip.append("X-GroupID: ").append(msg.getGroupId()).append("\r\n");
					}
					break;
				case IM_GROUP_SUBSCRIBE_SEND: {
					sip.append(" SUBSCRIBE\r\n");
					sip.append("Timestamp: ");
					sip.append(msg.getTimeStamp());
					sip.append("\r\n");
					sip.append("X-Members: ");
					// the first member entry is left out of the header
					String groupMembers = msg.getGroupMembers();
					// With no semicolon, indexOf gives -1 and the whole string is sent; "a;b;c"
					// sends "b;c".
					sip.append(groupMembers.substring(groupMembers.indexOf(';') + 1));
					sip.append("\r\n");
					if (msg.getGroupType().length() > 0) {
						sip.append("X-iTelGroupType: ").append(msg.getGroupType()).append("\r\n");
					}
					sip.append("X-iTelInfo: e2e=");
					sip.append(msg.getE2E());
					sip.append("\r\n");
					break;
				}
				case IM_GROUP_UPDATE_SEND:
					sip.append(" UPDATE\r\n");
					sip.append("Timestamp: ");
					sip.append(msg.getTimeStamp());
					sip.append("\r\n");
					if (msg.getGroupMembers() != null && msg.getGroupMembers().length() > 0) {
						sip.append("X-Members: ");
						sip.append(msg.getGroupMembers());
						sip.append("\r\n");
					}
					if (msg.getGroupType().length() > 0) {
						sip.append("X-iTelGroupType: ").append(msg.getGroupType()).append("\r\n");
					}
					sip.append("X-iTelInfo: e2e=");
					sip.append(msg.getE2E());
					sip.append("\r\n");
					break;
				case IM_EDIT:
					sip.append(" MESSAGE\r\n");
					if (!TextUtils.isEmpty(msg.getGroupId())) {
						sip.append("Event: Group Chat\r\n");
						sip.append("X-GroupID: ").append(msg.getGroupId()).append("\r\n");
					}
					sip.append("Timestamp: ");
					sip.append(msg.getTimeStamp());
					sip.append("\r\n");
					sip.append("X-iTelEditCount: ");
					sip.append(msg.getEditCount());
					sip.append("\r\n");

					sip.append("X-iTelInfo: ");
					sip.append("e2e=").append(msg.getE2E()).append(";");
					if (msg.getIsConfideChat() == 1) {
						sip.append("CC=").append(msg.getIsConfideChat()).append(";");
						if (!TextUtils.isEmpty(msg.getConfideFileName())) {
							sip.append("FILE=").append(msg.getConfideFileName()).append(";");
						}
					}
					if (TextUtils.isEmpty(msg.getOcid())) {
						msg.setOcid(msg.getCallID());
					}
					if (!TextUtils.isEmpty(msg.getMsgOriginator()))
						sip.append("msgoriginator=").append(msg.getMsgOriginator()).append(";");
					if (!TextUtils.isEmpty(msg.getQcid()))
						sip.append("QCID=").append(msg.getQcid()).append(";");
					if (!TextUtils.isEmpty(msg.getqMIMEType()))
						sip.append("MIMEtype=").append(msg.getqMIMEType()).append(";");
					sip.append("OCID=").append(msg.getOcid()).append(";");
					if (msg.getOrgmessage() != null && msg.getOrgmessage().length > 0) {
						sip.append("msglen=").append(msg.getOrgmessage().length).append(";");
						sip.append("orgmessage=").append(msg.getOrgmessage()).append(";");
					}
					sip.append("\r\n");
					break;
				case IM_SEND_IN_FUTURE:
					sip.append(" MESSAGE\r\n");
					if (!TextUtils.isEmpty(msg.getGroupId())) {
						sip.append("Event: Group Chat\r\n");
						sip.append("X-GroupID: ").append(msg.getGroupId()).append("\r\n");
					}
					sip.append("Timestamp: ");
					sip.append(msg.getTimeStamp());
					sip.append("\r\n");

					sip.append("X-iTelSendTimestamp: ");
					sip.append(msg.getSendInFutureTimeStamp());
					sip.append("\r\n");

					sip.append("X-iTelInfo: ");
					// FORGT is always sent for scheduled messages, and e2e only when it is 1.
					sip.append("FORGT=").append(msg.getSendOriginalTimestampFlag()).append(";");
					if (msg.getE2E() == 1) {
						sip.append("e2e=");
						sip.append(msg.getE2E()).append(";");
					}
					if (msg.getIsConfideChat() == 1) {
						sip.append("CC=").append(msg.getIsConfideChat()).append(";");
						if (!TextUtils.isEmpty(msg.getConfideFileName())) {
							sip.append("FILE=").append(msg.getConfideFileName()).append(";");
						}
					}
					if (TextUtils.isEmpty(msg.getOcid())) {
						msg.setOcid(msg.getCallID());
					}
					if (!TextUtils.isEmpty(msg.getMsgOriginator()))
						sip.append("msgoriginator=").append(msg.getMsgOriginator()).append(";");
					if (!TextUtils.isEmpty(msg.getQcid()))
						sip.append("QCID=").append(msg.getQcid()).append(";");
					if (!TextUtils.isEmpty(msg.getqMIMEType()))
						sip.append("MIMEtype=").append(msg.getqMIMEType()).append(";");
					sip.append("OCID=").append(msg.getOcid()).append(";");
					if (msg.getOrgmessage() != null && msg.getOrgmessage().length > 0) {
						sip.append("msglen=").append(msg.getOrgmessage().length).append(";");
						sip.append("orgmessage=").append(msg.getOrgmessage()).append(";");
					}
					sip.append("\r\n");

					if (msg.getiTelBurnAfterInSecond() > -1) {
						sip.append("X-iTelBurnAfter: ");
						sip.append(msg.getiTelBurnAfterInSecond());
						sip.append("\r\n");
					}
					break;
				case IM_FUTURE_EDIT:
					sip.append(" MESSAGE\r\n");
					if (!TextUtils.isEmpty(msg.getGroupId())) {
						sip.append("Event: Group Chat\r\n");
						sip.append("X-GroupID: ").append(msg.getGroupId()).append("\r\n");
					}
					sip.append("Timestamp: ");
					sip.append(msg.getTimeStamp());
					sip.append("\r\n");

					// A zero edit count adds no edit-count header. The send time and the old
					// timestamp are always sent.
					if (msg.getEditCount() != 0) {
						sip.append("X-iTelEditCount: ");
						sip.append(msg.getEditCount());
						sip.append("\r\n");
					}
					sip.append("X-iTelSendTimestamp: ");
					sip.append(msg.getSendInFutureTimeStamp());
					sip.append("\r\n");

					sip.append("X-iTelOldTimestamp: ");
					sip.append(msg.getOldTimeStamp());
					sip.append("\r\n");

					sip.append("X-iTelInfo: ");
					sip.append("FORGT=").append(msg.getSendOriginalTimestampFlag()).append(";");
					if (msg.getE2E() == 1) {
						sip.append("e2e=");
						sip.append(msg.getE2E()).append(";");
					}
					if (msg.getIsConfideChat() == 1) {
						sip.append("CC=").append(msg.getIsConfideChat()).append(";");
						if (!TextUtils.isEmpty(msg.getConfideFileName())) {
							sip.append("FILE=").append(msg.getConfideFileName()).append(";");
						}
					}
					if (TextUtils.isEmpty(msg.getOcid())) {
						msg.setOcid(msg.getCallID());
					}
					sip.append("OCID=").append(msg.getOcid()).append(";");
					if (!TextUtils.isEmpty(msg.getMsgOriginator()))
						sip.append("msgoriginator=").append(msg.getMsgOriginator()).append(";");
					if (!TextUtils.isEmpty(msg.getQcid()))
						sip.append("QCID=").append(msg.getQcid()).append(";");
					if (!TextUtils.isEmpty(msg.getqMIMEType()))
						sip.append("MIMEtype=").append(msg.getqMIMEType()).append(";");
					if (msg.getOrgmessage() != null && msg.getOrgmessage().length > 0) {
						sip.append("msglen=").append(msg.getOrgmessage().length).append(";");
						sip.append("orgmessage=").append(msg.getOrgmessage()).append(";");
					}
					sip.append(";\r\n");

					if (msg.getiTelBurnAfterInSecond() > -1) {
						sip.append("X-iTelBurnAfter: ");
						sip.append(msg.getiTelBurnAfterInSecond());
						sip.append("\r\n");
					}
					break;
				case IM_SEEN_SEND:
				case IM_SEEN_RECV:
					sip.append(" UPDATE\r\n");
					sip.append("Timestamp: ");
					sip.append(msg.getTimeStamp());
					sip.append("\r\n");
					if (!TextUtils.isEmpty(msg.getReceiver())) {
						sip.append("X-Receiver: ");
						sip.append(msg.getReceiver());
						sip.append("\r\n");
					}
					if (msg.getEditCount() != 0) {
						sip.append("X-iTelEditCount: ");
						sip.append(msg.getEditCount());
						sip.append("\r\n");
					} else {
						int editCnt = 0;
						if (TextUtils.isEmpty(msg.getGroupId())) {
							editCnt = DataHelper.getInstance(
									sipProvider.dialerService).getMessageEditCount(
									msg.getCallID());
						} else {
							editCnt = DataHelper.getInstance(
									sipProvider.dialerService).getGroupEditCount(
									msg.getCallID());
						}
						if (editCnt != 0) {
							sip.append("X-iTelEditCount: ");
							sip.append(editCnt);
							sip.append("\r\n");
						}
					}
					break;
				case IM_GROUP_INFO_SEND:
					sip.append(" INFO\r\n");
					if (!TextUtils.isEmpty(msg.getGroupId())) {
						sip.append("Event: Group Chat\r\n");
						sip.append("X-GroupID: ").append(msg.getGroupId()).append("\r\n");
					}
					break;
				default:
					break;
			}
			sip.append("Max-Forwards: 70\r\n");
			sip.append("X-iTelIMEI: ").append(sipProvider.imei).append("\r\n");
			// Status headers. Group create adds an expiry of 60 and, for a subscribe, the name as
			// Subject. Add and remove mark the member status 1 or 0 on updates. A subject change
			// sends the quoted name, and seen reports carry the read status.
			if (messageStatus != null) {
				switch (messageStatus) {
					case IM_GROUP_CREATE:
						sip.append("Event: Group Chat\r\n");
						sip.append("Expires: ").append(60).append("\r\n");
						if (messageType == MessageType.IM_GROUP_SUBSCRIBE_SEND) {
							sip.append("Subject: ").append(msg.getGroupName())
									.append("\r\n");
						}
						break;
					case IM_GROUP_LEAVE:
						if (!TextUtils.isEmpty(msg.getGroupId())) {
							sip.append("Event: Group Chat\r\n");
							sip.append("X-GroupID: ").append(msg.getGroupId()).append("\r\n");
						}
						break;
					case IM_GROUP_UPDATE_ADD:
						if (!TextUtils.isEmpty(msg.getGroupId())) {
							sip.append("Event: Group Chat\r\n");
							sip.append("X-GroupID: ").append(msg.getGroupId()).append("\r\n");
						}
						if (messageType == MessageType.IM_GROUP_UPDATE_SEND) {
							sip.append("X-Member-Status: 1\r\n");
						}
						break;
					case IM_GROUP_UPDATE_REMOVE:
						if (!TextUtils.isEmpty(msg.getGroupId())) {
							sip.append("Event: Group Chat\r\n");
							sip.append("X-GroupID: ").append(msg.getGroupId()).append("\r\n");
						}
						if (messageType == MessageType.IM_GROUP_UPDATE_SEND) {
							sip.append("X-Member-Status: 0\r\n");
						}
						break;
					case IM_GROUP_UPDATE_SUBJECT_CHANGE:
						if (!TextUtils.isEmpty(msg.getGroupId())) {
							sip.append("Event: Group Chat\r\n");
							sip.append("X-GroupID: ").append(msg.getGroupId()).append("\r\n");
							if (messageType == MessageType.IM_GROUP_UPDATE_SEND) {
								sip.append("Subject: \"")
										.append(msg.getGroupName()).append("\"")
										.append("\r\n");
							}
						}
						break;
					case IM_SEND_SEEN:
						sip.append("Event: IM\r\n");
						sip.append("X-Status: read\r\n");
						if (msg.getGroupId() != null && !TextUtils.isEmpty(msg.getGroupId()))
							sip.append("X-GroupID: ").append(msg.getGroupId()).append("\r\n");
						break;
					default:
						break;
				}
			}
			// Only message types carry a body. Content-Length counts the encrypted or plain bytes
			// actually appended, and is 0 when there are none.
			if(messageType == MessageType.IM_SEND
					|| messageType == MessageType.IM_SEND_IN_FUTURE
					|| messageType == MessageType.IM_EDIT
					|| messageType == MessageType.IM_FUTURE_EDIT) {
				sip.append("Content-Type: text/plain\r\n");
				if (msg.isMultiPart()) {
					sip.append("X-iTelMultiPartIM: ").append(
							msg.getMultiPartNumber()).append("\r\n");
				}

				if (msg.getE2E() == 1
						&& orgEncryptedMessage != null
						&& !orgEncryptedMessage.isEmpty()) {
					sip.append("X-iTelOrgIM: ").append(orgEncryptedMessage)
							.append("\r\n");
				}

				byte[] tdr = null;
				if (encryptedMessage == null) {
					tdr = new byte[0];
				} else {
					tdr = encryptedMessage.getBytes();
				}
				sip.append("Content-Length: ");
				sip.append(tdr.length);
				sip.append("\r\n\r\n");
				sip.append(tdr);
				sip.append("\r\n");
			} else {
				sip.append("Content-Length: 0\r\n\r\n");
			}

            // While unregistered, the packet is built but not sent. An unsettled entry is tried
            // again on a later pass.
            if (SIPProvider.isRegistered) {
                sipProvider.sendPacket(sip);
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stops the thread, then saves. It does nothing when not running. interrupt breaks the thread
	 * out of a sleep or timed wait, and wake covers the idle wait; the caller then polls until the
	 * thread ends.
	 */
	public final synchronized void stopProcessor() {
		if (running) {
			running = false;
			if (processorThread != null) {
				processorThread.interrupt();
				processorThread.wake();
				try {
					// waits without this lock, which the thread takes to finish what it is doing
					while (processorThread.isAlive()) wait(100);
				} catch (InterruptedException ex) {
				}
			}
			// Saved after the thread has ended, or after the polling wait is interrupted.
			saveQueues();
			Log.i("arefin", "arefin here stopMessageProcessor");
		}
	}
}
