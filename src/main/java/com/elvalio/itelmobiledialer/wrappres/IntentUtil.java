/*
 * Sends local broadcasts that ask the dialer to act: place a call, log out, exit, stop the SIP
 * provider or send a terminal message. The session methods take a Context and get the broadcast
 * manager from it each time. The call methods go through startCall or startCallWithVideoStatus
 * instead, which use the manager and the action map that init stores. So init must run before any
 * call request, or those paths hit null fields. Every call broadcast carries a single extra: the
 * action name is the key and the number is the value.
 */
package com.elvalio.itelmobiledialer.wrappres;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

/**
 * Sends local broadcasts to the dialer for call and session actions.
 * Call actions are looked up in {@link #actionByType} by their request type.
 */
public final class IntentUtil {

    /**
     * Only init fills this map, with one extra name per RequestType; a type missing from it would
     * give a null extra key.
     */
    private static HashMap<RequestType, String> actionByType;

    private static LocalBroadcastManager broadcastManager;

    /**
     * The value is empty; only the presence of the key carries the request.
     */
    public static void sendExitSelection(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("exitSelection", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendLogOutRequest(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("requesttype", "log_out_request");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendSplashExit(Context context) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("exitSelection", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendStopSipProvider(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("STOP_SIPPROVIDER", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendTerminalMessage(Context context, String message) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("sendinterterminalmessage", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Calling this again replaces both the stored manager and the map.
     */
    public static void init(Context context) {
        broadcastManager = LocalBroadcastManager.getInstance(context);
        actionByType = new HashMap<>(RequestType.values().length);
        actionByType.put(RequestType.AUDIO_CALL, "startcall");
        actionByType.put(RequestType.VIDEO_CALL, "startvideocall");
        actionByType.put(RequestType.PAID_CALL, "startpaidcall");
        actionByType.put(RequestType.VIDEO_CONFERENCE_CALL, "makevideoconferencecall");
    }

    /**
     * For example, AUDIO_CALL with "123" broadcasts the GUI action with the extra startcall="123".
     */
    static void startCall(RequestType requestType, String number) {
        sendExtra(actionByType.get(requestType), number);
    }

    /**
     * CallHelper passes 1 here for a video conference and 0 for an audio-only one; the value goes
     * out under the key videoStatus.
     */
    static void startCallWithVideoStatus(RequestType requestType, String number, int videoStatus) {
        sendExtraWithVideoStatus(actionByType.get(requestType), number, videoStatus);
    }

    private static void sendExtra(String extraName, String number) {
        Intent intent = new Intent ("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(extraName, number);
        broadcastManager.sendBroadcast(intent);
    }

    private static void sendExtraWithVideoStatus(String extraName, String number, int videoStatus) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(extraName, number);
        intent.putExtra("videoStatus", videoStatus);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Package-private, so only code in this package can ask for a call; each constant needs an
     * entry in init's map.
     */
    enum RequestType {
        AUDIO_CALL,
        VIDEO_CALL,
        PAID_CALL,
        VIDEO_CONFERENCE_CALL
    }
}
