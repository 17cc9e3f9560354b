/*
 * Parses replies from the key service and moves each fetch forward. A nonce reply triggers the
 * matching public key request, and a key reply is written to the subscriber or group_table row and
 * ends the pending retry. A reply is a 4-byte header whose bytes 2 and 3 give the total length,
 * then fields of a 2-byte tag, a 2-byte length and the value, all big-endian. pendingRequests
 * holds the E2EPendingRequest that E2ERequestSender registered per buddy number or group id.
 * E2EKeyStore.pendingThreads holds its retry thread under the same key.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.HashMap;

public final class E2EResponseHandler {

    /**
     * Keyed by buddy number or group id. Every access goes through the class lock, either in the
     * synchronized methods or in synchronized (E2EResponseHandler.class) blocks.
     */
    private static HashMap<String, E2EPendingRequest> pendingRequests = new HashMap<>();

    /**
     * Keeps the first entry for a key; a second registration while one is pending is ignored.
     */
    public static synchronized void registerPending(String key, E2EPendingRequest entry) {
        if (pendingRequests.containsKey(key) == false) {
            pendingRequests.put(key, entry);
        }
    }

    public static synchronized void removePending(String key) {
        if (pendingRequests.containsKey(key) == true) {
            pendingRequests.remove(key);
        }
    }

    /**
     * Runs without the class lock except around the pendingRequests updates. A null buffer or one
     * shorter than the header is ignored.
     */
    public static void handleResponse(byte[] dataPacketBuffer) {
        if (dataPacketBuffer == null || dataPacketBuffer.length < 4) {
            return;
        }
        int bytesReceived = (dataPacketBuffer[2] & 0xff);
        bytesReceived = bytesReceived << 8;
        bytesReceived = bytesReceived | (dataPacketBuffer[3] & 0xff);
        // The declared length from bytes 2 and 3 is capped at the buffer size. For example, bytes
        // 0x00 0x14 give 20, so parsing stops at offset 20 even in a 1000-byte buffer.
        bytesReceived = Math.min(bytesReceived, dataPacketBuffer.length);
        int packetDataOffset = 4;

        String nonce = null;
        String buddyName = null;
        String buddyPublicKey = null;
        String buddySeed = null;
        String groupId = null;
        String groupPrivateKey = null;

        while (packetDataOffset < bytesReceived) {

            // Fewer than four bytes left cannot hold a tag and a length, so parsing stops.
            if (bytesReceived - packetDataOffset < 4) {
                break;
            }

            int tagId;

            tagId = (dataPacketBuffer[packetDataOffset++] & 0xff);
            tagId = tagId << 8;
            tagId = tagId | (dataPacketBuffer[packetDataOffset++] & 0xff);

            int length;

            length = (dataPacketBuffer[packetDataOffset++] & 0xff);
            length = length << 8;
            length = length | (dataPacketBuffer[packetDataOffset++] & 0xff);

            // A value that runs past the declared end stops parsing; fields already read are kept.
            if (length > bytesReceived - packetDataOffset) {
                break;
            }

            // A zero-length value under a known tag falls to the last branch and leaves its
            // variable null. A repeated tag overwrites the earlier value.
            if (tagId == MessageClass.PASSWORD_NONCE && length > 0) {

                ByteArray valByte = new ByteArray(dataPacketBuffer, packetDataOffset, length);
                E2ELogger.log("E2EPublicKeyResponse", "PASSWORD_NONCE: " + valByte.toString());
                nonce = valByte.toString();
                packetDataOffset += length;
            } else if (tagId == MessageClass.BUDDY_PUBLIC_KEY && length > 0) {

                ByteArray valByte = new ByteArray(dataPacketBuffer, packetDataOffset, length);
                E2ELogger.log("E2EPublicKeyResponse", "BUDDY_PUBLIC_KEY: " + valByte.toString());
                buddyPublicKey = valByte.toString();
                packetDataOffset += length;
            } else if (tagId == MessageClass.BUDDY_SEED && length > 0) {

                ByteArray valByte = new ByteArray(dataPacketBuffer, packetDataOffset, length);
                E2ELogger.log("E2EPublicKeyResponse", "BUDDY_SEED: " + valByte.toString());
                buddySeed = valByte.toString();
                packetDataOffset += length;
            } else if (tagId == MessageClass.BUDDY_USER_NAME && length > 0) {

                ByteArray valByte = new ByteArray(dataPacketBuffer, packetDataOffset, length);
                E2ELogger.log("E2EPublicKeyResponse", "BUDDY_USER_NAME: " + valByte.toString());
                buddyName = valByte.toString();
                packetDataOffset += length;
            } else if (tagId == MessageClass.GROUP_ID && length > 0) {

                ByteArray valByte = new ByteArray(dataPacketBuffer, packetDataOffset, length);
                E2ELogger.log("E2EPublicKeyResponse", "GROUP_ID: " + valByte.toString());
                groupId = valByte.toString();
                packetDataOffset += length;
            } else if (tagId == MessageClass.GROUP_PRIVATE_KEY && length > 0) {

                ByteArray valByte = new ByteArray(dataPacketBuffer, packetDataOffset, length);
                E2ELogger.log("E2EPublicKeyResponse", "GROUP_PRIVATE_KEY received");
                groupPrivateKey = valByte.toString();
                packetDataOffset += length;
            } else {
                //something else, keep offsetting
                packetDataOffset += length;
            }

        }

        // Branches are tried in order and only one runs. A nonce with a buddy name wins over a
        // nonce with a group id, and any nonce wins over keys. The buddy key branch needs key,
        // seed and buddy name; the group branch needs key, seed, group id and group private key.
        if (nonce != null && buddyName != null) {
            //nonce and buddy name response
            E2ELogger.log("E2EPublicKeyResponse", "Got nonce and buddy");
            E2ERequestSender.sendBuddyPublicKeyRequest(nonce, buddyName);
        } else if (nonce != null && groupId != null) {
            //nonce and group id response
            E2ELogger.log("E2EPublicKeyResponse", "Got nonce and groupId");
            E2ERequestSender.sendGroupPublicKeyRequest(nonce, groupId);
        } else if (buddyPublicKey != null && buddySeed != null && buddyName != null) {
            //public key and buddy seed and buddy name response

            DataHelper dataHelper = DataHelper.getInstance(E2ERequestSender.provider.dialerService);
            try {
                ContentValues values = new ContentValues();
                values.put("buddy_public_key", buddyPublicKey);
                values.put("buddy_seed", buddySeed);
                String whereClause = "number=?";
                SQLiteDatabase db = dataHelper.dbHelper.getWritableDatabase();
                // Updates the subscriber row whose number equals the buddy name; with no matching
                // row nothing changes. A database error is printed, and the pending state below is
                // still released.
                db.update("subscriber", values, whereClause, new String[]{buddyName});
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Copying the keys into the pending entry lets a retry task that wakes before the
            // interrupt see them and stop; the entry is then removed.
            synchronized (E2EResponseHandler.class) {
                if (pendingRequests.containsKey(buddyName)) {
                    E2EPendingRequest entry = pendingRequests.get(buddyName);
                    entry.response.buddyPublicKey = buddyPublicKey;
                    entry.response.buddySeed = buddySeed;
                    pendingRequests.remove(buddyName);
                }
            }

            if (E2EKeyStore.pendingThreads.containsKey(buddyName)) {
                // Interrupting ends the task's 5 s sleep. Its InterruptedException handler stops
                // the loop and runs the task's cleanup.
                E2EKeyStore.pendingThreads.get(buddyName).interrupt();
                E2EKeyStore.pendingThreads.remove(buddyName);
            }

        } else if (buddyPublicKey != null && buddySeed != null && groupId != null && groupPrivateKey != null) {
            //public key and private key and group id

            DataHelper dataHelper = DataHelper.getInstance(E2ERequestSender.provider.dialerService);
            try {
                ContentValues values = new ContentValues();
                values.put("buddy_public_key", buddyPublicKey);
                values.put("buddy_seed", buddySeed);
                values.put("group_private_key", groupPrivateKey);
                // The group row is flagged as encrypted along with storing its keys.
                values.put("is_encrypted_group", 1);
                String whereClause = "groupid=?";
                SQLiteDatabase db = dataHelper.dbHelper.getWritableDatabase();
                db.update("group_table", values, whereClause, new String[]{groupId});
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            synchronized (E2EResponseHandler.class) {
                if (pendingRequests.containsKey(groupId)) {
                    E2EPendingRequest entry = pendingRequests.get(groupId);
                    entry.response.buddyPublicKey = buddyPublicKey;
                    entry.response.buddySeed = buddySeed;
                    entry.response.groupPrivateKey = groupPrivateKey;

                    pendingRequests.remove(groupId);
                }
            }

            if (E2EKeyStore.pendingThreads.containsKey(groupId)) {
                E2EKeyStore.pendingThreads.get(groupId).interrupt();
                E2EKeyStore.pendingThreads.remove(groupId);
            }

        }

    }
}
