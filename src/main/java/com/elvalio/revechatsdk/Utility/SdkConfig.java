/*
 * Process-wide mutable settings and state for the chat SDK, including server addresses, permission
 * flags, activity references, a shared HTTP client and assorted flags and strings. Every field is
 * public static, so any class can read or overwrite it. Flags start false except autoReconnect and
 * isEnabled, counter and timestamp start at 0, the text fields start empty, and httpClient and
 * both activity fields start null.
 */
package com.elvalio.revechatsdk.Utility;

import android.app.Activity;

import com.koushikdutta.async.http.AsyncHttpClient;

public final class SdkConfig {
    public static boolean isOpen;
    public static boolean isOnline;
    public static int counter;
    public static boolean isBusy;
    public static boolean isReady;

    public static String chatSocketUrl = "wss://ws02.support-desk.example/s/W/ws/YOUR_ACCOUNT_ID/R/1493268693848";
    public static String filesUrl = "https://dashboard.support-desk.example:8090/files/";
    public static String profilePicUrl = "https://dashboard.support-desk.example/static/images/pro-pic/";

    /**
     * The page URLs end in page_no=, so callers append a page number to them.
     */
    public static String offlineMessagesPageUrl = "https://api.support-desk.example/api/offlinemessages?page_no=";
    public static String offlineMessagesUrl = "https://api.support-desk.example/api/offlinemessages";
    public static String chatsPageUrl = "https://api.support-desk.example/api/chats?page_no=";
    public static String cannedResponsesUrl = "https://api.support-desk.example/api/cannedresponses";
    public static String chatsUrl = "https://api.support-desk.example/api/chats";

    /**
     * Live-chat server addresses the code uses: the socket base (UrlFactory appends a time stamp),
     * the upload and the two download bases. Runs and tests point them at a stand-in.
     */
    public static String socketUrl = "wss://ws02.support-desk.example/s/W/ws/";
    public static String uploadUrl = "https://dashboard.example:8001/";
    public static String thumbsUrl = "https://files.example/files/";
    public static String downloadUrl = "https://files.chat-service.example/files//";
    /** The ICE servers calls use. */
    public static String stunServer = "stun:stun.l.google.com:19302";
    public static String turnServer = "turn:203.0.113.10";


    /**
     * Set once the chat screen holds each permission.
     */
    public static boolean cameraGranted;
    public static boolean storageGranted;
    public static boolean recordAudioGranted;

    public static boolean isMuted;
    public static boolean isLocked;
    public static boolean isVisible;
    public static boolean isActive;
    public static boolean isDone;
    public static boolean isDirty;
    public static boolean isClosed;
    public static AsyncHttpClient httpClient;
    /**
     * Both activity references start null and change only when outside code assigns them.
     */
    public static Activity previousActivity;
    public static Activity currentActivity;
    public static String caption = "";
    public static String name = "";

    public static long timestamp;
    public static String note = "";
    public static boolean isQueued;
    public static String tag = "";
    public static boolean autoReconnect = true;
    public static boolean isSynced;
    public static boolean isEnabled = true;
    public static boolean isIdle;
    public static String label = "";
    public static String title = "";
    public static String hint = "";
    public static String summary = "";
    public static String value = "";
    public static String description = "";
}
