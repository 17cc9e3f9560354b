package com.elvalio.itelmobiledialer.service;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.e2eencryption.E2EResponseHandler;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;
import com.elvalio.itelmobiledialer.phonebook.SearchContactUtil;
import com.elvalio.itelmobiledialer.service.history.HistoryFetcher;
import com.elvalio.itelmobiledialer.service.model.BlockSyncManager;
import com.elvalio.itelmobiledialer.service.verification.CallManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;

/**
 * The switch's binary requests beside SIP: directory search, the sign-up commands (100 sign up,
 * 101 PIN, 102 PIN by voice call, 103 cancel) and the DID forward call. Every binary packet that
 * SIPProvider receives comes here and goes on by its type: block list, verification, history, E2E
 * keys. A packet is a u16 type, a u16 total length, then attributes (u16 type, u16 length, value).
 */
public final class ContactSearchTask {
    public static final int SEARCH = 0x31, DID_FORWARD = 0x33;
    public static final int SIGNUP = 100, PIN = 101, VOICE_CALL = 102, CANCEL = 103;
    static final int USER = 1, STATUS = 3, REASON = 4, QUERY = 0x30, NUMBER = 0x20, NAME = 0x32;
    /** How long a directory search waits for its answer. */
    static final long SEARCH_TIMEOUT = 10000;

    public final SIPProvider transport;
    public String currentQuery;
    public SearchContactUtil searchContactUtil;
    public SearchTimeoutTask timeoutTask;
    public Thread timeoutThread;
    public BlockSyncManager blockSyncManager;
    public CallManager callManager;
    public HistoryFetcher historyFetcher;

    public ContactSearchTask(SIPProvider transport) {
        this.transport = transport;
    }

    /** Writes one attribute at offset and returns the offset after it. */
    static int put(byte[] buffer, int offset, int type, byte[] value) {
        buffer[offset++] = (byte) (type >> 8);
        buffer[offset++] = (byte) type;
        buffer[offset++] = (byte) (value.length >> 8);
        buffer[offset++] = (byte) value.length;
        System.arraycopy(value, 0, buffer, offset, value.length);
        return offset + value.length;
    }

    /** Fills in the packet type and the total length, which counts the 4 header bytes. */
    static int finish(byte[] buffer, int type, int length) {
        buffer[0] = (byte) (type >> 8);
        buffer[1] = (byte) type;
        buffer[2] = (byte) (length >> 8);
        buffer[3] = (byte) length;
        return length;
    }

    private String user() {
        return transport.dialerService.getCallerId();
    }

    /** Search request: the user and the query, both UTF-8. */
    public int buildSearchRequest(byte[] buffer, String query) {
        int offset = put(buffer, 4, USER, user().getBytes(StandardCharsets.UTF_8));
        offset = put(buffer, offset, QUERY, query.getBytes(StandardCharsets.UTF_8));
        return finish(buffer, SEARCH, offset);
    }

    /** Sign-up commands: the user, and the PIN for 101. */
    public void sendCommand(int code, String value) {
        byte[] buffer = new byte[1000];
        int offset = put(buffer, 4, USER, user().getBytes(StandardCharsets.UTF_8));
        if (value != null && !value.isEmpty()) offset = put(buffer, offset, PIN, value.getBytes(StandardCharsets.UTF_8));
        send(buffer, finish(buffer, code, offset));
    }

    /** Asks the switch to forward this user's calls to the DID; the answer's status tells if it did. */
    public void sendDidForwardCallPacket() {
        byte[] buffer = new byte[1000];
        send(buffer, finish(buffer, DID_FORWARD, put(buffer, 4, USER, user().getBytes(StandardCharsets.UTF_8))));
    }

    private void send(byte[] buffer, int length) {
        DatagramPacket packet = new DatagramPacket(buffer, length);
        packet.setSocketAddress(transport.serverAddress);
        transport.sendPacket(packet);
    }

