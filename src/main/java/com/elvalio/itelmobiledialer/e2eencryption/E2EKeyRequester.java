/*
 * Starts a background nonce request for a buddy number or group id, but only when the local
 * database holds no keys for it yet. Each fetch method first checks the shared provider and the
 * id, then asks DataHelper whether keys exist. If none exist, it runs the matching
 * E2ERequestSender send method on a new thread, so the caller never blocks on the network or on
 * the retry setup.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import android.content.Context;

import com.elvalio.itelmobiledialer.database.DataHelper;

public final class E2EKeyRequester {

    public static void fetchBuddyNonce(Context context, String buddyNumber) {

        // Returns silently on an unset provider or on a null or empty id, because the sender needs
        // the provider for the caller id and server address.
        if (E2ERequestSender.provider == null || buddyNumber == null || buddyNumber.length() <= 0) {
            return;
        }

        DataHelper dataHelper = DataHelper.getInstance(context);
        boolean hasSubscriberKeys = dataHelper.hasSubscriberKeys(buddyNumber);

        if (hasSubscriberKeys == false) {

            // A new thread is started on every call made before keys are stored, so repeated calls
            // send repeated nonce requests.
            Thread requestSenderThread = new Thread(new E2EKeyRequester.BuddyNonceTask(buddyNumber));
            requestSenderThread.start();
        }
    }

    public static void fetchGroupNonce(Context context, String groupId) {

        if (E2ERequestSender.provider == null || groupId == null || groupId.length() <= 0) {
            return;
        }

        DataHelper dataHelper = DataHelper.getInstance(context);
        boolean hasGroupKeys = dataHelper.hasGroupKeys(groupId);

        if (hasGroupKeys == false) {

            Thread requestSenderThread = new Thread(new E2EKeyRequester.GroupNonceTask(groupId));
            requestSenderThread.start();
        }

    }

    static final class BuddyNonceTask implements Runnable {

        private String mSubscriberNumber;

        BuddyNonceTask(String aSubscriberNumber) {
            mSubscriberNumber = aSubscriberNumber;
        }

        @Override
        public final void run() {

            E2ERequestSender.sendBuddyNonceRequest(mSubscriberNumber);
        }
    }

    static final class GroupNonceTask implements Runnable {

        private String mGroupId;

        GroupNonceTask(String aGroupId) {
            mGroupId = aGroupId;
        }

        @Override
        public final void run() {
            E2ERequestSender.sendGroupNonceRequest(mGroupId);
        }
    }

}
