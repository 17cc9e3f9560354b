/*
 * Fetches instant-message history from the signalling server over UDP and turns the reply packets
 * into stored chat messages. A broadcast starts a thread that replaces the shared historyBuffer
 * with the request's parameters and sends a short identification packet. A retry thread then waits
 * for the server's nonce, which parseHistoryPacket writes into that buffer, and answers with an
 * authenticated history request. parseHistoryPacket decodes each reply into entries, decrypts
 * end-to-end ones, records multipart pieces and skips repeated message ids. sendToDatabase then
 * joins the parts of each buffered message, saves one-to-one and group chats, and broadcasts that
 * history arrived.
 */
package com.elvalio.itelmobiledialer.service.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.HistoryRecord;
import com.elvalio.itelmobiledialer.database.MessageEntry;
import com.elvalio.itelmobiledialer.e2eencryption.ContactKeys;
import com.elvalio.itelmobiledialer.e2eencryption.E2EKeyStore;
import com.elvalio.itelmobiledialer.e2eencryption.End2EndEncryption;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteDigest;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.MessageDatabase;

import java.net.DatagramPacket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public final class HistoryFetcher {
	
	long earliestTime = Long.MAX_VALUE;
	
	/**
	 * Number of times each authenticated history request is sent in one pass of
	 * MissingDataFetcher; with 1 the packet goes out once.
	 */
	long repeatCount = 1;
	
	/**
	 * Supplies the server address and sends every packet; it is not assigned in this class, so it
	 * has to be set before any request thread runs.
	 */
	public SIPProvider sipProvider;

	/**
	 * Cast to DialerService to read the caller id and password, so the context given to the
	 * constructor has to be that service.
	 */
	public Context context;
	
	MissingDataFetcher missingDataFetcher;
	
	/**
	 * State of the current request: its parameters, the nonce parsed from replies and every
	 * history entry collected so far; each new request replaces it.
	 */
	IMHistoryFetcher	historyBuffer;
	
	Thread fetchThread;

	private Handler sendHistoryHandler;
	
	/**
	 * Polls the buffer for the server nonce and, once it is there, sends the authenticated history
	 * request; until then it re-sends the identification packet.
	 */
	final class MissingDataFetcher implements Runnable
	{
		IMHistoryFetcher buffer;
		
		public MissingDataFetcher(IMHistoryFetcher historyBuffer)
		{
			buffer = historyBuffer;
		}		

		@Override
		public final void run()
		{
			// Runs at most five passes, three seconds apart. It stops after sending the request
			// once the nonce is seen, or as soon as the network is down; while connected and
			// without a nonce it keeps re-sending the header until five passes are done.
			boolean retry = true;
			int times = 0;
			while (retry && times<5) {
				try {
					Log.v("FetchMissingData", "1");					
					// The wait comes before the check so the server's reply to the header sent by
					// HistoryRequestTask has time to set the nonce.
					Thread.sleep(3 * 1000);
					if (buffer.pendingSubject != null) {
						Log.v("FetchMissingData", "2");
						for (int i = 0; i < repeatCount; i++) {
							// attributes: 1 user id, 5 nonce, 2 digest of nonce + user id + password,
							// 61 peer, 67 end time, 63 group id (optional)
							byte[] pdu = new byte[1000];
							String subject = buffer.pendingSubject;
							// Besides the nonce and the service credentials, the request uses what
							// HistoryRequestTask stored: pendingMessage is the peer, pendingPath
							// the end time and pendingUser the group id.
							String userID = ((DialerService)context).getCallerId();
							String password = ((DialerService)context).getPassword();
							String targetID = buffer.pendingMessage;
							String pathID = buffer.pendingPath;
							String grpId = buffer.pendingUser;
							int length = 0;
							pdu[length++] = 0;
							pdu[length++] = (byte) 98;
							// Bytes 2 and 3 are left for the total length, which is filled in once
							// every attribute has been written.
							length += 2;
							pdu[length++] = 0;
							pdu[length++] = (byte) 1;
							byte[] userId = userID.getBytes();
							pdu[length++] = 0;
							// Each value is preceded by a two-byte length whose high byte is
							// written as 0 and whose low byte is the length masked to eight bits.
							pdu[length++] = (byte) (userId.length & 0x000000FF);
							for (int k = 0; k < userId.length; k++)
								pdu[length++] = userId[k];
							pdu[length++] = 0;
							pdu[length++] = (byte) 5;
							byte[] subjectInB = subject.getBytes();
							pdu[length++] = 0;
							pdu[length++] = (byte) (subjectInB.length & 0x000000FF);
							for (int k = 0; k < subjectInB.length; k++)
								pdu[length++] = subjectInB[k];
							pdu[length++] = 0;
							pdu[length++] = (byte) 2;
							ByteArray digest = new ByteArray(100);
							ByteArray digestInput = new ByteArray(100);
							// The digest covers nonce, user id and password in that order, so the
							// password itself is not written into the packet.
							digestInput.append(subject).append(userID).append(password);
							ByteDigest.digest(digest, digestInput);
							byte[] passB = digest.getBytes();
							pdu[length++] = 0;
							pdu[length++] = (byte) (passB.length & 0x000000FF);
							for (int k = 0; k < passB.length; k++)
								pdu[length++] = passB[k];
							pdu[length++] = 0;
							pdu[length++] = (byte) 61;

							byte[] depth = targetID.getBytes();
							pdu[length++] = 0;
							pdu[length++] = (byte) (depth.length & 0x000000FF);

							for (int k = 0; k < depth.length; k++)
								pdu[length++] = depth[k];

							pdu[length++] = 0;
							pdu[length++] = (byte) 67;
							byte[] pathInB = pathID.getBytes();
							pdu[length++] = 0;
							pdu[length++] = (byte) (pathInB.length & 0x000000FF);
							for (int k = 0; k < pathInB.length; k++)
								pdu[length++] = pathInB[k];
							// The group id attribute is added only for group histories; main and
							// one-to-one requests leave it out when it is null or empty.
							if (grpId != null && grpId.length() > 0) {
								pdu[length++] = 0;
								pdu[length++] = (byte) 63;
								byte[] groupIdInB = grpId.getBytes();
								pdu[length++] = 0;
								pdu[length++] = (byte) (groupIdInB.length & 0x000000FF);
								for (int k = 0; k < groupIdInB.length; k++)
									pdu[length++] = groupIdInB[k];
							}
							// The total length is big-endian and includes the four header bytes;
							// for example, a length of 300 gives bytes 1 and 44.
							pdu[2] = ((byte) (((length) >> 8) & 0x000000FF));
							pdu[3] = ((byte) ((length) & 0x000000FF));
							DatagramPacket packet = new DatagramPacket(pdu, length);
							packet.setSocketAddress(HistoryFetcher.this.sipProvider.serverAddress);
							HistoryFetcher.this.sipProvider.sendPacket(packet);
						}
						retry = false;
					} else {
						Log.v("FetchMissingData", "9");

						if (NetworkUtil.isConnected(context)) {
							Log.v("FetchMissingData", "10");
							byte[] pdu = new byte[1000];

							int length = writeHeader(pdu);

							DatagramPacket packet = new DatagramPacket(pdu, length);
							packet.setSocketAddress(HistoryFetcher.this.sipProvider.serverAddress);
							HistoryFetcher.this.sipProvider.sendPacket(packet);
							// Keeps the loop going so the next pass checks again for a nonce.
							retry = true;
						} else {
							Log.v("FetchMissingData", "11");
							retry = false;
						}
					}
					times++;
					
				} catch (InterruptedException e) {
					Log.v("FetchMissingData", "12");
					e.printStackTrace();
					// An interrupted sleep restarts the five-pass count.
					retry = true;
					times = 0;
				}
			}
		}
	}

	public HistoryFetcher(Context context) {
		super();
		this.context = context;
		// new Handler() binds to the Looper of the constructing thread, so the constructor must
		// run on a thread that has one.
		this.sendHistoryHandler = new Handler();
	}
	
	/**
	 * Builds the identification packet: message type 96, then attribute 1 carrying the user id,
	 * and returns its length. For a 5-byte user id the length is 4 + 2 + 2 + 5 = 13, so bytes 2
	 * and 3 become 0 and 13.
	 */
	final int writeHeader(byte[] pdu) {
		int length = 0;
		pdu[length++] = 0;
		pdu[length++] = (byte) 96;
		length += 2;
		pdu[length++] = 0;
		pdu[length++] = (byte) 1;
		byte[] userId = ((DialerService)context).getCallerId().getBytes();
		pdu[length++] = 0;
		pdu[length++] = (byte) (userId.length & 0x000000FF);
		for (int k = 0; k < userId.length; k++)
			pdu[length++] = userId[k];
		pdu[2] = ((byte) (((length) >> 8) & 0x000000FF));
		pdu[3] = (byte) ((length) & 0x000000FF);
		return length;
	}

	/**
	 * Starts one background request per broadcast, so the socket send never runs on the receiver's
	 * thread.
	 */
	public BroadcastReceiver requestReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("SEND_IM_MAIN_HISTORY_REQUEST_ACTION".equals(action)) {
				String endTime = intent.getStringExtra("MAIN_HISTORY_END_TIME");
				// Main history uses "-1" as the peer, no group and the notify flag on.
				new Thread(new HistoryRequestTask(endTime, "-1", null, true)).start();

				Log.i("Mterminality", "Sending Main History fetching request ");
			} else if ("SEND_IM_USER_HISTORY_REQUEST_ACTION".equals(action)) {
				String endTime = intent.getStringExtra("USER_HISTORY_REQUEST_END_TIME");
				String to = intent.getStringExtra("KEY_NUMBER");
				String groupId = intent.getStringExtra("KEY_GROUP_ID");
				boolean notifyEnabled = intent.getBooleanExtra("NOTIFY_ENABLED", true);
				// For a group history the group id replaces the peer number; it is also passed on,
				// and later sent as attribute 63.
				if (groupId != null)
					to = groupId;

				Log.i("Mterminality", "Sending History fetching request UserOrGroup: " + to + " endTime: " + endTime);
				new Thread(new HistoryRequestTask(endTime, to, groupId, notifyEnabled)).start();
			}
		}
	};

	/**
	 * One history request: it resets the shared buffer with its parameters, sends the
	 * identification packet and starts a MissingDataFetcher for the authenticated step.
	 */
	final class HistoryRequestTask implements Runnable {
		String endTime, friend;
		boolean notifyEnabled = true;
		String groupId;
		public HistoryRequestTask(String endTime, String friend, String groupId, boolean notifyEnabled) {
			super();
			this.endTime = endTime;
			this.friend = friend;
			this.groupId = groupId;
			this.notifyEnabled = notifyEnabled;
		}
		@Override
		public final void run() {
			// Any exception in this block is printed and ends the task, so if sending fails no
			// MissingDataFetcher is started.
			try {

				// A fresh buffer drops the nonce and entries gathered for any earlier request; an
				// older MissingDataFetcher keeps its own reference to the old buffer.
				historyBuffer = new IMHistoryFetcher();
				historyBuffer.pendingPath = endTime;
				historyBuffer.pendingMessage = friend;
				historyBuffer.pendingUser = groupId;
				historyBuffer.enabled = notifyEnabled;

				byte[] pdu = new byte[1000];

				int length = writeHeader(pdu);

				DatagramPacket packet = new DatagramPacket(pdu, length);

				packet.setSocketAddress(sipProvider.serverAddress);

				sipProvider.sendPacket(packet);
				missingDataFetcher = new MissingDataFetcher(historyBuffer);
				fetchThread = new Thread(missingDataFetcher);
				fetchThread.start();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes one server reply. A four-byte header, whose bytes 2 and 3 give the length, is
	 * followed by attributes, each made of a two-byte type, a two-byte length and the value.
	 * Values build up in locals; once all required ones are present, an entry is built and filed
	 * in the buffer and the locals are cleared, so one packet can carry many messages. If any
	 * entry was added, the buffer is saved and listeners are told.
	 */
	public final void parseHistoryPacket(byte[] packet){
		// Starts at now and is lowered to the earliest send time filed from this packet; for
		// example, entries sent at 500 and 800 leave 500.
		long latestTime = System.currentTimeMillis();

		if (packet == null || packet.length < 4) {
			return;
		}
		// The declared length is capped at the array size, so a header claiming more bytes than
		// arrived cannot push reads past the end.
		int pdulength = Math.min(((packet[2] & 0x000000FF) << 8) | (packet[3] & 0x000000FF), packet.length);
		int currentPtr = 4;
		String userID = null, targetID = null, message = null, callID = null, timestamp = null, groupId = null, partNumber = null, totalParts = null;
		String itelInfo = null, messageIdentifier = null, futureTimestamp = null;
		int status = -1, burnInt = -1;
		boolean isChanged = false;
		short edtcount = 0;
		String thisUser = null;
		boolean newMessageAdded = false;
		ByteArray data;
		// Four bytes are needed for the type and length of the next attribute.
		while (currentPtr + 4 <= pdulength) {
			int attributeType = ((packet[currentPtr++] & 0x000000FF)) << 8 | packet[currentPtr++] & 0x000000FF;
			int dataLen = ((packet[currentPtr++] & 0x000000FF)) << 8 | packet[currentPtr++] & 0x000000FF;
			int remaining = pdulength - currentPtr;
			// Parsing stops at the first attribute whose value would run past the end; the
			// remaining count must also cover the two bytes read by the numeric attributes.
			if (dataLen > remaining || (dataLen > 0 && remaining < 2)) {
				break;
			}
			if (attributeType == 5 && dataLen>0) {
				data = new ByteArray(packet, currentPtr, dataLen);
				currentPtr += dataLen;
				Log.v("IMHistoryFetch","PASSWORD_NONCE: "+data.toString());
				// The nonce goes into the shared buffer, where MissingDataFetcher picks it up on
				// its next pass.
				this.historyBuffer.pendingSubject = data.toString();
			}
			else if (attributeType == 61 &&  dataLen>0) {
				data = new ByteArray(packet, currentPtr, dataLen);
				currentPtr += dataLen;
				userID = data.toString();
				Log.v("IMHistoryFetch","FROM_USER: "+userID);
			}else if (attributeType == 62 && dataLen>0) {
				data = new ByteArray(packet, currentPtr, dataLen);
				currentPtr += dataLen;
				targetID = data.toString();
				Log.v("IMHistoryFetch","TO_USER: "+targetID);
			}
			else if (attributeType == 64 && dataLen>0) {
				data = new ByteArray(packet, currentPtr, dataLen);
				currentPtr += dataLen;
				message = data.toString();
				Log.v("IMHistoryFetch","MESSAGE: "+message);
			}
			else if (attributeType == 65 && dataLen>0) {
				data = new ByteArray(packet, currentPtr, dataLen);
				currentPtr += dataLen;
				callID = data.toString();
				Log.v("IMHistoryFetch","CALL_ID: "+callID);
			}
			else if (attributeType == 66 && dataLen>0) {
				data = new ByteArray(packet, currentPtr, dataLen);
				currentPtr += dataLen;
				timestamp = data.toString();
				Log.v("IMHistoryFetch","TIME_STAMP: "+timestamp);
			}
			else if (attributeType == 3 && dataLen>0) {
				// Numeric attributes read exactly two big-endian bytes and move the pointer on by
				// two, whatever length was declared.
				status = (int) (((packet[currentPtr++] & 0x000000FF)) << 8 | packet[currentPtr++] & 0x000000FF);
				Log.v("IMHistoryFetch","STATUS: "+status);
			}else if (attributeType == 63 && dataLen>0) {
				data = new ByteArray(packet, currentPtr, dataLen);
				currentPtr += dataLen;
				groupId = data.toString();
				Log.v("IMHistoryFetch","GROUP_ID: "+groupId);
			}
			else if (attributeType == 68 &&  dataLen>0) {
				data = new ByteArray(packet,currentPtr,dataLen);
				currentPtr += dataLen;
				// The value has the form part/total; for example, "2/3" gives part 2 of 3.
				partNumber = data.toString().split("/")[0];
				totalParts = data.toString().split("/")[1];
				Log.v("IMHistoryFetch","MULTI_PART: "+partNumber);
			}
			else if (attributeType == 69 &&  dataLen>0) {
				edtcount = (short) (((packet[currentPtr++] & 0x000000FF)) << 8 | packet[currentPtr++] & 0x000000FF);
				Log.v("IMHistoryFetch","EDIT_COUNT: "+edtcount);
			}
			else if (attributeType == 70 &&  dataLen>0) {
				data = new ByteArray(packet, currentPtr, dataLen);
				currentPtr += dataLen;
				futureTimestamp = data.toString();
				Log.v("IMHistoryFetch","FUTURE_TIME_STAMP: "+futureTimestamp);
			}
			else if (attributeType == 71 &&  dataLen>0) {
				burnInt = (int) (((packet[currentPtr++] & 0x000000FF)) << 8 | packet[currentPtr++] & 0x000000FF);
				Log.v("IMHistoryFetch","BURN_AFTER_IN_SEC: "+burnInt);
			} else if (attributeType == 23 && dataLen >0) {
				int totalPktCount = (int) (((packet[currentPtr++] & 0x000000FF)) << 8 | packet[currentPtr++] & 0x000000FF);
				if (this.historyBuffer.flags == null) {
					// Only the first packet count seen for a buffer sizes its flags array.
					this.historyBuffer.flags = new boolean[totalPktCount];
					this.historyBuffer.counter = totalPktCount;
				}
				Log.v("IMHistoryFetch", "TOTAL_PACKET_COUNT: " + totalPktCount);

			} else if (attributeType == 24 && dataLen >0) {
				int x = (int) (((packet[currentPtr++] & 0x000000FF)) << 8 | packet[currentPtr++] & 0x000000FF);
				Log.v("IMHistoryFetch", "CURRENT_PACKET_SEQ: " + x);
			} else if (attributeType == 163 && dataLen >=0) {
				data = new ByteArray(packet, currentPtr, dataLen);
				currentPtr += dataLen;
				itelInfo = data.toString();
				Log.v("IMHistoryFetch", "ITEL_INFO: " + itelInfo);
			} else if (attributeType == 216 && dataLen >=0) {
				data = new ByteArray(packet, currentPtr, dataLen);
				currentPtr += dataLen;
				messageIdentifier = data.toString();
				Log.v("IMHistoryFetch", "MESSAGE_IDENTIFIER: " + messageIdentifier);
			} else{
				data = new ByteArray(packet, currentPtr, dataLen);
				currentPtr += dataLen;
				Log.v("IMHistoryFetch", "ATTRIBUTE TYPE: "+attributeType+" data: "+data);
			}

			// Checked after every attribute, so a message completes on whichever attribute
			// supplies its last required field; part, edit count and burn time must arrive before
			// that to be included. While burnIn returns false the entry is not filed.
			if(userID!=null && targetID!=null && message!=null && timestamp!=null
					&& status!=-1 && groupId!=null && callID!=null && itelInfo!=null && burnIn(timestamp,burnInt) && messageIdentifier!=null && futureTimestamp!=null) {
				long millis = Long.parseLong(timestamp);
				IMHistoryFetcher.HistoryEntry messageEntry = this.historyBuffer.new HistoryEntry();
				messageEntry.fromUser = userID;
				messageEntry.toUser = targetID;
				messageEntry.content = message;
				messageEntry.sendTime = millis;
				messageEntry.deliveryStatus = status;
				messageEntry.groupId = groupId;
				messageEntry.messageId = callID;
				messageEntry.extraInfo = itelInfo;

				if (millis < latestTime) {
					latestTime = millis;
					if (millis == 0) {
						Log.i("tanvvvvv", "" + messageEntry.content+" "+userID);
					}
				}

				// FORGT=1 in the extra info marks that the entry keeps its original time.
				if (itelInfo.contains("FORGT=1")) {
						messageEntry.hasOriginalTime = true;
				}

				if (!TextUtils.isEmpty(messageIdentifier)) {
					String splitArray[] = messageIdentifier.split(";");
					if (splitArray.length > 2) {
						messageEntry.fromTag = splitArray[2];
						Log.v("IMHistoryFetch", "FROM TAG: " + messageEntry.fromTag);
					}
				}

				// A discarded entry clears every accumulator, so the next attributes start a new
				// message.
				if ((itelInfo.contains("CC=1")) && (status == 4 || status == 5)) {
					partNumber = totalParts = futureTimestamp = callID = message = groupId = timestamp = userID = targetID = itelInfo = messageIdentifier = null;
					edtcount = 0;
					burnInt = status = -1;
					continue;
				}

				if (itelInfo.contains("e2e=1")) {
					// Entries with status 4 or 5, or sent by the logged-in user, are dropped
					// rather than decrypted.
					if (status == 4 || status == 5 || userID.equals(AppPrefs.getUsername())) {
						partNumber = totalParts = futureTimestamp = callID = message = groupId = timestamp = userID = targetID = itelInfo = messageIdentifier = null;
						edtcount = 0;
						burnInt = status = -1;
						continue;
					}

					Log.v("e2eaccept", "userName: " + AppPrefs.getUsername());
					Log.v("e2eaccept", "e2eaccept:  " + (status == 5));
					Log.v("e2eaccept", "e2eaccept: " + targetID.equals(AppPrefs.getUsername()));
					// "-1" marks a one-to-one message, which is decrypted with the keys held in
					// E2EKeyStore; if either key is null the content is kept as received.
					if ("-1".equals(groupId)) {
						String sKey = E2EKeyStore.decryptKey;
						String sIv = E2EKeyStore.secretKey;
						if (sKey != null && sIv != null && itelInfo != null && itelInfo.contains("e2e=1")) {

							byte[] byteKey = messageEntry.content.getBytes();
							byte[] decMessage = End2EndEncryption.decrypt(byteKey, sKey, sIv);
							String decryptedMsg = null;
							try {
								// Decrypted bytes are read as UTF-8, falling back to the platform
								// charset if that fails.
								decryptedMsg = new String(decMessage, Charset.forName("UTF-8"));
							} catch (Exception e) {
								e.printStackTrace();
								decryptedMsg = new String(decMessage);
							}
							messageEntry.content = decryptedMsg;
						}
					} else {
						// Group messages use the group's stored key and seed.
						DataHelper dataHelper = DataHelper.getInstance(context);
						ContactKeys contactKeys = dataHelper.getGroupKeys(groupId);
						String sKey = contactKeys.groupPrivateKey;
						String sIv = contactKeys.buddySeed;

						// without the group keys the message cannot be decrypted
						if (sKey == null || sIv == null) {
							partNumber = totalParts = futureTimestamp = callID = message = groupId = timestamp = userID = targetID = itelInfo = messageIdentifier = null;
							edtcount = 0;
							burnInt = status = -1;
							continue;
						}
						byte[] byteKey = messageEntry.content.getBytes();
						byte[] decMessage = End2EndEncryption.decrypt(byteKey, sKey, sIv);
						String decryptedMsg = null;
						try {
							decryptedMsg = new String(decMessage, Charset.forName("UTF-8"));
						} catch (Exception e) {
							e.printStackTrace();
							decryptedMsg = new String(decMessage);
						}
						messageEntry.content = decryptedMsg;
					}
				}

				if (totalParts != null) {
					messageEntry.totalParts = Integer.parseInt(totalParts);
				}

				if (partNumber != null) {
					messageEntry.sortOrder = Integer.parseInt(partNumber);
				}

				if (edtcount != 0) {
					messageEntry.editCount = edtcount;
				}

				// The future timestamp is a required field, so it is never null here; only a
				// non-blank value overrides the entry's timestamp.
				if (!TextUtils.isEmpty(futureTimestamp.trim())) {
					messageEntry.timestamp = Long.parseLong(futureTimestamp.trim());
				}

				if (burnInt != -1) {
					messageEntry.burnAfterSeconds = burnInt;
				}

				// one-to-one messages are keyed by the other party
				if (TextUtils.isEmpty(groupId) || groupId.equals("-1")) {
					// For example, a message from the current user to a peer is keyed by that
					// peer. This key only drives listener notification; the entry keeps the group
					// id it was received with.
					if (!userID.equals(AppPrefs.getUsername()))
						groupId = userID;
					else
						groupId = targetID;
				}

				// thisUser is the first conversation seen; isChanged records that the packet
				// touched more than one, which selects the global notification at the end.
				if (thisUser == null) {
					thisUser = groupId;
				} else if (!groupId.equals(thisUser)) {
					isChanged = true;
					thisUser = groupId;
				}

				IMHistoryFetcher buffer = this.historyBuffer;
				// Parts of one multipart message share sender, recipient and send time, which
				// together form the key grouping them.
				String partsKey = messageEntry.fromUser + messageEntry.toUser + messageEntry.sendTime;
				String firstPartId;
				// A message id already filed is neither re-filed nor re-recorded, so a repeated
				// packet adds nothing.
				if (!buffer.messagesById.containsKey(messageEntry.messageId)) {
					buffer.messagesById.put(messageEntry.messageId, messageEntry);
					if (!buffer.messagesByGroup.containsKey(partsKey)) {
						buffer.messagesByGroup.put(partsKey, new ArrayList<>());
					}
					buffer.messagesByGroup.get(partsKey).add(messageEntry);
					// After sorting, the id of the first element names the whole multipart
					// message.
					Collections.sort(buffer.messagesByGroup.get(partsKey), buffer.timestampComparator);
					firstPartId = buffer.messagesByGroup.get(partsKey).get(0).messageId;
				} else {
					firstPartId = "";
				}
				Log.v("IMHistoryFetch", "Creating multipart message entry with id: " + firstPartId);
				if (!TextUtils.isEmpty(firstPartId)) {
					DataHelper dataHelper = DataHelper.getInstance(context);
					// Each part is stored with its own id and the first part's id, which links it
					// to the message it belongs to.
					HistoryRecord multipartEntry = new HistoryRecord();
					multipartEntry.callerId = messageEntry.messageId;
					multipartEntry.callerIdLocal = firstPartId;
					// Only an empty received group id stores the sender as the number; any other
					// value, "-1" included, is stored as the group id.
					if (TextUtils.isEmpty(messageEntry.groupId)) {
						multipartEntry.number = messageEntry.fromUser;
						multipartEntry.groupId = "";
					} else {
						multipartEntry.number = "";
						multipartEntry.groupId = messageEntry.groupId;
					}
					// A message that is not split into several parts is stored as part 1 of 1.
					if (messageEntry.totalParts > 1) {
						multipartEntry.multipartNumber = messageEntry.sortOrder;
						multipartEntry.totalParts = messageEntry.totalParts;
					} else {
						multipartEntry.multipartNumber = 1;
						multipartEntry.totalParts = 1;
					}
					multipartEntry.isDecrypted = 1;
					multipartEntry.date = messageEntry.sendTime;
					multipartEntry.messageContent = messageEntry.content;
					multipartEntry.fromTag = messageEntry.fromTag;
					dataHelper.insertMultipartMessage(multipartEntry);
				}

				// Clears all accumulators so the next attributes build a new message; thisUser and
				// isChanged persist for the rest of the packet.
				partNumber = null;
				totalParts = null;
				edtcount = 0;
				futureTimestamp = null;
				burnInt = -1;
				status = -1;
				callID = null;
				message = null;
				groupId = null;
				timestamp = null;
				userID = null;
				targetID = null;
				itelInfo = null;
				messageIdentifier = null;
				newMessageAdded = true;
			}


		}

		// Saves the whole buffer, not only this packet's entries. When the entries belonged to
		// several conversations every listener is notified; otherwise only that conversation's
		// listeners are, with the earliest send time.
		if (newMessageAdded) {
			if (isChanged) {
				sendToDatabase();
				ListenerRegistry.notifyListeners(latestTime);
			} else {
				sendToDatabase();
				ListenerHub.notifyListeners(thisUser, latestTime);
			}
		}
	}

	/**
	 * Converts every buffered message into a chat record and saves them. For each key, the
	 * contents of the later sorted parts are appended to the first part, which becomes the record;
	 * for example, parts "Hel" and "lo" give "Hello". Synchronized so that overlapping calls do
	 * not interleave their joins.
	 */
	private synchronized void sendToDatabase() {
		IMHistoryFetcher buffer = historyBuffer;
		Context context = this.context;
		SIPProvider sipProvider = this.sipProvider;
		boolean notifyEnabled = historyBuffer.enabled;
		ArrayList<MessageEntry> records = new ArrayList<>();
		ArrayList<MessageEntry> groupRecords = new ArrayList<>();
		for (Map.Entry entry : buffer.messagesByGroup.entrySet()) {
			ArrayList parts = (ArrayList) entry.getValue();
			String firstContent = ((IMHistoryFetcher.HistoryEntry) parts.get(0)).content;
			// the remaining parts are appended to the first one
			for (int i = 0; i < parts.size(); i++) {
				if (i != 0) {
					IMHistoryFetcher.HistoryEntry first = (IMHistoryFetcher.HistoryEntry) parts.get(0);
					first.content = first.content + ((IMHistoryFetcher.HistoryEntry) parts.get(i)).content;
				}
			}
			IMHistoryFetcher.HistoryEntry first = (IMHistoryFetcher.HistoryEntry) parts.get(0);
			// Messages whose id is in the deleted store are not converted.
			if (!MessageDatabase.DeletedCallerStore.hasDeletedCaller(first.messageId)) {
				// A group id of "-1" marks a one-to-one chat.
				if (first.groupId.equals("-1")) {
					MessageEntry record = buffer.toSingleChatMessage(first, context, sipProvider);
					// The first part's own content is put back after conversion, so the next call,
					// which walks the same buffer again, does not append the parts twice.
					first.content = firstContent;
					if (record != null) {
						records.add(record);
					}
					continue;
				}
				MessageEntry record = buffer.toGroupChatMessage(first, context, sipProvider);
				if (record != null) {
					groupRecords.add(record);
				}
			}
			first.content = firstContent;
		}
		// Both lists are saved even when empty, and the broadcast is sent on every call.
		DataHelper.getInstance(context).saveMessages(records, notifyEnabled);
		DataHelper.getInstance(context).saveGroupMessages(groupRecords, notifyEnabled);
		Intent intent = new Intent("GENERIC_HISTORY_RECEIVED_ACTION");
		LocalBroadcastManager.getInstance(this.context.getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * True when there is no burn timer (-1), or when the time plus the burn seconds is still in
	 * the future. For example, time 1,000,000 ms and 30 s give 1,030,000, which passes at
	 * 1,020,000 and fails at 1,040,000. A timestamp that cannot be parsed yields false.
	 */
	private static boolean burnIn(String time ,int burnint){

		boolean b=false;
		if(burnint==-1){
			return true;
		}
		else{
			try {
				long sysMilTime=System.currentTimeMillis();
				// burnint comes from two bytes, so it is at most 65535, and multiplying by 1000
				// still fits in an int.
				long burnTime= Long.parseLong(time)+(burnint*1000);
				Log.v("IMHistoryFetch","sysTime: "+sysMilTime);
				Log.v("IMHistoryFetch","burnTime: "+burnTime);
				if (burnTime>sysMilTime) {
					b=true;
				}
				else {
					b=false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return b;
	}
}
