/*
 * Runs the live-chat activity under Robolectric against a local live-chat server, with an agent
 * logged in over its own WebSocket. This lets each test see what the visitor's app sends and
 * answer it. Before each test, pointAtStandIn aims SdkConfig at that server and resets the
 * connection, chat and WebRTC singletons that the previous test left behind; closeSockets tears
 * the sockets down afterwards. Messages are JSON objects told apart by a numeric type. The tests
 * wait on the agent with Agent.await and on the screen with waitFor, and both call idle so that
 * main-looper work and AndroidAsync tasks move on. Most tests begin from chatWithAgent, which
 * brings a chat to the accepted state.
 */
package com.elvalio.revechatsdk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.SdkConfig;
import com.elvalio.revechatsdk.Utility.VisitorHolder;
import com.elvalio.revechatsdk.chat.ChatSession;
import com.elvalio.revechatsdk.client.ClientInfo;
import com.elvalio.revechatsdk.connection.ConnectionManager;
import com.elvalio.revechatsdk.connection.ConnectionState;
import com.elvalio.revechatsdk.state.ChatState;
import com.elvalio.revechatsdk.transfer.DownloadFileTask;
import com.elvalio.revechatsdk.visitor.VisitorInfo;
import com.elvalio.revechatsdk.webrtc.WebRTCHandler;
import com.google.gson.JsonObject;
import com.koushikdutta.async.AsyncServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.LiveChatServer;

