/*
 * Builds and sends the binary requests of the key-fetch protocol through the shared SIP provider.
 * First comes a nonce request per buddy number or group id, then a public key request that adds a
 * digest over the nonce, caller id and password. Each packet is a 4-byte header (0x00, 0x6e, then
 * a total length filled in last) followed by tag/length/value fields, each tag and length two
 * bytes big-endian. The build methods write into a caller's buffer and return its used length. The
 * send methods wrap that in a datagram to provider.serverAddress, and the nonce senders also set
 * up pending retry state.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteDigest;

import java.net.DatagramPacket;

public final class E2ERequestSender {

    /**
     * Must be set before any build or send call. The builders read the caller id and password from
     * provider.dialerService, the senders use its serverAddress and sendPacket, and
     * E2EKeyRequester and E2EResponseHandler read it too.
     */
    public static SIPProvider provider = null;

    /**
     * Writes a caller id field (tag 0x0001) and a buddy name field after the header. For caller id
     * "1234" and buddy "5678": 4 header bytes, 2+2+4 for the caller field and 2+2+4 for the buddy
     * field give at = 20. Bytes 2 and 3 become 0 and 20, and 20 is returned.
     */
    public static int buildBuddyNonceRequest(byte[] buffer, String buddyNumber) {


        int at = 0, ln = 0, count = 0;


        /*
       First Byte 0x00
       Second Byte 0x6e
        */
        buffer[at++] = 0x0;
        buffer[at++] = (byte) 0x6e;

       /*
       totalLength
       initialized to zero
       Third byte and forth byte determine packet length
        */
        buffer[at++] = 0x0;
        buffer[at++] = 0x0;

        // caller id tag 0x0001
        buffer[at++] = 0x0;
        buffer[at++] = 0x1;

        byte[] caller = provider.dialerService.getCallerId().getBytes();
        // caller id: two-byte length followed by the caller bytes
        buffer[at++] = 0x0;
        // Only the low byte of the length is written, taken from the byte count String.getBytes
        // produced in the default charset rather than the character count.
        buffer[at++] = (byte) caller.length;
        for (count = 0; count < caller.length; count++) {
            ln = caller[count] & 0xFF;
            buffer[at++] = (byte) ln;
        }

        buffer[at++] = 0;
        buffer[at++] = ((byte) MessageClass.BUDDY_USER_NAME); // 160

        byte[] buddyNumberBytes = buddyNumber.getBytes();

        buffer[at++] = 0;
        buffer[at++] = ((byte) buddyNumberBytes.length);
        for (int i = 0; i < buddyNumberBytes.length; i++) {
            buffer[at++] = buddyNumberBytes[i];
        }

        // The total length is patched in only now, once at holds the final size. It counts the 4
        // header bytes too and is stored high byte first.
        buffer[2] = (byte) ((at >> 8) & 0xff);
        buffer[3] = (byte) (at & 0xff);

        return at;

    }

    /**
     * Uses the same header and caller field as the nonce request, then adds the server's nonce, a
     * digest field under tag 2, and the buddy name. A null nonce throws in getBytes.
     */
    public static int buildBuddyPublicKeyRequest(byte[] buffer, String nonce, String buddyNumber) {


        int at = 0, ln = 0, count = 0;


        /*
       First Byte 0x00
       Second Byte 0x6e
        */
        buffer[at++] = 0x0;
        buffer[at++] = (byte) 0x6e;

       /*
       totalLength
       initialized to zero
       Third byte and forth byte determine packet length
        */
        buffer[at++] = 0x0;
        buffer[at++] = 0x0;

        // caller id tag 0x0001
        buffer[at++] = 0x0;
        buffer[at++] = 0x1;

        byte[] caller = provider.dialerService.getCallerId().getBytes();


        // caller id: two-byte length followed by the caller bytes
        buffer[at++] = 0x0;
        buffer[at++] = (byte) caller.length;
        for (count = 0; count < caller.length; count++) {
            ln = caller[count] & 0xFF;
            buffer[at++] = (byte) ln;
        }


        buffer[at++] = 0;
        buffer[at++] = (byte) MessageClass.PASSWORD_NONCE;
        byte[] nonceBytes = nonce.getBytes();

        buffer[at++] = 0;
        buffer[at++] = (byte) nonceBytes.length;
        for (count = 0; count < nonceBytes.length; count++) {
            buffer[at++] = nonceBytes[count];
        }

        buffer[at++] = 0;
        buffer[at++] = (byte) 2;

        ByteArray digest = new ByteArray(100);
        ByteArray hashHash = new ByteArray(100);

        // digest over nonce, user name and password
        hashHash.append(nonce).append(provider.dialerService.getCallerId()).append(provider.dialerService.getPassword());

        // ByteDigest writes the digest of the collected string into digest. Its byte length, not a
        // fixed size, sets the field length below.
        ByteDigest.digest(digest, hashHash);

        byte[] hash_digest = digest.getBytes();

        buffer[at++] = 0;
        buffer[at++] = (byte) hash_digest.length;
        for (count = 0; count < hash_digest.length; count++) {
            buffer[at++] = hash_digest[count];
        }

        buffer[at++] = 0;
        buffer[at++] = ((byte) MessageClass.BUDDY_USER_NAME); // 160

        byte[] buddyNumberBytes = buddyNumber.getBytes();

        buffer[at++] = 0;
        buffer[at++] = ((byte) buddyNumberBytes.length);
        for (count = 0; count < buddyNumberBytes.length; count++) {
            buffer[at++] = buddyNumberBytes[count];
        }

        buffer[2] = (byte) ((at >> 8) & 0xff);
        buffer[3] = (byte) (at & 0xff);

        return at;

    }

    /**
     * Identical to buildBuddyNonceRequest, except that the second field carries the group id under
     * GROUP_ID.
     */
    public static int buildGroupNonceRequest(byte[] buffer, String groupId) {


        int at = 0, ln = 0, count = 0;


        /*
       First Byte 0x00
       Second Byte 0x6e
        */
        buffer[at++] = 0x0;
        buffer[at++] = (byte) 0x6e;

       /*
       totalLength
       initialized to zero
       Third byte and forth byte determine packet length
        */
        buffer[at++] = 0x0;
        buffer[at++] = 0x0;

        // caller id tag 0x0001
        buffer[at++] = 0x0;
        buffer[at++] = 0x1;

        byte[] caller = provider.dialerService.getCallerId().getBytes();


        // caller id: two-byte length followed by the caller bytes
        buffer[at++] = 0x0;
        buffer[at++] = (byte) caller.length;
        for (count = 0; count < caller.length; count++) {
            ln = caller[count] & 0xFF;
            buffer[at++] = (byte) ln;
        }


        buffer[at++] = 0;
        buffer[at++] = (byte) MessageClass.GROUP_ID;
        byte[] groupIdBytes = groupId.getBytes();

        buffer[at++] = 0;
        buffer[at++] = (byte) groupIdBytes.length;
        for (count = 0; count < groupIdBytes.length; count++) {
            buffer[at++] = groupIdBytes[count];
        }


        buffer[2] = (byte) ((at >> 8) & 0xff);
        buffer[3] = (byte) (at & 0xff);

        return at;

    }

    /**
     * Mirrors buildBuddyPublicKeyRequest with the same nonce and digest fields, but ends with a
     * GROUP_ID field instead of the buddy name.
     */
    public static int buildGroupPublicKeyRequest(byte[] buffer, String nonce, String groupId) {


        int at = 0, ln = 0, count = 0;


        /*
       First Byte 0x00
       Second Byte 0x6e
        */
        buffer[at++] = 0x0;
        buffer[at++] = (byte) 0x6e;

       /*
       totalLength
       initialized to zero
       Third byte and forth byte determine packet length
        */
        buffer[at++] = 0x0;
        buffer[at++] = 0x0;

        // caller id tag 0x0001
        buffer[at++] = 0x0;
        buffer[at++] = 0x1;

        byte[] caller = provider.dialerService.getCallerId().getBytes();


        // caller id: two-byte length followed by the caller bytes
        buffer[at++] = 0x0;
        buffer[at++] = (byte) caller.length;
        for (count = 0; count < caller.length; count++) {
            ln = caller[count] & 0xFF;
            buffer[at++] = (byte) ln;
        }


        buffer[at++] = 0;
        buffer[at++] = (byte) MessageClass.PASSWORD_NONCE;
        byte[] nonceBytes = nonce.getBytes();

        buffer[at++] = 0;
        buffer[at++] = (byte) nonceBytes.length;
        for (count = 0; count < nonceBytes.length; count++) {
            buffer[at++] = nonceBytes[count];
        }

        buffer[at++] = 0;
        buffer[at++] = (byte) 2;

        ByteArray digest = new ByteArray(100);
        ByteArray hashHash = new ByteArray(100);

        // digest over nonce, user name and password
        hashHash.append(nonce).append(provider.dialerService.getCallerId()).append(provider.dialerService.getPassword());

        ByteDigest.digest(digest, hashHash);

        byte[] hash_digest = digest.getBytes();

        buffer[at++] = 0;
        buffer[at++] = (byte) hash_digest.length;
        for (count = 0; count < hash_digest.length; count++) {
            buffer[at++] = hash_digest[count];
        }

        buffer[at++] = 0;
        buffer[at++] = (byte) MessageClass.GROUP_ID;
        byte[] groupIdBytes = groupId.getBytes();

        buffer[at++] = 0;
        buffer[at++] = (byte) groupIdBytes.length;
        for (count = 0; count < groupIdBytes.length; count++) {
            buffer[at++] = groupIdBytes[count];
        }

        buffer[2] = (byte) ((at >> 8) & 0xff);
        buffer[3] = (byte) (at & 0xff);

        return at;

    }

    /**
     * Sends the first nonce request for a buddy and sets up its retries; E2EKeyRequester calls it
     * on a worker thread. Any exception, such as an unset provider, is printed. If it occurs
     * before registration, no pending state is left behind.
     */
    public static void sendBuddyNonceRequest(String buddyNumber) {
        try {
            E2ELogger.log("E2EPublicKeyResponse", "sendE2ENonceRequestForBuddy: " + buddyNumber);
            byte[] message = new byte[1000];

            int datalen = buildBuddyNonceRequest(message, buddyNumber);

            DatagramPacket pack = new DatagramPacket(message, datalen);

            pack.setSocketAddress(provider.serverAddress);
            provider.sendPacket(pack);

            // The entry is registered and the thread stored before start, so the handler can find
            // both by buddy number as soon as the task runs.
            E2EPendingRequest pendingRequest = new E2EPendingRequest(buddyNumber, null);
            E2EResponseHandler.registerPending(buddyNumber, pendingRequest);
            // Inner-class creation binds the task to this pendingRequest, whose response field the
            // handler fills.
            final E2EPendingRequest.SubscriberFetchTask task = pendingRequest.new SubscriberFetchTask();
            Thread thread = new Thread(task);
            // put replaces any thread already stored for this number, unlike registerPending,
            // which keeps the first entry.
            E2EKeyStore.pendingThreads.put(buddyNumber, thread);
            thread.start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends one public key request without creating new retry state. E2EResponseHandler calls this
     * when a nonce reply names a buddy, and the running SubscriberFetchTask covers retries.
     */
    public static void sendBuddyPublicKeyRequest(String nonce, String buddyNumber) {
        try {
            E2ELogger.log("E2EPublicKeyResponse", "sendE2EPublicKeyRequestForBuddy: " + nonce);
            byte[] message = new byte[1000];

            int datalen = buildBuddyPublicKeyRequest(message, nonce, buddyNumber);

            DatagramPacket pack = new DatagramPacket(message, datalen);

            pack.setSocketAddress(provider.serverAddress);
            provider.sendPacket(pack);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Group counterpart of sendBuddyNonceRequest, in the same order: send, register, store the
     * thread, start it.
     */
    public static void sendGroupNonceRequest(String groupId) {
        try {
            E2ELogger.log("E2EPublicKeyResponse", "sendE2ENonceRequestForGroup: " + groupId);
            byte[] message = new byte[1000];

            int datalen = buildGroupNonceRequest(message, groupId);

            DatagramPacket pack = new DatagramPacket(message, datalen);

            pack.setSocketAddress(provider.serverAddress);
            provider.sendPacket(pack);

            E2EPendingRequest pendingRequest = new E2EPendingRequest(null, groupId);
            E2EResponseHandler.registerPending(groupId, pendingRequest);

            final E2EPendingRequest.GroupFetchTask task = pendingRequest.new GroupFetchTask();
            Thread thread = new Thread(task);
            E2EKeyStore.pendingThreads.put(groupId, thread);
            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends one group public key request; E2EResponseHandler calls it on a nonce reply carrying a
     * group id.
     */
    public static void sendGroupPublicKeyRequest(String nonce, String groupId) {
        try {
            E2ELogger.log("E2EPublicKeyResponse", "sendE2EPublicKeyRequestForGroup: " + nonce);
            byte[] message = new byte[1000];

            int datalen = buildGroupPublicKeyRequest(message, nonce, groupId);

            DatagramPacket pack = new DatagramPacket(message, datalen);

            pack.setSocketAddress(provider.serverAddress);
            provider.sendPacket(pack);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
