/*
 * Keeps the account's blocked-number list in step with a server over UDP, using a two-step
 * challenge for each of three operations: block one number, unblock one number, and fetch the
 * whole list. A broadcast caught by the receiver field starts a worker task. That task resets the
 * shared state for its operation, sends an unsigned request carrying only the caller id, and
 * starts a retry thread. The reply comes back through the matching on...Response method. A reply
 * with a nonce is answered with a signed request, while a reply with a status or list data updates
 * the local database, may send a JSON notice through IntentUtil, and interrupts the retry thread.
 * Every packet uses the same layout: a two-byte type, a two-byte big-endian total length that
 * counts the four header bytes, then attributes, each a two-byte type, a two-byte length and the
 * value.
 */
package com.elvalio.itelmobiledialer.service.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.ByteDigest;
import com.elvalio.itelmobiledialer.wrappres.IntentUtil;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class BlockSyncManager {
     /**
      * Must be the DialerService itself, because every builder casts it to DialerService to read
      * the caller id and password; any other Context fails with ClassCastException.
      */
     public Context context;
     /**
      * Never assigned in this class, so it must be set before any task or response handler runs,
      * since every send reads its serverAddress.
      */
     public SIPProvider sipProvider;

    public BlockSyncManager(Context context) {
        this.context = context;
    }
    /**
     * Builds the first, unsigned block request: packet type 0x25 and one number attribute holding
     * the caller id. It returns the total byte count, which is also written into bytes 2 and 3.
     * Example: a 5-byte caller id moves b from 8 to 13, so bytes 2..3 become 0x00 0x0D and 13
     * bytes are sent. The attribute length uses only byte 7, so the caller id must fit in 255
     * bytes.
     */
    public final int buildBlockStatusRequest(byte[] p) {
        int b = 8;
        p[0] = 0x00;
        p[1] = 0x25;//packet type
        p[4] = (byte) 0x00;
        p[5] = (byte) 0x01;//attribute type: number
        byte[] username = ((DialerService)this.context).getCallerId().getBytes();//get username
        p[6] = (byte) 0x00;
        p[7] = (byte) username.length;//size
        for (int i = 0; i < username.length; i++,b++)//get username
            p[b] = username[i];
        // Written last because the total length is known only once b has moved past every
        // attribute.
        p[2] = (byte) ((b >> 8) & 0xFF);
        p[3] = (byte) (b & 0xFF);

        return b;
    }

    /**
     * Builds the signed block request sent after the server returns a nonce. It carries the caller
     * id, the nonce echoed back as attribute 5, a digest as attribute 2, and the number to block
     * as attribute 0x20. Each variable part adds four header bytes plus its own length, so the
     * buffer must be large enough; the callers here pass 1000 bytes.
     */
    private int buildBlockRequest(byte[] p, String nonce, String displayname) {
        int b = 8;
        p[0] = 0x00;
        p[1] = 0x25;//packet type
        p[4] = (byte) 0x00;
        p[5] = (byte) 0x01;//attribute type: number
        byte[] username = ((DialerService)this.context).getCallerId().getBytes();
        p[6] = (byte) 0x00;
        p[7] = (byte) username.length;//size
        for (int i = 0; i < username.length; i++,b++)
            p[b] = username[i];
        //send Password
        p[b++] = (byte) 0x00;
        p[b++] = (byte) 0x05;//attribute type
        byte[] password = nonce.getBytes();
        p[b++] = (byte) 0x00;
        p[b++] = (byte) password.length;//size
        for (int i = 0; i < password.length; i++,b++)
            p[b] = password[i];

        //send password digest
        p[b++] = (byte) 0x00;
        p[b++] = (byte) 0x02;//attribute type
        ByteArray a = new ByteArray(100);
        ByteArray d = new ByteArray(100);
        // The password is never written into the packet; only the digest over nonce, caller id and
        // password, joined in that order, is sent.
        d.append(nonce).append(((DialerService)this.context).getCallerId()).append(((DialerService)this.context).getPassword());
        ByteDigest.computeDigest(a, d); //get digest
        byte[] digest = a.getBytes();
        p[b++] = (byte) 0x00;
        p[b++] = (byte) digest.length;//size
        for (int i = 0; i < digest.length; i++,b++)
            p[b] = digest[i];
        //send remote number
        p[b++] = (byte) 0x00;
        // Example: blocking the number 555 appends 00 20 00 03 and then the three digit bytes, so
        // b grows by 7.
        p[b++] = (byte) 0x20;//attribute type
        byte[] remoteNumber = displayname.getBytes();
        p[b++] = (byte) 0x00;
        p[b++] = (byte) remoteNumber.length;//size
        for (int i = 0; i < remoteNumber.length; i++,b++)
            p[b] = remoteNumber[i];
        p[2] = (byte) ((b >> 8) & 0xFF);
        p[3] = (byte) (b & 0xFF);
        return b;
    }

    /**
     * Resends the unsigned status request every 1.5 s while blockState.position is still -1, at
     * most three times. It stops early once a status reply has set position, or when
     * onBlockResponse interrupts it.
     */
    final class BlockRetryTask implements Runnable {
        @Override
        public final void run() {
            boolean RetryActive = true;
            int retries = 0;
            while ((RetryActive) && (retries < 3)) {
                try {
                    Thread.sleep(1500);
                    if (blockState.position == -1) {
                        retries++;
                        byte[] p = new byte[1000];
                        int size = buildBlockStatusRequest(p);
                        DatagramPacket pk = new DatagramPacket(p, size);
                        pk.setSocketAddress(sipProvider.serverAddress);
                        sipProvider.sendPacket(pk);
                    } else {
                        RetryActive = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    RetryActive = false;
                }
            }
        }
    }
    /**
     * Target of the current block operation. Each BlockContactTask replaces it, so a second block
     * started before the first ends takes over both name and position.
     */
    ItemRef blockState;
    /**
     * Parses a block reply. A nonce without a status triggers the signed request. A status of 1
     * records the block locally, sends a JSON notice and stops the retry thread. A status of 0
     * only stops the retry thread. Any other combination, such as a nonce together with a status,
     * just leaves the status in blockState.
     */
    public final void onBlockResponse(byte[] packet) {
            if (packet == null || packet.length < 4) {
                return;
            }

            // Bytes 2..3 hold the big-endian total length; clamping it to the array length keeps a
            // header that claims more bytes than arrived from reading past the end.
            int len = (packet[2] & 0xff);
            len = len << 8;
            len = len | (packet[3] & 0xff);
            len = Math.min(len, packet.length);

            int offset = 4;
            String nonce = null;
            int MailboxSize = -1;
            // Each pass needs four bytes for the attribute type and length; when fewer remain, the
            // walk ends.
            while (offset + 4 <= len) {
                int pType = (packet[offset++] & 0xff);
                pType = pType << 8;
                pType = pType | (packet[offset++] & 0xff);

                int pLength = (packet[offset++] & 0xff);
                pLength = pLength << 8;
                pLength = pLength | (packet[offset++] & 0xff);

                // An attribute whose declared length runs past len stops parsing, and whatever was
                // read before it is kept.
                if (pLength > len - offset) {
                    break;
                }

                if (pType == 5 && pLength > 0) {
                    ByteArray ba = new ByteArray(packet, offset, pLength);
                    offset += pLength;
                    Log.v("SignupManager", "PASSWORD_NONCE: " + ba.toString());
                    nonce = ba.toString();
                } else if (pType == 0x03 && pLength >= 2) {
                    // The status is a two-byte big-endian value; for example, bytes 0x00 0x01 give
                    // 1, the success case below.
                    MailboxSize = (packet[offset++] & 0xff);
                    MailboxSize = MailboxSize << 8;
                    MailboxSize = MailboxSize | (packet[offset++] & 0xff);
                    // Storing the status is what ends BlockRetryTask on its next wake-up, even for
                    // values other than 0 and 1 that no branch below handles.
                    blockState.position = MailboxSize;
                    Log.v("SignupManager", "Block STATUS: " + String.valueOf(MailboxSize));
                } else offset += pLength;
            }
            // Example: a reply of 00 25 00 0A, then 00 05 00 02 and two nonce bytes, sets only
            // nonce. The signed request goes out and the retry thread keeps running until a status
            // arrives.
            if (nonce != null && MailboxSize == -1) {
                byte[] p = new byte[1000];
                int size = buildBlockRequest(p, nonce, blockState.name);
                DatagramPacket pk = new DatagramPacket(p, size);
                pk.setSocketAddress(sipProvider.serverAddress);
                sipProvider.sendPacket(pk);
                return;
            }
            else if (nonce == null && MailboxSize == 1) {
                //if not already in block list, add this contact to block list
                if (!DataHelper.getInstance(context.getApplicationContext()).isBlocked(blockState.name)) {
                    // Skipped when the number is already stored locally, so a repeated success
                    // reply stores nothing new.
                    DataHelper.getInstance(context.getApplicationContext()).addBlockContact(blockState.name);
                }

                //send block contact success message
                try {
                    // The notice has the shape {"cont":{"mem":number,"block":1}}; the unblock path
                    // sends the same shape with block 0.
                    HashMap<String, HashMap<String, Object>> map = new HashMap<>();
                    HashMap<String, Object> cont = new HashMap<>();
                    cont.put("mem", blockState.name);
                    cont.put("block", 1);

                    map.put("cont", cont);
                    JSONObject obj = new JSONObject(map);
                    IntentUtil.sendTerminalMessage(this.context.getApplicationContext(), obj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If the retry thread is sleeping, the interrupt wakes it and ends it; otherwise
                // its next sleep throws at once.
                blockRetryThread.interrupt();
            }
            else if (nonce == null && MailboxSize == 0) {
                blockRetryThread.interrupt();
            }
    }
    Thread blockRetryThread;
    BlockRetryTask blockRetryTask;

    /**
     * Same as buildBlockStatusRequest but with packet type 0x2B, which the unblock path uses for
     * both its unsigned and signed requests.
     */
    public final int buildUnblockStatusRequest(byte[] p) {
        int b = 8;
        p[0] = 0x00;
        p[1] = 0x2B;//packet type
        p[4] = (byte) 0x00;
        p[5] = (byte) 0x01;//attribute type: number
        byte[] username = ((DialerService)this.context).getCallerId().getBytes();//get username
        p[6] = (byte) 0x00;
        p[7] = (byte) username.length;//size
        for (int i = 0; i < username.length; i++,b++) //get username bytes
            p[b] = username[i];
        p[2] = (byte) ((b >> 8) & 0xFF);
        p[3] = (byte) (b & 0xFF);

        return b;
    }

    /**
     * Signed unblock request with the same layout as buildBlockRequest, except for type 0x2B; the
     * number to remove goes in attribute 0x20.
     */
    private int buildUnblockRequest(byte[] p, String nonce, String displayname) {
        int b = 8;

        p[0] = 0x00;
        p[1] = 0x2B;//packet type
        p[4] = (byte) 0x00;
        p[5] = (byte) 0x01;//attribute type: number
        byte[] username = ((DialerService)this.context).getCallerId().getBytes();
        p[6] = (byte) 0x00;
        p[7] = (byte) username.length;//size
        for (int i = 0; i < username.length; i++,b++)
            p[b] = username[i];
        //send Password nonce
        p[b++] = (byte) 0x00;
        p[b++] = (byte) 0x05; //attribute type
        byte[] password = nonce.getBytes();
        p[b++] = (byte) 0x00;
        p[b++] = (byte) password.length;//size
        for (int i = 0; i < password.length; i++,b++)
            p[b] = password[i];
        //send digest
        p[b++] = (byte) 0x00;
        p[b++] = (byte) 0x02; //attribute type
        ByteArray a = new ByteArray(100);
        ByteArray d = new ByteArray(100);
        d.append(nonce).append(((DialerService)this.context).getCallerId()).append(((DialerService)this.context).getPassword());
        ByteDigest.computeDigest(a, d);
        byte[] digest = a.getBytes();
        p[b++] = (byte) 0x00;
        p[b++] = (byte) digest.length;//size
        for (int i = 0; i < digest.length; i++,b++)
            p[b] = digest[i];
        //send  numberToUnblock
        p[b++] = (byte) 0x00;
        p[b++] = (byte) 0x20; //attribute type
        byte[] remoteNumber = displayname.getBytes();
        p[b++] = (byte) 0x00;
        p[b++] = (byte) remoteNumber.length;//size
        for (int i = 0; i < remoteNumber.length; i++,b++)
            p[b] = remoteNumber[i];
        p[2] = (byte) ((b >> 8) & 0xFF);
        p[3] = (byte) (b & 0xFF);
        return b;
    }

    /**
     * Mirrors BlockRetryTask for unblocking, watching unblockState.slot instead of
     * blockState.position.
     */
    final class UnblockRetryTask implements Runnable {
        @Override
        public final void run() {
            boolean RetryActive = true;
            int retries = 0;
            while ((RetryActive) && (retries < 3)) {
                try {
                    Thread.sleep(1500);
                    if (unblockState.slot == -1) {
                        retries++;
                        byte[] p = new byte[1000];
                        int size = buildUnblockStatusRequest(p);
                        DatagramPacket pk = new DatagramPacket(p, size);
                        pk.setSocketAddress(sipProvider.serverAddress);
                        sipProvider.sendPacket(pk);
                    } else {
                        RetryActive = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    RetryActive = false;
                }
            }
        }
    }
    Thread unblockRetryThread;
    /**
     * Target of the current unblock: label is the number given to UnblockContactTask, and slot
     * receives the status from onUnblockResponse.
     */
    ItemHolder unblockState;
    UnblockRetryTask unblockRetryTask;

    /**
     * Parses an unblock reply with the same attribute walk as onBlockResponse. Unlike the block
     * path, the JSON notice is sent only when the number was in the local block list and was
     * removed. A status of 1 for a number not stored locally just stops the retry thread.
     */
    public final void onUnblockResponse(byte[] packet) {
            if (packet == null || packet.length < 4) {
                return;
            }
            int len = (packet[2] & 0xff);
            len = len << 8;
            len = len | (packet[3] & 0xff);
            len = Math.min(len, packet.length);

            int offset = 4;
            String nonce = null;
            int MailboxSize = -1;
            while (offset + 4 <= len) {
                int pType = (packet[offset++] & 0xff);
                pType = pType << 8;
                pType = pType | (packet[offset++] & 0xff);

                int pLength = (packet[offset++] & 0xff);
                pLength = pLength << 8;
                pLength = pLength | (packet[offset++] & 0xff);

                if (pLength > len - offset) {
                    break;
                }

                if (pType == 5 && pLength > 0) {
                    ByteArray ba = new ByteArray(packet, offset, pLength);
                    offset += pLength;
                    Log.v("SignupManager", "PASSWORD_NONCE: " + ba.toString());
                    nonce = ba.toString();
                } else if (pType == 0x03 && pLength >= 2) {
                    MailboxSize = (packet[offset++] & 0xff);
                    MailboxSize = MailboxSize << 8;
                    MailboxSize = MailboxSize | (packet[offset++] & 0xff);
                    // As in onBlockResponse, storing any status here ends UnblockRetryTask's
                    // retries.
                    unblockState.slot = MailboxSize;
                    Log.v("SignupManager", "Unblock STATUS: " + String.valueOf(MailboxSize));
                } else {
                    offset += pLength;
                }
            }

            if (nonce != null && MailboxSize == -1) {
                byte[] p = new byte[1000];
                int size = buildUnblockRequest(p, nonce, unblockState.label);
                DatagramPacket pk = new DatagramPacket(p, size);
                pk.setSocketAddress(sipProvider.serverAddress);
                sipProvider.sendPacket(pk);
            } else if (nonce == null && MailboxSize == 1) {
                //if in block list, remove this contact from block list
                if (DataHelper.getInstance(context.getApplicationContext()).isBlocked(unblockState.label)) {
                    DataHelper.getInstance(context.getApplicationContext()).deleteBlockContact(unblockState.label);

                    //send unblock contact success message
                    try {
                        HashMap<String, HashMap<String, Object>> map = new HashMap<>();
                        HashMap<String, Object> cont = new HashMap<>();
                        cont.put("mem", unblockState.label);
                        cont.put("block", 0);

                        map.put("cont", cont);
                        JSONObject obj = new JSONObject(map);
                        IntentUtil.sendTerminalMessage(this.context.getApplicationContext(), obj.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs whether or not a local entry was removed, so any success reply ends the
                // retries.
                unblockRetryThread.interrupt();
            }
            else if (nonce == null && MailboxSize == 0) {
                unblockRetryThread.interrupt();
            }
    }

    /**
     * Unsigned list request with packet type 0x27. BlockListRequestTask sends it first, and
     * BlockListRetryTask resends it while no list data has come in.
     */
    public final int buildBlockListStatusRequest(byte[] p) {
        int b = 8;
        p[0] = 0x00;
        p[1] = 0x27;//packet type

        p[4] = (byte) 0x00;
        p[5] = (byte) 0x01;//attribute type: number
        byte[] username = ((DialerService)this.context).getCallerId().getBytes(); //get username bytes
        p[6] = (byte) 0x00;
        p[7] = (byte) username.length;//size
        for (int i = 0; i < username.length; i++,b++)
            p[b] = username[i];
        p[2] = (byte) ((b >> 8) & 0xFF);
        p[3] = (byte) (b & 0xFF);

        return b;
    }

    /**
     * Signed list request: the caller id, the nonce, and a digest over nonce, caller id and
     * password, with no target number. onBlockListResponse sends it once a nonce arrives.
     */
    private int buildBlockListRequest(byte[] p, String nonce) {
        int b = 8;
        p[0] = 0x00;
        p[1] = 0x27;//packet type
        p[4] = (byte) 0x00;
        p[5] = (byte) 0x01;//attribute type: number
        byte[] username = ((DialerService)this.context).getCallerId().getBytes();//get username bytes
        p[6] = (byte) 0x00;
        p[7] = (byte) username.length;//size
        for (int i = 0; i < username.length; i++,b++)
            p[b] = username[i];
        //send Password
        p[b++] = (byte) 0x00;
        p[b++] = (byte) 0x05;
        byte[] password = nonce.getBytes();
        p[b++] = (byte) 0x00;
        p[b++] = (byte) password.length;//size
        for (int i = 0; i < password.length; i++,b++)
            p[b] = password[i];
        //send password digest
        p[b++] = (byte) 0x00;
        p[b++] = (byte) 0x02; //attribute type
        ByteArray a = new ByteArray(100);
        ByteArray d = new ByteArray(100);
        d.append(nonce).append(((DialerService)this.context).getCallerId()).append(((DialerService)this.context).getPassword());
        ByteDigest.computeDigest(a, d);
        byte[] digest = a.getBytes();
        p[b++] = (byte) 0x00;
        p[b++] = (byte) digest.length;//size
        for (int i = 0; i < digest.length; i++,b++)
            p[b] = digest[i];
        p[2] = (byte) ((b >> 8) & 0xFF);
        p[3] = (byte) (b & 0xFF);
        return b;
    }
    BlockListRetryTask blockListTask;
    /**
     * Drives list completion in rounds of up to three 1.5 s waits. Before any list data has
     * arrived, it resends the unsigned request while the network is up; after that, it asks again
     * for each missing sequence number. Each interrupt from onBlockListResponse starts a new round
     * with retries and complete reset, so the thread lives as long as new packets keep arriving.
     * When a round ends, it waits 10 s and, if the list was complete, deletes local blocks that
     * are not among the received names.
     */
    final class BlockListRetryTask implements Runnable {

        @Override
        public final void run() {
            // an interrupt (new list packet received) restarts the retry round
            retryRound:
            while (true) {
                boolean retryActive = true;
                boolean complete = false;
                int retries = 0;
                while ((retryActive) && (retries < 3)) {
                    try {
                        Thread.sleep(1500);

                        // onBlockListResponse sets enabled on the first reply that has no nonce,
                        // which means list data has started to arrive.
                        if (blockList.enabled) {
                            SessionState state = blockList;
                            ArrayList<Integer> missings = new ArrayList<>();
                            // Checks sequences from 1 up to count minus 1, count being the highest
                            // sequence seen so far. Example: count 4 with values {1, 3, 4} gives
                            // missings [2]; count 2 with values {1, 2} gives none.
                            for (int seq = 1; seq < state.count; seq++) {
                                if (!state.values.contains(seq)) {
                                    missings.add(Integer.valueOf(seq));
                                }
                            }
                            if (missings.size() > 0) {
                                for (Integer missing : missings) {
                                    int sequence = missing;
                                    long start = System.currentTimeMillis();
                                    while ((System.currentTimeMillis() - start) <= 20) ;
                                    sendMissingBlockListRequest(sequence);
                                }
                                retryActive = true;
                            } else if (blockList.values.size() == blockList.index) {
                                retryActive = false;
                                complete = true;
                            }
                            retries++;
                            continue;
                        }
                        retries++;
                        // Without a network the round ends at once, and complete stays false, so
                        // no pruning happens.
                        if (NetworkUtil.isNetworkAvailable((DialerService) context)) {
                            byte[] p = new byte[1000];
                            int size = buildBlockListStatusRequest(p);
                            DatagramPacket pk = new DatagramPacket(p, size);
                            pk.setSocketAddress(sipProvider.serverAddress);
                            sipProvider.sendPacket(pk);
                            continue;
                        }
                        retryActive = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt means a new list packet arrived; the labelled continue
                        // starts a new round rather than ending the thread.
                        continue retryRound;
                    } catch (Exception e) {
                        // Other failures are logged, and the same round goes on.
                        e.printStackTrace();
                    }
                }

                try {
                    // Waits 10 s before pruning. An interrupt here is only logged, so pruning of a
                    // complete list still happens.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //deleting blocked contacts which the received block list does not contain
                if (complete) {
                    // names holds every trimmed contact received in this session, so only local
                    // entries outside that set are deleted.
                    DataHelper.getInstance(context.getApplicationContext()).deleteBlockNotIn(blockList.names);
                }
                return;
            }
        }
    }
    Thread blockListThread;
    /**
     * Per-session list state, replaced by each BlockListRequestTask. id holds the nonce, count the
     * highest sequence, values the distinct sequences received, index the announced value compared
     * with that count, names the contacts, and enabled whether data has started.
     */
    SessionState blockList;

    /**
     * Asks the server to resend one list packet, signing the request with the nonce that
     * onBlockListResponse saved in blockList.id, so it is usable only after a nonce reply. While
     * id is null, nonce.getBytes throws and the exception is just logged. The sequence goes in
     * attribute 0x21 as two bytes; for example, missing 2 is written as 0x02 then 0x00.
     */
    public final void sendMissingBlockListRequest(int missing) {
        try {
            Log.v("SignupManager", "sendMissingBlockListRequest");

            // the session keeps what came so far and the nonce that signs this request
            byte[] p = new byte[1000];
            int b = 8;
            String nonce = this.blockList.id;
            p[0] = 0x00;
            p[1] = 0x27;//packet type

            p[4] = (byte) 0x00;
            p[5] = (byte) 0x01;//attribute type: number
            byte[] username = ((DialerService)this.context).getCallerId().getBytes();//get username bytes
            p[6] = (byte) 0x00;
            p[7] = (byte) username.length;//size
            for (int i = 0; i < username.length; i++) {
                p[b] = username[i];
                b++;
            }
            //send Password
            p[b++] = (byte) 0x00;
            p[b++] = (byte) 0x05;
            byte[] password = nonce.getBytes();
            p[b++] = (byte) 0x00;
            p[b++] = (byte) password.length;//size
            for (int i = 0; i < password.length; i++,b++)
                p[b] = password[i];
            //send digest
            p[b++] = (byte) 0x00;
            p[b++] = (byte) 0x02; //attribute type
            ByteArray a = new ByteArray(100);
            ByteArray d = new ByteArray(100);
            d.append(nonce).append(((DialerService)this.context).getCallerId()).append(((DialerService)this.context).getPassword());
            ByteDigest.computeDigest(a, d);
            byte[] digest = a.getBytes();
            p[b++] = (byte) 0x00;
            p[b++] = (byte) digest.length;//size
            for (int i = 0; i < digest.length; i++,b++)
                p[b] = digest[i];
            //missing packet sequence number
            p[b++] = (byte) 0x00;
            p[b++] = (byte) (0x21);
            p[b++] = (byte) 0x00;
            p[b++] = (byte) 0x02; //size
            p[b++] = (byte) (missing & 0x00FF); //lsb
            p[b++] = (byte) ((missing >> 8) & 0x00FF); //msb
            p[2] = (byte) ((b >> 8) & 0xFF);
            p[3] = (byte) (b & 0xFF);

            // The send length is b itself, because the header bytes count toward it.
            DatagramPacket pk = new DatagramPacket(p, b);
            pk.setSocketAddress(this.sipProvider.serverAddress);
            this.sipProvider.sendPacket(pk);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses one block-list reply. A reply with a nonce saves it, records the announced index and
     * sends the signed list request. A reply without a nonce is treated as list data: it marks the
     * session enabled and, if its sequence is new, wakes the retry thread into a new round and
     * saves the contacts first seen in this packet.
     */
    public final void onBlockListResponse(byte[] packet) {
            // Collects only names not seen before in this session, so a resent packet adds nothing
            // to it.
            ArrayList<String> toSave = new ArrayList<>();
            if (packet == null || packet.length < 4) {
                return;
            }

            int len = (packet[2] & 0xff);
            len = len << 8;
            len = len | (packet[3] & 0xff);
            len = Math.min(len, packet.length);

            int offset = 4;
            String nonce = null;
            int index = -1;
            // A data packet with no sequence attribute counts as sequence 0, which the
            // missing-sequence scan never asks for.
            int current = 0;
            while (offset + 4 <= len) {
                int pType = (packet[offset++] & 0xff);
                pType = pType << 8;
                pType = pType | (packet[offset++] & 0xff);

                int pLength = (packet[offset++] & 0xff);
                pLength = pLength << 8;
                pLength = pLength | (packet[offset++] & 0xff);

                if (pLength > len - offset) {
                    break;
                }

                if (pType == 5 && pLength > 0) {
                    ByteArray ba = new ByteArray(packet, offset, pLength);
                    offset += pLength;
                    Log.v("SignupManager", "PASSWORD_NONCE: " + ba.toString());
                    nonce = ba.toString();
                    this.blockList.id = nonce;
                } else if (pType == 0x18 && pLength >= 2) {
                    current = (packet[offset++] & 0xff);
                    current = current << 8;
                    current = current | (packet[offset++] & 0xff);

                    // count only grows, so packets that arrive out of order never lower it.
                    if (current > this.blockList.count) {
                        this.blockList.count = current;
                    }

                    Log.v("SignupManager", "CURRENT_PACKET_SEQ: " + String.valueOf(current));
                } else if (pType == 0x20 && pLength > 0) {
                    ByteArray ba = new ByteArray(packet, offset, pLength);
                    offset += pLength;
                    // Trimmed so that surrounding whitespace in a name does not create a second
                    // entry in names.
                    String contact = ba.toString().trim();

                    if (this.blockList.names.add(contact)) {
                        toSave.add(contact);
                    }

                    Log.v("SignupManager", "BLOCK_CONTACT: " + contact);
                } else if (pType == 0x17 && pLength >= 2) {
                    index = (packet[offset++] & 0xff);
                    index = index << 8;
                    index = index | (packet[offset++] & 0xff);
                } else {
                    offset += pLength;
                }
            }

            if (nonce != null) {
                if (index != -1) {
                    // index is kept only from nonce replies; a 0x17 attribute in a data packet is
                    // read and then ignored.
                    this.blockList.index = index;
                }
                byte[] p = new byte[1000];
                int size = buildBlockListRequest(p, nonce);
                DatagramPacket pk = new DatagramPacket(p, size);
                pk.setSocketAddress(sipProvider.serverAddress);
                sipProvider.sendPacket(pk);
            } else {
                if (!this.blockList.enabled) {
                    this.blockList.enabled = true;
                }
                // values.add returns false for a repeated sequence, so a resent packet neither
                // restarts the retry round nor writes to the database.
                if (this.blockList.values.add(current)) {
                    this.blockListThread.interrupt();
                    DataHelper.getInstance(context.getApplicationContext()).addBlockedNumbers(toSave);
                }
            }
    }

    public final class BlockContactTask implements Runnable {

        String contactNumber;

        public BlockContactTask(String contactNumber) {
            this.contactNumber = contactNumber;
        }

        @Override
        public final void run() {
            try {
                // A new state object for each request, so a status stored for an earlier block
                // cannot end the new retries.
                blockState = new ItemRef();
                blockState.name = contactNumber;
                Log.v("SignupManager", "sendBlockContactRequest");
                byte[] p = new byte[1000];
                int size = buildBlockStatusRequest(p);
                DatagramPacket pk = new DatagramPacket(p, size);
                pk.setSocketAddress(sipProvider.serverAddress);
                sipProvider.sendPacket(pk);
                // The retry thread starts after the first send, so its first resend comes 1.5 s
                // later.
                blockRetryTask = new BlockRetryTask();
                blockRetryThread = new Thread(blockRetryTask);
                blockRetryThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final class UnblockContactTask implements Runnable {

        String contactNumber;

        public UnblockContactTask(String contactNumber) {
            this.contactNumber = contactNumber;
        }

        @Override
        public final void run() {
            try {
                unblockState = new ItemHolder();
                unblockState.label = contactNumber;
                Log.v("SignupManager", "sendUnblockContactRequest");
                byte[] p = new byte[1000];
                int size = buildUnblockStatusRequest(p);
                DatagramPacket pk = new DatagramPacket(p, size);
                pk.setSocketAddress(sipProvider.serverAddress);
                sipProvider.sendPacket(pk);
                unblockRetryTask = new UnblockRetryTask();
                unblockRetryThread = new Thread(unblockRetryTask);
                unblockRetryThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public final class BlockListRequestTask implements Runnable {
        @Override
        public final void run() {
            try {
                Log.v("SignupManager", "sendBlockListRequest");
                // Resetting the session drops the nonce, sequences and names of any earlier fetch
                // before the new request goes out.
                blockList = new SessionState();
                byte[] p = new byte[1000];
                int size = buildBlockListStatusRequest(p);
                DatagramPacket pk = new DatagramPacket(p, size);
                pk.setSocketAddress(BlockSyncManager.this.sipProvider.serverAddress);
                sipProvider.sendPacket(pk);
                blockListTask = new BlockListRetryTask();
                blockListThread = new Thread(blockListTask);
                blockListThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Each recognised action runs its task on a new thread, keeping socket work and digest
     * computation off the thread that delivers the broadcast; unknown actions are ignored.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("CONTACT_BLOCK_ACTION".equals(action)) {
                String contactNumber = intent.getStringExtra("BLOCK_CONTACT_NUMBER");
                new Thread(new BlockContactTask(contactNumber)).start();
            } else if ("CONTACT_UNBLOCK_ACTION".equals(action)) {
                String contactNumber = intent.getStringExtra("UNBLOCK_CONTACT_NUMBER");
                new Thread(new UnblockContactTask(contactNumber)).start();
            } else if ("GET_BLOCK_CONTACT_LIST_ACTION".equals(action)) {
                new Thread(new BlockListRequestTask()).start();
            }
        }
    };

}
