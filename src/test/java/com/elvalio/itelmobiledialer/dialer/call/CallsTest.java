package com.elvalio.itelmobiledialer.dialer.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.calllog.CallHistoryDetailsActivity;
import com.elvalio.itelmobiledialer.calllog.model.CallLogType;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.CallForwardingActivity;
import com.elvalio.itelmobiledialer.dialer.DialPadActivity;
import com.elvalio.itelmobiledialer.dialogues.CallFinishedDialogLowBalance;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.media.VideoPipeline;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.Accounts;
import standin.HttpApiServer;
import standin.SwitchServer;

/**
 * Calls between the app (user 1001, registered by its DialerService) and a second user (1002, a
 * SIP peer) through the switch stand-in; rates come from the HTTP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private SwitchServer switchServer;
    private HttpApiServer httpServer;
    private SipPeer peer;
    private Application app;
    private final java.util.List<String> seen = new java.util.ArrayList<>();

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();

        switchServer = new SwitchServer(0);
        httpServer = new HttpApiServer(0);
        Accounts.put("1001", "secret1");
        Accounts.put("1002", "secret2");
        switchServer.balances.put("1001", "0.05");
        httpServer.rates.put("1002", "0.10");
        app.getSharedPreferences("DialerPref", 0).edit().putString("username", "1001").putString("password", "secret1")
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(switchServer.port())).commit();
        DialerService.setBillingUrl(httpServer.baseUrl());
        Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        waitFor(() -> SIPProvider.isRegistered);
        peer = new SipPeer("1002", "secret2", switchServer.port());
        peer.register();
    }

    /** The signalling client and its calls live in statics, as in the app's one process. */
    @After
    public void stop() {
        SIPProvider.getInstance().shutdown(false);
        VideoPipeline.muted = false;
        peer.close();
        switchServer.stop();
        httpServer.stop();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The first message at the peer whose first line starts with start; the app runs meanwhile. */
    private String atPeer(String start) throws InterruptedException {
        String[] found = new String[1];
        waitFor(() -> {
            peer.received.drainTo(seen);
            for (String message : seen) if (message.startsWith(start)) found[0] = message;
            return found[0] != null;
        });
        seen.remove(found[0]);
        return found[0];
    }

    /** The host's part: the activity the app started, built. */
    private <T extends Activity> T started(Class<T> type) throws InterruptedException {
        Intent[] intent = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null && !next.getComponent().getClassName().equals(type.getName())) next = shadowOf(app).getNextStartedActivity();
            intent[0] = next;
            return next != null;
        });
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    private CallFrameGUIActivity dial(String number) throws Exception {
        DialPadActivity pad = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        int[] keys = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5,
                R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};
        for (char digit : number.toCharArray()) pad.findViewById(keys[digit - '0']).performClick();
        pad.findViewById(R.id.call).performClick();
        return started(CallFrameGUIActivity.class);
    }

    @Test
    public void dialPadCallIsAnsweredHeldMutedEndedAndWarnsOfLowBalance() throws Exception {
        CallFrameGUIActivity screen = dial("1002");
        String invite = atPeer("INVITE");
        peer.respond(invite, 200, "OK", true);
        waitFor(() -> peer.voicePackets > 5);
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.callPanel).getVisibility());

        screen.findViewById(R.id.tbMute).performClick();
        waitFor(() -> VideoPipeline.muted);
        peer.received.clear();
        seen.clear();
        screen.findViewById(R.id.tbHold).performClick();
        assertTrue(CallSessionManager.getExistingInstance().getSession(screen.callId).hold);
        assertTrue(atPeer("INVITE").contains("c=IN IP4 0.0.0.0"));
        Thread.sleep(200);
        int held = peer.voicePackets;
        Thread.sleep(300);
        assertEquals("no voice while held", held, peer.voicePackets);

        peer.bye(invite, true);
        waitFor(screen::isFinishing);
        CallFinishedDialogLowBalance notice = started(CallFinishedDialogLowBalance.class);
        String message = ((TextView) notice.findViewById(R.id.confirmation_message)).getText().toString();
        assertTrue(message, message.contains("0.05") && message.contains("0.1"));
    }

    @Test
    public void incomingCallRejectedWithSticker() throws Exception {
        peer.call("1001");
        CallFrameGUIActivity screen = started(CallFrameGUIActivity.class);
        screen.findViewById(R.id.btnRejectWithSticker).performClick();
        CallRejectWithStickerActivity stickers = started(CallRejectWithStickerActivity.class);
        RecyclerView grid = stickers.findViewById(R.id.rvCalRejectStickerView);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        grid.getChildAt(0).performClick();
        shadowOf(screen).receiveResult(new Intent(screen, CallRejectWithStickerActivity.class),
                shadowOf(stickers).getResultCode(), shadowOf(stickers).getResultIntent());
        atPeer("SIP/2.0 603");
        assertTrue(atPeer("MESSAGE").contains("call_reject_sticker:{{"));
    }

    @Test
    public void callIsTransferred() throws Exception {
        CallFrameGUIActivity screen = dial("1002");
        String invite = atPeer("INVITE");
        peer.respond(invite, 200, "OK", true);
        waitFor(() -> peer.voicePackets > 0);
        screen.findViewById(R.id.btnTransfer).performClick();
        CallProgressingContactPickerActivity picker = started(CallProgressingContactPickerActivity.class);
        picker.findViewById(R.id.dialpad_button).performClick();
        for (int key : new int[]{R.id.button_1, R.id.button_0, R.id.button_0, R.id.button_3}) picker.findViewById(key).performClick();
        picker.findViewById(R.id.call).performClick();
        String refer = atPeer("REFER");
        assertTrue(SipPeer.header(refer, "Refer-To").contains("1003"));
    }

    @Test
    public void emptyNumberIsNotDialled() throws Exception {
        DialPadActivity pad = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        pad.findViewById(R.id.call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertNull(peer.received.poll());
        assertEquals("", pad.numberView.getText().toString());
    }

    @Test
    public void endedCallIsInTheCallLog() throws Exception {
        CallFrameGUIActivity screen = dial("1002");
        peer.respond(atPeer("INVITE"), 200, "OK", true);
        waitFor(() -> peer.voicePackets > 0);
        screen.findViewById(R.id.btnEndCall).performClick();
        atPeer("BYE");
        waitFor(screen::isFinishing);
        assertEquals("1002", DataHelper.getInstance(app).getLastLogNumber());
        Intent details = new Intent(app, CallHistoryDetailsActivity.class).putExtra("number", "1002").putExtra("name", "Peer")
                .putExtra("duration", "0:01").putExtra("file_path", "").putExtra("callLogType", CallLogType.OUTGOING);
        CallHistoryDetailsActivity log = Robolectric.buildActivity(CallHistoryDetailsActivity.class, details).setup().get();
        assertEquals("Peer", ((TextView) log.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("0:01", ((TextView) log.findViewById(R.id.tv_duration)).getText().toString());
    }

    @Test
    public void nativeCallIsOfferedToTheApp() throws Exception {
        Robolectric.buildActivity(OutgoingCallDialogue.class, new Intent().putExtra("phonenumber", "1002")).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> peer.received.stream().anyMatch(m -> m.startsWith("INVITE")));
    }

    @Test
    public void callForwardingIsSetAndShown() throws Exception {
        ActivityController<CallForwardingActivity> controller = Robolectric.buildActivity(CallForwardingActivity.class).setup();
        CallForwardingActivity screen = controller.get();
        TextView status = screen.findViewById(R.id.tvForwardingStatus);
        waitFor(() -> status.getText().toString().equals(app.getString(R.string.call_forwarding_off)));
        ((TextView) screen.findViewById(R.id.etForwardingNumber)).setText("1003");
        screen.findViewById(R.id.btnSetForwarding).performClick();
        waitFor(() -> status.getText().toString().contains("1003"));
    }
}