/**
 * The live chat as the profile and FAQ screens open it, against the stand-in live-chat server,
 * with the agent driven from here over its own socket. Conscrypt is off: the stand-in's HTTPS
 * runs on the JDK's TLS, which Conscrypt as first provider breaks.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReveChatActivityTest {
    /**
     * One server is started for the class and shared by every test in it.
     */
    private static LiveChatServer server;
    /**
     * This is set by chatWithAgent and closed after each test. It stays null when a test opens the
     * chat with no agent.
     */
    private Agent agent;
    /**
     * This is the activity the current test built. Its current fragment tells which screen shows.
     */
    private ReveChatActivity activity;

    /** The agent's side, waiting here for what reaches it. */
    static final class Agent extends LiveChatAgent {
        /**
         * Passing a null listener means messages are only queued in received, to be taken by
         * await.
         */
        Agent() throws Exception {
            super(server.socketUrl(), null);
        }

        /**
         * Messages of any other type are taken off the queue and dropped, so a message skipped
         * here cannot be awaited later. The method polls for 20 s, idling between tries, and then
         * fails.
         */
        JsonObject await(int type) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                JsonObject m = received.poll();
                if (m != null && m.get("type").getAsInt() == type)
                    return m;
                idle();
            }
            throw new AssertionError("the agent got no message of type " + type);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LiveChatServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Before
    public void pointAtStandIn() {
        // SdkConfig fields and the INSTANCE singletons outlive a test. They are reset before
        // anything connects, so a test never starts in the state a previous one left.
        SdkConfig.socketUrl = server.socketUrl();
        SdkConfig.uploadUrl = server.uploadUrl();
        SdkConfig.thumbsUrl = server.filesUrl();
        SdkConfig.downloadUrl = server.filesUrl();
        SdkConfig.stunServer = "stun:127.0.0.1:3478";
        SdkConfig.turnServer = "turn:127.0.0.1:3478";
        ConnectionManager.INSTANCE.setCurrentConnectionState(ConnectionState.DISCONNECTED);
        ChatSession.INSTANCE.setChatState(ChatState.IDLE);
        // Clearing the factory and stream means the video test's wait on peerConnectionFactory can
        // only succeed once this test has created one.
        WebRTCHandler.INSTANCE.peerConnectionFactory = null;
        WebRTCHandler.INSTANCE.localMediaStream = null;
    }

    @After
    public void closeSockets() throws Exception {
        // The ping timer is stopped as well as the socket, so it does not keep running into the
        // next test. The agent closes blocking, so its socket is gone before the next test logs in
        // a new one.
        ConnectionManager.INSTANCE.closeWebSocketConnection();
        ConnectionManager.INSTANCE.shutDownPingTimer();
        if (agent != null)
            agent.closeBlocking();
    }

    /**
     * Runs the main looper 20 ms. It also nudges AndroidAsync's server thread, whose selectNow can
     * swallow the wakeup of a task posted just before (a socket's connect), which then waits for
     * the thread's next timed select, up to its 30 s request timeout.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (AsyncServer.getDefault().isRunning())
            AsyncServer.getDefault().post(() -> { });
        // The real sleep lets other threads, such as the agent's socket and the async server, act
        // between polls.
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each idle, so a condition that is already true returns
        // at once. A false one fails with the description once 20 s have passed.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Opens the chat as FaqActivity does, with an e-mail as ProfileActivity gives. */
    private void openChat() {
        // The visitor is stored in VisitorHolder before buildActivity, so it is in place when
        // setup() runs the activity's lifecycle.
        ClientInfo.INSTANCE.setAccountId("YOUR_REVECHAT_ACCOUNT_ID");
        VisitorInfo.Builder visitorBuilder = new VisitorInfo.Builder();
        visitorBuilder.visitorId = "Test Visitor";
        visitorBuilder.name = "Test Visitor";
        visitorBuilder.email = "visitor@example.com";
        visitorBuilder.groupId = "";
        visitorBuilder.token = "8801711000001";
        VisitorHolder.visitor = visitorBuilder.build();
        activity = Robolectric.buildActivity(ReveChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReveChatActivity.class)).setup().get();
    }

    /** Opens the chat with an agent online; the agent accepts, and the chat screen shows. */
    private ChatFragment chatWithAgent() throws Exception {
        // The agent logs in first, and its type 16 answer is awaited so the agent is online before
        // the visitor connects. The test with no agent shows that the visitor then gets the
        // offline form instead.
        agent = new Agent();
        agent.await(16);
        openChat();
        // The visitor's request arrives as type 21 with chatSession initiate. The agent accepts by
        // sending type 21 back to the request's from id.
        JsonObject request = agent.await(21);
        assertEquals("initiate", request.get("chatSession").getAsString());
        agent.send("{\"type\":21,\"chatSession\":\"accepted\",\"to\":\"" + request.get("from").getAsString() + "\"}");
        // The chat screen appears only once the acceptance reaches the activity, so the test polls
        // for it instead of checking at once.
        waitFor("the chat screen", () -> activity.getCurrentFragment() instanceof ChatFragment);
        return (ChatFragment) activity.getCurrentFragment();
    }

    /**
     * Walks the view tree depth first, looking for a shown TextView whose whole text equals text.
     * Hidden views and partial matches do not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void visitorMessageReachesTheAgentAndTheReplyShows() throws Exception {
        ChatFragment chat = chatWithAgent();
        // The text is set on the input directly and the send button is clicked. The agent must
        // then get a type 18 message with the same body.
        chat.messageInput.setText("Hello, I need help");
        activity.findViewById(AppResources.Ids.sendMessage).performClick();
        JsonObject message = agent.await(18);
        assertEquals("Hello, I need help", message.get("body").getAsString());

        // The reply is addressed to the from id of the visitor's message. Afterwards both the
        // reply and the visitor's own text must show in the message list.
        agent.send("{\"type\":18,\"to\":\"" + message.get("from").getAsString() + "\",\"body\":\"How can I help?\"}");
        waitFor("the agent's reply", () -> shows(activity.findViewById(AppResources.Ids.recyclerView), "How can I help?"));
        assertTrue(shows(activity.findViewById(AppResources.Ids.recyclerView), "Hello, I need help"));

        // a location from the agent shows even where the app may not write to shared storage
        agent.send("{\"type\":1919,\"to\":\"" + message.get("from").getAsString() + "\",\"body\":\"{\\\"lat\\\":\\\"23.5\\\",\\\"lon\\\":\\\"90.25\\\"}\"}");
        // The location body is itself a JSON string holding lat and lon, hence the escaped quotes.
        // The test checks only that a map view appears.
        waitFor("the agent's location", () -> activity.findViewById(AppResources.Ids.mapView) != null);
    }

    @Test
    public void blankMessageCannotBeSent() throws Exception {
        ChatFragment chat = chatWithAgent();
        View send = activity.findViewById(AppResources.Ids.sendMessage);
        // A text of only spaces leaves send disabled, while the same spaces around a word enable
        // it, so the check judges blankness after trimming.
        chat.messageInput.setText("   ");
        assertFalse(send.isEnabled());
        chat.messageInput.setText(" ok ");
        assertTrue(send.isEnabled());
    }

    @Test
    public void pickedDocumentIsUploadedAndSentToTheAgent() throws Exception {
        chatWithAgent();
        // The storage permission is granted before the pick, and the document is written into the
        // activity's cache directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File document = new File(activity.getCacheDir(), "terms.pdf");
        Files.write(document.toPath(), "%PDF-1.4 terms of service".getBytes());

        activity.findViewById(AppResources.Ids.attachDocument).performClick();
        // Clicking attach must start an activity for a result. Its answer is then faked as
        // RESULT_OK carrying the document's file Uri.
        ShadowActivity.IntentForResult picker = shadowOf(activity).peekNextStartedActivityForResult();
        assertNotNull("no document picker started", picker);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));

        // The upload ends in a type 117 message whose body.image names the stored file.
        // Downloading that name from SdkConfig.downloadUrl and comparing the bytes shows the
        // upload kept the content.
        JsonObject message = agent.await(117);
        String stored = message.getAsJsonObject("body").get("image").getAsString();
        File copy = new File(activity.getCacheDir(), "copy.pdf");
        // The download callback fills failed, which stays null until the callback runs. waitFor
        // waits for that call, and assertFalse then checks that it reported no failure.
        AtomicReference<Boolean> failed = new AtomicReference<>();
        DownloadFileTask.execute(activity, SdkConfig.downloadUrl + stored, copy.getPath(), failed::set);
        waitFor("the download", () -> failed.get() != null);
        assertFalse(failed.get());
        assertArrayEquals(Files.readAllBytes(document.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void ratingAfterTheAgentEndsTheChatReachesTheAgent() throws Exception {
        chatWithAgent();
        // The agent ends the chat with type 21 and chatSession end, addressed to the visitor's
        // from id. This moves the activity to the feedback form.
        agent.send("{\"type\":21,\"chatSession\":\"end\",\"to\":\"" + VisitorHolder.visitor.from + "\"}");
        waitFor("the rating screen", () -> activity.getCurrentFragment() instanceof FeedbackFormFragment);

        ((RatingBar) activity.findViewById(AppResources.Ids.ratingBar)).setRating(4);
        // Setting the rating alone is enough: it sends a type 102 feedback whose value is the
        // rating as text, 4.0 here, and finishes the activity.
        JsonObject feedback = agent.await(102);
        assertEquals("4.0", feedback.get("value").getAsString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void voiceCallIsSignalledThroughTheAgent() throws Exception {
        chatWithAgent();
        shadowOf(activity).clickMenuItem(AppResources.Ids.action_voice_call);
        // The voice call sends the agent two type 256 messages that share one conversation_id. The
        // first carries an invite whose SDP offers audio.
        JsonObject invite = agent.await(256);
        JsonObject offer = invite.getAsJsonObject("stanza");
        assertEquals("invite", offer.get("header").getAsString());
        assertTrue(offer.getAsJsonObject("content").get("sdp").getAsString().contains("m=audio"));
        String conversation = offer.get("conversation_id").getAsString();
        assertEquals(conversation, agent.await(256).getAsJsonObject("stanza").get("conversation_id").getAsString());

        // The agent answers with a 200 ok holding a minimal SDP with one audio line. The call
        // counts as connected once getCallStatus returns an empty string.
        agent.send("{\"type\":256,\"to\":\"" + invite.get("from").getAsString() + "\",\"stanza\":{\"header\":\"200 ok\","
                + "\"type\":\"sdp\",\"conversation_id\":\"" + conversation + "\",\"content\":{\"type\":\"answer\","
                + "\"sdp\":\"v=0\\r\\nm=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\n\"}}}");
        waitFor("the call to connect", () -> "".equals(WebRTCHandler.INSTANCE.getCallStatus()));
        // Ending the call must send a bye that carries the same conversation_id as the invite.
        activity.findViewById(AppResources.Ids.img_end_call).performClick();
        JsonObject bye = agent.await(256).getAsJsonObject("stanza");
        assertEquals("bye", bye.get("header").getAsString());
        assertEquals(conversation, bye.get("conversation_id").getAsString());
    }

    @Test
    public void videoCallWithoutACameraIsCancelledToTheAgent() throws Exception {
        chatWithAgent();
        shadowOf(activity).clickMenuItem(AppResources.Ids.action_video_call);
        waitFor("the video call screen", () -> activity.getCurrentFragment() instanceof VideoCallFragment);
        // Waiting for the factory ensures media setup has started before the call is ended. Ending
        // before any answer sends cancel instead of bye and returns the activity to the chat
        // screen.
        waitFor("the media setup", () -> WebRTCHandler.INSTANCE.peerConnectionFactory != null);
        activity.findViewById(AppResources.Ids.img_end_call).performClick();
        JsonObject cancel = agent.await(256).getAsJsonObject("stanza");
        assertEquals("cancel", cancel.get("header").getAsString());
        waitFor("the chat screen", () -> activity.getCurrentFragment() instanceof ChatFragment);
    }

    @Test
    public void withNoAgentOnlineTheVisitorLeavesAnOfflineMessage() throws Exception {
        // No agent is logged in for this test, so the chat opens on the offline form.
        openChat();
        waitFor("the offline form", () -> activity.getCurrentFragment() instanceof OfflineMessageFragment);
        ((EditText) activity.findViewById(AppResources.Ids.editTextSubject)).setText("Billing");
        ((EditText) activity.findViewById(AppResources.Ids.editTextMessage)).setText("Please call me back");
        activity.findViewById(AppResources.Ids.buttonSend).performClick();

        // The server records each offline message it receives. The first one must carry the typed
        // subject and message together with the name and e-mail that openChat gave the visitor.
        waitFor("the offline message", () -> !server.offlineMessages.isEmpty());
        JsonObject message = server.offlineMessages.get(0);
        assertEquals("Billing", message.get("sub").getAsString());
        assertEquals("Please call me back", message.get("body").getAsString());
        assertEquals("visitor@example.com", message.get("email").getAsString());
        assertEquals("Test Visitor", message.get("name").getAsString());
    }
}