    static int type(byte[] packet) {
        return (packet[0] & 0xff) << 8 | packet[1] & 0xff;
    }

    /** The value of the first attribute of that type, or null. */
    static byte[] attribute(byte[] packet, int wanted) {
        int length = Math.min((packet[2] & 0xff) << 8 | packet[3] & 0xff, packet.length);
        for (int at = 4; at + 4 <= length; ) {
            int type = (packet[at] & 0xff) << 8 | packet[at + 1] & 0xff;
            int size = (packet[at + 2] & 0xff) << 8 | packet[at + 3] & 0xff;
            at += 4;
            if (size > length - at) return null;
            if (type == wanted) {
                byte[] value = new byte[size];
                System.arraycopy(packet, at, value, 0, size);
                return value;
            }
            at += size;
        }
        return null;
    }

    static int status(byte[] packet) {
        byte[] value = attribute(packet, STATUS);
        return value == null || value.length < 2 ? -1 : (value[0] & 0xff) << 8 | value[1] & 0xff;
    }

    /** Hands a binary packet from the switch to its handler. */
    public void onPacket(byte[] packet) {
        if (packet.length < 4) return;
        int type = type(packet);
        DialerService service = transport.dialerService;
        switch (type) {
            case 0x25:
                if (blockSyncManager != null) blockSyncManager.onBlockResponse(packet);
                break;
            case 0x2B:
                if (blockSyncManager != null) blockSyncManager.onUnblockResponse(packet);
                break;
            case 0x27:
                if (blockSyncManager != null) blockSyncManager.onBlockListResponse(packet);
                break;
            case 0x2D:
            case 0x2F:
                if (callManager != null) callManager.processResponse(packet);
                break;
            case 0x60:
            case 0x62:
                if (historyFetcher != null) historyFetcher.parseHistoryPacket(packet);
                break;
            case 0x6E:
                E2EResponseHandler.handleResponse(packet);
                break;
            case SEARCH:
                onSearchResult(packet);
                break;
            case SIGNUP:
            case VOICE_CALL:
                if (status(packet) == 0) service.onSmsAck();
                else service.onSignupFailed(text(packet));
                break;
            case PIN:
                if (status(packet) == 1) {
                    // the next provider registers with the new account
                    SIPProvider.sipUsername = "";
                    service.onSignupSuccess();
                } else {
                    service.onSignupFailed(text(packet));
                }
                break;
            case DID_FORWARD:
                if (status(packet) == 1) service.onDidSetSuccessfully();
                break;
            default:
                Log.w("ContactSearchTask", "unknown packet type " + type);
                break;
        }
    }

    private static String text(byte[] packet) {
        byte[] reason = attribute(packet, REASON);
        return reason == null ? "" : new String(reason, StandardCharsets.UTF_8);
    }

    /** Results go into DirectorySearchActivity.searchResults; the screen hears of them by broadcast. */
    private void onSearchResult(byte[] packet) {
        SearchContactUtil util = searchContactUtil;
        if (util == null || !util.add(packet, currentQuery)) return;
        if (timeoutThread != null) timeoutThread.interrupt();
        broadcast(false);
    }

    void broadcast(boolean timedOut) {
        Intent intent = new Intent(DirectorySearchActivity.ACTION_RESULTS);
        intent.putExtra(DirectorySearchActivity.EXTRA_QUERY, currentQuery);
        intent.putExtra("timeout", timedOut);
        LocalBroadcastManager.getInstance(transport.dialerService).sendBroadcast(intent);
    }

    /** Ends a search that got no answer in time; an answer interrupts it. */
    public final class SearchTimeoutTask implements Runnable {
        final long startTime;

        public SearchTimeoutTask(long startTime) {
            this.startTime = startTime;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(Math.max(0, startTime + SEARCH_TIMEOUT - System.currentTimeMillis()));
                if (timeoutTask == this) broadcast(true);
            } catch (InterruptedException e) {
                // the answer came
            }
        }
    }
}
