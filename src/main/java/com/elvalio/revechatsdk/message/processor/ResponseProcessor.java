/*
 * Receives raw text from the socket connection and processes it off the caller's thread.
 * processResponse hands the string to a new AsyncTask, whose doInBackground parses it as either
 * one JSON object or a JSON array of objects. For each object it routes on the integer type field
 * to the matching processor: login replies, WebRTC conversation messages, IQ objects, location
 * details, chat and typing messages, ping acknowledgements and widget attributes. After each
 * object, recognised or not, StateLogger records the current states. Exceptions raised during
 * processing are logged, not thrown to the caller.
 */
package com.elvalio.revechatsdk.message.processor;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.Utility.StateLogger;
import com.elvalio.revechatsdk.connection.ConnectionManager;
import com.elvalio.revechatsdk.message.ChatMessage;
import com.elvalio.revechatsdk.message.LocationDetails;
import com.elvalio.revechatsdk.message.LoginResponse;
import com.elvalio.revechatsdk.message.TypingMessage;
import com.elvalio.revechatsdk.message.WidgetAttributeMessage;
import com.elvalio.revechatsdk.message.util.MessageFormatter;
import com.elvalio.revechatsdk.webrtc.WebRTCHandler;
import com.elvalio.revechatsdk.webrtc.model.ConversationMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public enum ResponseProcessor {

    INSTANCE;

    ResponseProcessor() {

    }

    WebRTCHandler conversationInfo = WebRTCHandler.INSTANCE;

    /**
     * Returns at once, while parsing and dispatch run later in doInBackground, so callers cannot
     * assume any state has changed when this returns. Each call starts its own task, which
     * captures message and context, hence final.
     */
    public final void processResponse(final Context context, final String message) throws JSONException {

        (new AsyncTask() {
            protected final Object doInBackground(Object[] params) {
                // One try covers the whole parse and dispatch, so the first exception abandons the
                // rest of this message.
                try {
                    // nextValue reads only the top-level JSON value to choose between the object
                    // and array paths. Malformed text throws into the outer catch, and a bare
                    // string, number or other value matches neither branch and is dropped.
                    Object json = (new JSONTokener(message)).nextValue();
                    int count;
                    if (json instanceof JSONObject) {
                        // The text is parsed again into a JSONObject, and msg holds its
                        // re-serialised form, which is what the message classes below are
                        // deserialised from.
                        JSONObject packageData = new JSONObject(message);
                        String msg = packageData.toString();
                        // dispatch on the numeric message type
                        switch (packageData.getInt("type")) {
                            // The login processor runs synchronously on this background thread,
                            // and the debug log comes after it, so a failure there skips the log.
                            case 16: {
                                LoginResponse lgnResponse = MessageFormatter.INSTANCE.fromJson(msg, LoginResponse.class);
                                LoginResponseProcessor.INSTANCE.processLoginResponse(lgnResponse);
                                AppLogger.logDebug(TAG, "LoginResponseMessage:" + lgnResponse.toString());
                                break;
                            }
                            case 256: {
                                // Conversation handling has its own catch, so a bad payload is
                                // logged and the state log below still runs.
                                try {
                                    Log.d(TAG, "CONVERSATION: " + msg);
                                    ConversationMessage conversationMessage = MessageFormatter.INSTANCE.fromJson(msg, ConversationMessage.class);
                                    WebRTCHandler.INSTANCE.processConversationMessage(conversationMessage);
                                } catch (Exception e) {
                                    Log.d(TAG, "Error to parse conversation message: " + msg);
                                    Log.d(TAG, "Error to parse conversation message: " + e.toString());
                                }
                                break;
                            }
                            // IQ objects are passed as the parsed JSONObject, not a string,
                            // because IQProcessor routes on which keys are present.
                            case 21: {
                                IQProcessor.INSTANCE.processIQ(packageData);
                                break;
                            }
                            case 512: {
                                LocationDetails locationDetails = MessageFormatter.INSTANCE.fromJson(msg, LocationDetails.class);
                                LocationResponseProcessor.INSTANCE.processLocationResponse(locationDetails);
                                break;
                            }
                            // Types 1919 and 117 share one path: the deserialised ChatMessage goes
                            // to the chat processor with the caller's Context and its body
                            // untouched.
                            case 1919:
                            case 117: {
                                ChatMessage chatMessage = MessageFormatter.INSTANCE.fromJson(msg, ChatMessage.class);
                                ChatMessageProcessor.INSTANCE.processChatMessage(context, chatMessage);
                                break;
                            }
                            case 18: {
                                ChatMessage chatMessage = MessageFormatter.INSTANCE.fromJson(msg, ChatMessage.class);
                                // Type 18 differs only in passing the body through
                                // decodeChatMessage. body must be non-null, because toString is
                                // called on it.
                                chatMessage.body = decodeChatMessage(chatMessage.body.toString());
                                ChatMessageProcessor.INSTANCE.processChatMessage(context, chatMessage);
                                break;
                            }
                            case 118: {
                                TypingMessage tmpTypingMessage = MessageFormatter.INSTANCE.fromJson(msg, TypingMessage.class);
                                TypingNotificationProcessor.INSTANCE.processTypingNotification(tmpTypingMessage);
                                break;
                            }
                            case 263: {
                                AppLogger.logDebug(TAG, "Ping Ack:" + msg);
                                // Only the receipt time is recorded, taken from the device clock
                                // at processing time, not from the message.
                                ConnectionManager.INSTANCE.setLastPingAckTime(System.currentTimeMillis());
                                break;
                            }
                            case 768: {
                                Log.d(TAG, "WIDGET: " + msg);

                                try {
                                    // The message is parsed once more because the widget settings
                                    // sit inside it as a JSON string under attr_chat_window, which
                                    // needs its own parse.
                                    JSONObject widgetJson = new JSONObject(msg);
                                    String chatWindowJson = widgetJson.getString("attr_chat_window");
                                    JSONObject result = new JSONObject(chatWindowJson);
                                    // Serialising the inner object back to text gives
                                    // MessageFormatter a plain JSON string to map onto
                                    // WidgetAttributeMessage.
                                    WidgetAttributeMessage widgetAttributeMessage = MessageFormatter.INSTANCE.fromJson(result.toString(), WidgetAttributeMessage.class);
                                    WidgetInformationProcessor.INSTANCE.processResponse(widgetAttributeMessage);
                                    Log.d(TAG, "WidgetAttributeMessage: " + widgetAttributeMessage.toString());
                                } catch (Exception e) {
                                    // A missing attr_chat_window key, invalid inner JSON or a
                                    // processor failure is logged here, and the state log still
                                    // runs.
                                    Log.d(TAG, "WIDGET: " + e);
                                }
                                break;
                            }
                        }
                        StateLogger.INSTANCE.logCurrentStates();
                    } else if (json instanceof JSONArray) {
                        // Array input is handled element by element, in array order, with the same
                        // type dispatch as a single object.
                        JSONArray jsonArray = new JSONArray(message);
                        count = jsonArray.length();

                        for (int index = 0; index < count; ++index) {
                            // getJSONObject throws if an element is not an object. Because the
                            // loop sits inside the outer try, that element and all later ones are
                            // skipped. For example, if the second of three elements fails, the
                            // first is fully applied and the third never runs.
                            JSONObject packageData = jsonArray.getJSONObject(index);
                            String msg = packageData.toString();
                            // dispatch on the numeric message type
                            switch (packageData.getInt("type")) {
                                case 16: {
                                    LoginResponse lgnResponse = MessageFormatter.INSTANCE.fromJson(msg, LoginResponse.class);
                                    LoginResponseProcessor.INSTANCE.processLoginResponse(lgnResponse);
                                    AppLogger.logDebug(TAG, "LoginResponseMessage:" + lgnResponse.toString());
                                    break;
                                }
                                case 256: {
                                    try {
                                        Log.d(TAG, "CONVERSATION: " + msg);
                                        ConversationMessage conversationMessage = MessageFormatter.INSTANCE.fromJson(msg, ConversationMessage.class);
                                        WebRTCHandler.INSTANCE.processConversationMessage(conversationMessage);
                                    } catch (Exception e) {
                                        Log.d(TAG, "Error to parse conversation message: " + msg);
                                        Log.d(TAG, "Error to parse conversation message: " + e.toString());
                                    }
                                    break;
                                }
                                case 21: {
                                    IQProcessor.INSTANCE.processIQ(packageData);
                                    break;
                                }
                                case 512: {
                                    LocationDetails locationDetails = MessageFormatter.INSTANCE.fromJson(msg, LocationDetails.class);
                                    LocationResponseProcessor.INSTANCE.processLocationResponse(locationDetails);
                                    break;
                                }
                                case 1919:
                                case 117: {
                                    ChatMessage chatMessage = MessageFormatter.INSTANCE.fromJson(msg, ChatMessage.class);
                                    ChatMessageProcessor.INSTANCE.processChatMessage(context, chatMessage);
                                    break;
                                }
                                case 18: {
                                    ChatMessage chatMessage = MessageFormatter.INSTANCE.fromJson(msg, ChatMessage.class);
                                    chatMessage.body = decodeChatMessage(chatMessage.body.toString());
                                    ChatMessageProcessor.INSTANCE.processChatMessage(context, chatMessage);
                                    break;
                                }
                                case 118: {
                                    TypingMessage tmpTypingMessage = MessageFormatter.INSTANCE.fromJson(msg, TypingMessage.class);
                                    TypingNotificationProcessor.INSTANCE.processTypingNotification(tmpTypingMessage);
                                    break;
                                }
                                case 263: {
                                    AppLogger.logDebug(TAG, "Ping Ack:" + msg);
                                    ConnectionManager.INSTANCE.setLastPingAckTime(System.currentTimeMillis());
                                    break;
                                }
                                case 768: {
                                    Log.d(TAG, "WIDGET: " + msg);

                                    try {
                                        JSONObject widgetJson = new JSONObject(msg);
                                        String chatWindowJson = widgetJson.getString("attr_chat_window");
                                        JSONObject result = new JSONObject(chatWindowJson);
                                        WidgetAttributeMessage widgetAttributeMessage = MessageFormatter.INSTANCE.fromJson(result.toString(), WidgetAttributeMessage.class);
                                        WidgetInformationProcessor.INSTANCE.processResponse(widgetAttributeMessage);
                                        Log.d(TAG, "WidgetAttributeMessage: " + widgetAttributeMessage.toString());
                                    } catch (Exception e) {
                                        Log.d(TAG, "WIDGET: " + e);
                                    }
                                    break;
                                }
                            }
                            // Logged per element, so an array of n objects produces n state logs.
                            StateLogger.INSTANCE.logCurrentStates();
                        }
                    }
                } catch (Exception e) {
                    // Catching Exception keeps parse and processing failures from propagating out
                    // of doInBackground; they are only logged and never reported to the caller.
                    Log.d(TAG, "Error to process message socket connection: " + e.toString());
                }
                return null;
            }
        }).execute();
    }

    /**
     * Returns the body it is given unchanged; only type 18 chat messages pass through it.
     */
    public final String decodeChatMessage(String body) {
        return body;
    }

}
