/*
 * Tracks one outstanding key fetch for either a subscriber number or a group id, together with the
 * KeyResponse that E2EResponseHandler fills in. E2ERequestSender creates it after sending the
 * first nonce request and registers it under the id in E2EResponseHandler. The sender then runs
 * one inner task on a thread stored under the same id in E2EKeyStore.pendingThreads. The task
 * resends whichever request still lacks its answer, and the handler interrupts it once keys
 * arrive. However the task ends, it removes its id from both maps.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import java.net.DatagramPacket;

public final class E2EPendingRequest {

    public String subscriberNumber = null;
    public String groupId = null;
    /**
     * Filled by E2EResponseHandler when a key reply for this id arrives; the fetch tasks read it
     * to decide what to resend.
     */
    E2EPendingRequest.KeyResponse response;

    /**
     * E2ERequestSender passes either (buddyNumber, null) or (null, groupId), and each task reads
     * only the id it serves.
     */
    public E2EPendingRequest(String subscriberNumberValue, String groupIdVal) {
        this.response = new E2EPendingRequest.KeyResponse();
        subscriberNumber = subscriberNumberValue;
        groupId = groupIdVal;
    }

    // Re-sends the missing nonce or key request for a subscriber, up to three times, five seconds apart.
    public final class SubscriberFetchTask implements Runnable {

        @Override
        public final void run() {
            boolean retry = true;

            // Runs at most three rounds, each after a 5 s sleep, so the last resend goes out about
            // 15 s after the task starts. retry turns false once the wanted data is present or the
            // thread is interrupted.
            for (int i = 0; i < 3 && retry; ++i) {
                try {

                    Thread.sleep(5000);

                    // With no nonce, the nonce request is rebuilt and resent. With a nonce but
                    // neither public key nor seed, the public key request is resent using that
                    // nonce. If either key field is present, the task stops.
                    if (response.nonce == null) {

                        E2ELogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForSubscriber: response.nonce == null : " + subscriberNumber);

                        // The builder fills the 1000-byte buffer from the start and returns the
                        // number of bytes used, so the packet covers only the built request.
                        byte[] message = new byte[1000];

                        int datalen = E2ERequestSender.buildBuddyNonceRequest(message, subscriberNumber);

                        DatagramPacket pack = new DatagramPacket(message, datalen);

                        pack.setSocketAddress(E2ERequestSender.provider.serverAddress);
                        E2ERequestSender.provider.sendPacket(pack);

                    } else if (response.buddyPublicKey == null && response.buddySeed == null) { // missing public key and buddy seed

                        E2ELogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForSubscriber: response.buddyPublicKey == null && response.buddySeed == null : " + subscriberNumber);

                        byte[] message = new byte[1000];

                        int datalen = E2ERequestSender.buildBuddyPublicKeyRequest(message, response.nonce, subscriberNumber);

                        DatagramPacket pack = new DatagramPacket(message, datalen);

                        pack.setSocketAddress(E2ERequestSender.provider.serverAddress);

                        E2ERequestSender.provider.sendPacket(pack);

                    } else {

                        E2ELogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForSubscriber: else");
                        retry = false;
                    }

                } catch (InterruptedException e) {
                    // E2EResponseHandler interrupts this thread after storing keys, which ends the
                    // sleep early; the task treats that as done.
                    E2ELogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForSubscriber: InterruptedException");
                    e.printStackTrace();
                    retry = false;
                }
            }

            // Cleanup runs however the loop ended. If the handler already removed the thread and
            // the pending entry, these calls change nothing.
            if (E2EKeyStore.pendingThreads.containsKey(subscriberNumber)) {
                E2EKeyStore.pendingThreads.remove(subscriberNumber);
            }

            E2EResponseHandler.removePending(subscriberNumber);

        }
    }

    // Re-sends the missing nonce or key request for a group, up to three times, five seconds apart.
    public final class GroupFetchTask implements Runnable {

        @Override
        public final void run() {
            boolean retry = true;

            for (int i = 0; i < 3 && retry; ++i) {
                try {

                    Thread.sleep(5000);

                    // Uses the same rounds as the subscriber task, but the public key request is
                    // resent only while the public key, seed and group private key are all
                    // missing. Any one of them ends the loop.
                    if (response.nonce == null) {

                        E2ELogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForGroup: response.nonce == null : " + groupId);

                        byte[] message = new byte[1000];

                        int datalen = E2ERequestSender.buildGroupNonceRequest(message, groupId);

                        DatagramPacket pack = new DatagramPacket(message, datalen);

                        pack.setSocketAddress(E2ERequestSender.provider.serverAddress);
                        E2ERequestSender.provider.sendPacket(pack);

                    } else if (response.buddyPublicKey == null && response.buddySeed == null && response.groupPrivateKey == null) { // missing public key , buddy seed and group private key

                        E2ELogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForGroup: response.groupPublicKey == null && response.groupSeed == null && response.groupPrivateKey == null: " + groupId);

                        byte[] message = new byte[1000];

                        int datalen = E2ERequestSender.buildGroupPublicKeyRequest(message, response.nonce, groupId);

                        DatagramPacket pack = new DatagramPacket(message, datalen);

                        pack.setSocketAddress(E2ERequestSender.provider.serverAddress);

                        E2ERequestSender.provider.sendPacket(pack);

                    } else {

                        E2ELogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForGroup: else");
                        retry = false;
                    }

                } catch (InterruptedException e) {
                    E2ELogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForGroup: InterruptedException");
                    e.printStackTrace();
                    retry = false;
                }

            }


            if (E2EKeyStore.pendingThreads.containsKey(groupId)) {
                E2EKeyStore.pendingThreads.remove(groupId);
            }

            E2EResponseHandler.removePending(groupId);

        }
    }

    /**
     * Every field starts null, meaning not yet received.
     */
    final class KeyResponse {

        public String nonce = null;
        public String buddyPublicKey = null;
        public String buddySeed = null;
        public String groupPrivateKey = null;
    }

}
