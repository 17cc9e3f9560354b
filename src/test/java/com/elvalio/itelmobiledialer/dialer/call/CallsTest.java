package com.elvalio.itelmobiledialer.dialer.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.AppOnSwitch;
import com.elvalio.itelmobiledialer.calllog.CallHistoryDetailsActivity;
import com.elvalio.itelmobiledialer.calllog.model.CallLogType;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.CallForwardingActivity;
import com.elvalio.itelmobiledialer.dialer.DialPadActivity;
import com.elvalio.itelmobiledialer.dialer.ProfileActivity;
import com.elvalio.itelmobiledialer.dialogues.CallFinishedDialogLowBalance;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.media.VideoPipeline;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.session.CallSessionManager;
import com.elvalio.itelmobiledialer.util.CallState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.Accounts;

/**
 * Calls between the app, started from the launcher as user A, and B, a SIP endpoint at the switch
 * stand-in; rates come from the HTTP stand-in, the balance from the switch.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest extends AppOnSwitch {
    private SipPeer peer;
    /**
     * Messages already drained from the peer's queue but not yet returned by atPeer.
     */
    private final List<String> seen = new ArrayList<>();

    /** Starts the app as A with B registered, and opens the dial pad tab. */
    private DialPadActivity startOnDialPad() throws Exception {
        startOnChats(A);
        Accounts.put(B, "pb");
        peer = new SipPeer(B, "pb", host.switchServer.port());
        peer.register();
        host.tab(host.app.getString(R.string.tab_dialpad));
        return host.waitFor(DialPadActivity.class, 20000);
    }

    /** The calls and the mute switch live in statics, as in the app's one process. */
    @After
    public void stop() {
        // Reset so a later test does not start with muted left true.
        VideoPipeline.muted = false;
        // callForwardingIsSetAndShown never creates a peer, so peer can be null here.
        if (peer != null) peer.close();
    }

    /** The first message at the peer whose first line starts with start; the app runs meanwhile. */
    private String atPeer(String start) {
        String[] found = new String[1];
        // Each poll moves everything the peer has received into seen and scans the whole list;
        // found keeps its match across polls, so the wait ends as soon as one exists.
        host.waitUntil(start + " at the peer", () -> {
            peer.received.drainTo(seen);
            for (String message : seen) if (message.startsWith(start)) found[0] = message;
            return found[0] != null;
        }, 20000);
        // The returned message leaves seen, so a later atPeer with the same start cannot return it
        // again.
        seen.remove(found[0]);
        return found[0];
    }

    private void keys(String number) {
        // Each character taps the view named button_ plus that character, so number must hold only
        // keys the pad has.
        for (char digit : number.toCharArray()) host.tap("button_" + digit);
    }

    private CallFrameGUIActivity dial(String number) {
        keys(number);
        host.tap("call");
        return host.waitFor(CallFrameGUIActivity.class, 20000);
    }

    @Test
    public void dialPadCallIsAnsweredHeldMutedEndedAndWarnsOfLowBalance() throws Exception {
        host = new AppHost();
        host.switchServer.balances.put(A, "0.05");
        host.http.rates.put(B, "0.10");
        startOnDialPad();
        CallFrameGUIActivity screen = dial(B);
        String invite = atPeer("INVITE");
        // Record tapped while the call rings: the recording begins when it connects
        host.tap("tbRecord");
        peer.respond(invite, 200, "OK", true);
        // More than five voice packets at the peer show that media flows after the 200 OK.
        host.waitUntil("voice", () -> peer.voicePackets > 5, 20000);
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.callPanel).getVisibility());
        assertFalse("a paid call is no video call", SIPProvider.isVideoCall(screen.callId));
        TextView duration = screen.findViewById(R.id.tvCallDuration);
        host.waitUntil("its duration", () -> duration.getText().length() > 0, 20000);
        // the peer says nothing: the recording holds this side
        File recordings = new File(host.app.getFilesDir(), "recordings");
        // Exactly one non-empty file under recordings means the recording started on connect and
        // has written this side's voice.
        host.waitUntil("a recording", () -> recordings.listFiles() != null && recordings.listFiles().length == 1 && recordings.listFiles()[0].length() > 0, 20000);
        // The second tap stops the recording.
        host.tap("tbRecord");

        host.tap("tbMute");
        host.waitUntil("mute", () -> VideoPipeline.muted, 20000);
        // Both are cleared so atPeer finds only the re-INVITE the hold sends, not the first
        // INVITE.
        peer.received.clear();
        seen.clear();
        host.tap("tbHold");
        assertTrue(CallSessionManager.getExistingInstance().getSession(screen.callId).hold);
        assertTrue(atPeer("INVITE").contains("c=IN IP4 0.0.0.0"));
        // 200 ms lets packets sent before the hold arrive; the count must then stay the same over
        // the next 300 ms.
        host.run(200);
        int held = peer.voicePackets;
        host.run(300);
        assertEquals("no voice while held", held, peer.voicePackets);

        // B hangs up; with 0.05 left against a rate of 0.10, the app closes the call screen and
        // opens the low-balance notice, whose text must hold both amounts.
        peer.bye(invite, true);
        host.waitUntil("the call screen closed", screen::isFinishing, 20000);
        CallFinishedDialogLowBalance notice = host.waitFor(CallFinishedDialogLowBalance.class, 20000);
        String message = ((TextView) notice.findViewById(R.id.confirmation_message)).getText().toString();
        assertTrue(message, message.contains("0.05") && message.contains("0.1"));
    }

    /** A number of the tariff goes out to the phone network: after the call the app has the balance less its minute. */
    @Test
    public void paidCallIsChargedAndTheBalanceAskedForAfterIt() throws Exception {
        host = new AppHost();
        host.switchServer.balances.put(A, "1.00");
        startOnDialPad();
        CallFrameGUIActivity screen = dial("442079460000");
        host.waitUntil("the answer", () -> screen.voiceRunning, 20000);
        host.tap("btnEndCall");
        // 0.97 is 1.00 less 0.03 for the call, read from AppPrefs once the app has asked the
        // switch again.
        host.waitUntil("the balance after the call", () -> "0.97".equals(AppPrefs.getBalance()), 20000);
    }

    /** The switch refuses a number that nobody has before the call screen is up: the screen still ends. */
    @Test
    public void callToNoUserEndsItsScreen() throws Exception {
        startOnDialPad();
        // No peer is registered as this number, so the switch refuses the call.
        keys("79005550000");
        host.tap("call");
        // The call log still gets the number though the call never connected, and the app returns
        // to the dial pad.
        host.waitUntil("the ended call logged", () -> "79005550000".equals(DataHelper.getInstance(host.app).getLastLogNumber()), 20000);
        host.waitFor(DialPadActivity.class, 20000);
    }

    @Test
    public void incomingCallRejectedWithSticker() throws Exception {
        startOnDialPad();
        // The peer calls A, so the call screen opens for an incoming call.
        peer.call(A);
        host.waitFor(CallFrameGUIActivity.class, 20000);
        host.tap("btnRejectWithSticker");
        host.waitFor(CallRejectWithStickerActivity.class, 20000);
        RecyclerView grid = (RecyclerView) host.view("rvCalRejectStickerView");
        host.waitUntil("the stickers", () -> grid.getChildCount() > 0, 20000);
        grid.getChildAt(0).performClick();
        // The decline response comes first, then a MESSAGE carrying the sticker.
        atPeer("SIP/2.0 603");
        assertTrue(atPeer("MESSAGE").contains("call_reject_sticker:{{"));
    }

    @Test
    public void callIsTransferred() throws Exception {
        startOnDialPad();
        dial(B);
        // The INVITE returned by atPeer is answered; the call is up once voice reaches the peer.
        peer.respond(atPeer("INVITE"), 200, "OK", true);
        host.waitUntil("voice", () -> peer.voicePackets > 0, 20000);
        host.tap("btnTransfer");
        host.waitFor(CallProgressingContactPickerActivity.class, 20000);
        host.tap("dialpad_button");
        keys(C);
        host.tap("call");
        // The transfer is a REFER to B whose Refer-To header names C, the number dialled in the
        // picker.
        assertTrue(SipPeer.header(atPeer("REFER"), "Refer-To").contains(C));
    }

    /** A tap on Video, once the peer answers its re-INVITE with video, shows and sends this side's video and tells the peer so. */
    @Test
    public void videoSwitchIsSentToThePeer() throws Exception {
        startOnDialPad();
        CallFrameGUIActivity screen = dial(B);
        peer.respond(atPeer("INVITE"), 200, "OK", true);
        host.waitUntil("voice", () -> peer.voicePackets > 0, 20000);
        // Cleared so the INVITE found next is the video re-INVITE sent by the tap.
        peer.received.clear();
        seen.clear();
        host.tap("btnVideoSwitch");
        peer.respond(atPeer("INVITE"), 200, "OK", true);
        // The remote view shows and video packets reach the peer only after the peer has answered
        // that re-INVITE.
        host.waitUntil("the video shown and sent", () -> screen.remoteVideoView.getVisibility() == android.view.View.VISIBLE
                && peer.videoPackets > 0, 20000);
        // An INFO then tells the peer that video is on, with 1 in its X-iTelVideo header.
        assertEquals("1", SipPeer.header(atPeer("INFO"), "X-iTelVideo"));
    }

    /** An added call holds the first and takes the screen; when it ends, the held call comes back. */
    @Test
    public void addedCallHoldsTheFirstAndTakesTheScreen() throws Exception {
        startOnDialPad();
        CallFrameGUIActivity screen = dial(B);
        // Kept to check that the screen returns to the first call once the added one ends.
        String first = screen.callId;
        peer.respond(atPeer("INVITE"), 200, "OK", true);
        host.waitUntil("voice", () -> peer.voicePackets > 0, 20000);
        peer.received.clear();
        seen.clear();
        Accounts.put(C, "pc");
        // A second endpoint registered as C, closed by try-with-resources when the test ends.
        try (SipPeer carol = new SipPeer(C, "pc", host.switchServer.port())) {
            carol.register();
            host.tap("btnAddCall");
            host.waitFor(CallProgressingContactPickerActivity.class, 20000);
            host.tap("dialpad_button");
            keys(C);
            host.tap("call");
            // Adding a call first sends B a re-INVITE with a=sendonly, putting B on hold.
            assertTrue(atPeer("INVITE").contains("a=sendonly"));
            carol.respond(carol.await("INVITE"), 200, "OK", true);
            // The single call screen now shows C, and that call's session has reached 200 OK.
            host.waitUntil("the added call answered on the screen", () -> C.equals(screen.number)
                    && CallSessionManager.getExistingInstance().getSession(screen.callId).currentState == CallState._200_OK, 20000);
            // Ending the added call sends BYE to C only; the screen then takes back the first
            // call's id.
            host.tap("btnEndCall");
            carol.await("BYE");
            host.waitUntil("the held call back", () -> first.equals(screen.callId), 20000);
        }
    }

    @Test
    public void emptyNumberIsNotDialled() throws Exception {
        DialPadActivity pad = startOnDialPad();
        host.tap("call");
        host.run(300);
        // Nothing reached the peer, and the number field stays empty.
        assertNull(peer.received.poll());
        assertEquals("", pad.numberView.getText().toString());
    }

    /** The dial pad's call key on an empty number brings back the last call of the log. */
    @Test
    public void endedCallIsInTheCallLog() throws Exception {
        DialPadActivity pad = startOnDialPad();
        CallFrameGUIActivity screen = dial(B);
        peer.respond(atPeer("INVITE"), 200, "OK", true);
        host.waitUntil("voice", () -> peer.voicePackets > 0, 20000);
        host.tap("btnEndCall");
        atPeer("BYE");
        host.waitUntil("the call screen closed", screen::isFinishing, 20000);
        assertEquals(B, DataHelper.getInstance(host.app).getLastLogNumber());
        host.waitFor(DialPadActivity.class, 20000);
        // The call key on the now empty number fills in B; non-digits are stripped because the
        // field shows the number formatted.
        host.tap("call");
        assertEquals(B, pad.numberView.getText().toString().replaceAll("\\D", ""));
        // No screen of the app opens the log's details (their list is not part of it): the host does.
        host.app.startActivity(new Intent(host.app, CallHistoryDetailsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("number", B).putExtra("name", "Peer").putExtra("duration", "0:01").putExtra("file_path", "")
                .putExtra("callLogType", CallLogType.OUTGOING));
        CallHistoryDetailsActivity log = host.waitFor(CallHistoryDetailsActivity.class, 20000);
        assertEquals("Peer", ((TextView) log.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("0:01", ((TextView) log.findViewById(R.id.tv_duration)).getText().toString());
    }

    /** A call made with the phone's own dialer, on a phone of API 27 or older where the app can end it. */
    @Test
    public void nativeCallIsOfferedToTheApp() throws Exception {
        host = new AppHost();
        // Integration with the phone's dialer is switched on before the app starts.
        host.app.getSharedPreferences("DialerPref", 0).edit().putInt("integratewithdialer", 1).commit();
        startOnDialPad();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT reads 27 only while the broadcast is handled, and finally restores it even if
        // that fails, so nothing afterwards sees the changed value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK).putExtra("incoming_number", B));
            // 25 ms lets the receiver run while SDK_INT still reads 27.
            host.run(25);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        host.waitFor(OutgoingCallDialogue.class, 20000);
        host.waitUntil("the offer", () -> host.dialog() instanceof AlertDialog, 20000);
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the offer places the call through the app, so B receives an INVITE.
        atPeer("INVITE");
    }

    @Test
    public void callForwardingIsSetAndShown() throws Exception {
        startOnChats(A);
        host.tab(host.app.getString(R.string.tab_profile));
        host.waitFor(ProfileActivity.class, 20000);
        host.tap("rl_call_forwarding");
        CallForwardingActivity screen = host.waitFor(CallForwardingActivity.class, 20000);
        TextView status = screen.findViewById(R.id.tvForwardingStatus);
        // The status starts out as off before anything is set.
        host.waitUntil("forwarding off", () -> status.getText().toString().equals(host.app.getString(R.string.call_forwarding_off)), 20000);
        host.type("etForwardingNumber", C);
        host.tap("btnSetForwarding");
        // Forwarding is on once the status names C.
        host.waitUntil("forwarding on", () -> status.getText().toString().contains(C), 20000);
        // a switch that stops answering: the request is given up once its resends are spent
        host.switchServer.stop();
        host.tap("btnDisableForwarding");
        // The status reads asking straight after the tap, before any answer can come.
        assertEquals(host.app.getString(R.string.call_forwarding_asking), status.getText().toString());
        // With no answer, the status falls back to off rather than staying on.
        host.waitUntil("no more asking", () -> status.getText().toString().equals(host.app.getString(R.string.call_forwarding_off)), 30000);
    }
}
