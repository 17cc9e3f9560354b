/*
 * Drives the dialer end to end under Robolectric through an AppHost that is created fresh for each
 * test and stopped after it. The host launches the app, taps views by id or text, and waits for
 * screens or conditions with timeouts. Tests that start signed in write the account into Accounts
 * and into the "DialerPref" preferences before launch, so the switch and the app agree on it; the
 * others go through sign-up or log-in. The register helper acts as a second SIP device at the same
 * switch: it gives the directory a user to find, sends a chat message, or holds the account so the
 * app's own registration is refused. Results are read back from the top activity, the open dialog,
 * toasts, the preferences and the servers the host runs.
 */
package com.elvalio.itelmobiledialer.dialer.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.backup.BackupInFirstRunActivity;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.dialer.ProfileActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialogues.AlertDialogActivity;
import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.phonebook.DirectorySearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import standin.Accounts;
import standin.Nonces;

/** The start and the account, each from the launcher against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {
    /**
     * Replaced in setUp, so no launched screen or server state carries from one test into the
     * next.
     */
    private AppHost host;
    /**
     * The preference file the tests seed before launch and read afterwards for values the app
     * stores, such as DID_NUMBER and user_country_code.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        prefs = host.app.getSharedPreferences("DialerPref", 0);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Resolves a string resource through the running app, so assertions compare with the exact
     * text the screens show.
     */
    private String text(int string) {
        return host.app.getString(string);
    }

    /**
     * Returns "" rather than null when no dialog is open or it has no message view, so the
     * waitUntil predicates can call equals on it while the dialog is still on its way.
     */
    private String dialogText() {
        Dialog dialog = host.dialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** The user was signed up before: the device keeps the account. */
    private void loggedIn(String user, String password) {
        // Both sides must hold the same credentials: Accounts for the switch's authentication, the
        // preferences for the app to read at launch.
        Accounts.put(user, password);
        // commit writes synchronously, so the values are stored before launch reads them, where
        // apply could still be pending.
        prefs.edit().putString("username", user).putString("password", password).commit();
    }

    /** On a new phone the contacts permission comes after sign-up; the directory then finds a user. */
    @Test
    public void aNewUserSignsUpWithThePinTheSwitchSentAndReachesTheMainScreen() throws Exception {
        host.launch();
        host.waitFor(SignupActivity.class, 10000);
        // Typed without the country code; the confirmation shows it with +7 added, as asserted two
        // lines down.
        host.type("signUpId", "9123456789");
        host.tap("signup");
        assertEquals("+79123456789", ((TextView) host.view("signup_number")).getText().toString());
        host.tap("dialog_yes_btn");
        host.waitUntil("the PIN page", () -> host.top().findViewById(R.id.password_page).isShown(), 20000);

        // The switch keys the PIN by the number without the plus sign.
        String pin = host.switchServer.pin("79123456789");
        host.type("password", pin);
        host.tap("activate");
        host.waitFor(BackupInFirstRunActivity.class, 20000);
        host.tap("backup_next");
        // The host was launched without grantAll, so the permission screen follows the backup
        // screen here.
        host.waitFor(StartupPermissionsActivity.class, 30000);
        host.tap("grant_button");
        host.waitUntil("the main screen", () -> host.top().getParent() instanceof RootActivity, 30000);
        assertTrue(AppPrefs.isLoggedIn());
        // The PIN entered becomes the account's password at the switch.
        assertEquals(pin, Accounts.password(AppPrefs.getUsername()));
        assertFalse(ShadowToast.showedToast("Invalid PIN"));
        host.waitUntil("registration", () -> host.switchServer.isRegistered("79123456789"), 20000);

        // A second user only has to exist at the switch for the directory to find it, so its
        // socket is closed at once.
        register("79001112299", "1212").close();
        host.tab(text(R.string.tab_contacts));
        host.type("searchText", "79001112299");
        host.waitUntil("the directory search", () -> host.screen().contains(text(R.string.directory_search)), 20000);
        host.tap(text(R.string.directory_search));
        ListView found = host.waitFor(DirectorySearchActivity.class, 20000).findViewById(R.id.list);
        // Exactly one entry must come back for the number searched.
        host.waitUntil("the user found", () -> found.getAdapter().getCount() == 1, 20000);
        // The PIN check went out twice, and its success opened one backup screen: none is left under the main screen.
        host.back();
        host.back();
        assertFalse(host.top() instanceof BackupInFirstRunActivity);
    }

    @Test
    public void anEmptyNumberAndAWrongPinAreRefused() throws Exception {
        // grantAll skips the permission screen, so the sign-up screen comes first.
        host.grantAll().launch();
        host.waitFor(SignupActivity.class, 10000);
        // Sign-up is tapped with the number field still empty.
        host.tap("signup");
        assertEquals(text(R.string.empty_number_alert), dialogText());
        // Dismisses the alert so the same sign-up screen takes the next number.
        host.back();

        host.type("signUpId", "9123450000");
        host.tap("signup");
        host.tap("dialog_yes_btn");
        host.waitUntil("the PIN page", () -> host.top().findViewById(R.id.password_page).isShown(), 20000);
        String pin = host.switchServer.pin("79123450000");
        // Picks a PIN certain to differ from the real one: if the switch issued 0000 the entry is
        // 1111, otherwise it is 0000.
        host.type("password", pin.equals("0000") ? "1111" : "0000");
        host.tap("activate");
        host.waitUntil("the refusal", () -> text(R.string.invalid_password).equals(dialogText()), 20000);
        // The refusal leaves the user on the sign-up screen.
        assertTrue(host.top() instanceof SignupActivity);
        // No account was created for the refused number.
        assertEquals(null, Accounts.password("79123450000"));
    }

    /** From the sign-up screen: "I have an account", then the log-in page. */
    private void logIn(String user, String password) {
        // Three taps on views that share the id "login": the sign-up screen's link, the
        // StartUpActivity choice, then the LoginActivity submit button once the fields are typed.
        host.tap("login");
        host.waitFor(StartUpActivity.class, 20000);
        host.tap("login");
        host.waitFor(LoginActivity.class, 20000);
        host.type("username", user);
        host.type("password", password);
        host.tap("login");
    }

    @Test
    public void aKnownUserLogsInFromTheSignUpScreen() throws Exception {
        Accounts.put("79001112233", "4321");
        host.grantAll().launch();
        host.waitFor(SignupActivity.class, 10000);
        // The switch holds 4321, so 1234 must be refused first.
        logIn("79001112233", "1234");
        host.waitUntil("the refusal", () -> text(R.string.login_falied).equals(dialogText()), 20000);
        // Dismissing the refusal keeps LoginActivity with the user name still typed, so only the
        // password is entered again.
        host.back();

        host.type("password", "4321");
        host.tap("login");
        host.waitFor(BackupInFirstRunActivity.class, 20000);
        assertEquals("4321", AppPrefs.getPassword());
        host.tap("backup_next");
        host.waitUntil("the main screen", () -> host.top().getParent() instanceof RootActivity, 30000);
    }

    @Test
    public void theChatsTabCountsAMessageThatArrives() throws Exception {
        loggedIn("79001112288", "9999");
        host.grantAll().launch();
        // The message can only be routed to the app once its registration is known at the switch.
        host.waitUntil("registration", () -> host.switchServer.isRegistered("79001112288"), 20000);
        // The try block keeps the friend's socket open while the message goes out and closes it
        // after the count is seen.
        try (DatagramSocket friend = register("79001112299", "1212")) {
            // Content-Length 5 matches the five bytes of "hello"; the Via port tells the switch
            // where the friend listens.
            byte[] message = ("MESSAGE sip:79001112288@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + friend.getLocalPort()
                    + "\r\nFrom: <sip:79001112299@127.0.0.1>;tag=2\r\nTo: <sip:79001112288@127.0.0.1>\r\nCall-ID: hello-1\r\nCSeq: 1 MESSAGE"
                    + "\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello").getBytes(StandardCharsets.UTF_8);
            friend.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), host.switchServer.port()));
            // The chats tab label, formatted with a count of 1, must appear on screen.
            host.waitUntil("the count", () -> host.screen().contains(host.app.getString(R.string.tab_chats_unread, 1)), 20000);
        }
    }

    /** A logged-in user denies the start-up permissions: the screen asks whether to exit. */
    private void startUpPermissionsDenied(String user, String password) throws Exception {
        loggedIn(user, password);
        // Set before launch, so the permission request the screen makes is denied.
        host.allowPermissions = false;
        host.launch();
        host.waitFor(StartupPermissionsActivity.class, 10000);
        host.tap("grant_button");
        // A dialog appearing is taken as the exit question.
        host.waitUntil("the exit question", () -> host.dialog() != null, 20000);
    }

    @Test
    public void theMainScreenWaitsForTheStartUpPermissions() throws Exception {
        startUpPermissionsDenied("79001112244", "5555");
        // Flipped before the retry, so the next request is granted.
        host.allowPermissions = true;
        // The dialog button asks for the permissions again.
        host.tap("Request AppPermission");
        host.waitUntil("the main screen", () -> host.top().getParent() instanceof RootActivity, 10000);
    }

    @Test
    public void exitOnTheStartUpPermissionsQuestionEndsTheApp() throws Exception {
        startUpPermissionsDenied("79001112245", "5556");
        host.tap("Exit");
        // No activity remains on top once the app has ended.
        host.waitUntil("no screen", () -> host.top() == null, 10000);
    }

    @Test
    public void aLoggedInUserGetsHisNumberAndTheOperatorMenuAtStart() throws Exception {
        loggedIn("79001112255", "6666");
        // The number service answers 0079005550000; the app is expected to store it as 9005550000,
        // without the leading 007.
        host.http.dids.put("79001112255", "0079005550000");
        // Turns on the operator's all-calls-in-app option for this user, which the app is expected
        // to copy into its preferences.
        host.operator.allCallsInApp.put("79001112255", true);
        host.grantAll().launch();
        host.waitUntil("the DID", () -> "9005550000".equals(prefs.getString("DID_NUMBER", "")), 20000);
        host.waitUntil("the operator's menu", () -> prefs.getBoolean("IS_ALL_CALLS_IN_BUBBLETONE_ENABLED", false), 20000);
        // Both values arrive while the main screen stays up.
        assertTrue(host.top().getParent() instanceof RootActivity);
    }

    /** The app writes an e-mail user as "ann%40example.org" and sends it so unencoded to the number registration. */
    @Test
    public void anEmailUserGetsHisNumberAndSeesHisAddressOnTheProfile() throws Exception {
        loggedIn("ann%40example.org", "6767");
        // The number service is keyed by the encoded form, as the app sends it.
        host.http.dids.put("ann%40example.org", "0079005550001");
        host.grantAll().launch();
        host.waitUntil("the DID", () -> "9005550001".equals(prefs.getString("DID_NUMBER", "")), 20000);
        host.waitUntil("the main screen", () -> host.top().getParent() instanceof RootActivity, 30000);
        host.tab(text(R.string.tab_profile));
        TextView user = host.waitFor(ProfileActivity.class, 10000).findViewById(R.id.tvAuthPin);
        // The profile shows the address decoded, with @ in place of %40.
        assertEquals("ann@example.org", user.getText().toString());
    }

    @Test
    public void theCountryComesFromTheSimElseFromTheGeoIpService() throws Exception {
        // The geo-IP service maps the loopback address to BD, whose calling code is 880.
        host.http.countries.put("127.0.0.1", "BD");
        host.grantAll().launch();
        host.waitFor(SignupActivity.class, 10000);
        // The first change of sign-up method makes the app work out the country; the SIM's country
        // gives code 7.
        host.tap("tvSignUpMethodChanger");
        host.waitUntil("the SIM's country", () -> prefs.getInt("user_country_code", -1) == 7, 10000);
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty SIM and network country codes leave the app only the geo-IP lookup.
        shadowOf(telephony).setSimCountryIso("");
        shadowOf(telephony).setNetworkCountryIso("");
        // Two more taps run the lookup again, now with the SIM values empty.
        host.tap("tvSignUpMethodChanger");
        host.tap("tvSignUpMethodChanger");
        host.waitUntil("the country of the address", () -> prefs.getInt("user_country_code", -1) == 880, 10000);
    }

    @Test
    public void theSwitchRefusingThisDeviceForcesALogOut() throws Exception {
        loggedIn("79001112266", "7777");
        // Another device registers as the same user first, so the switch refuses the app's
        // registration.
        register("79001112266", "7777").close();
        host.grantAll().launch();
        host.waitFor(AlertDialogActivity.class, 20000);
        // The refusal is shown as an alert on its own activity.
        assertEquals(text(R.string.already_logged_in_another_device), dialogText());
        host.tap(text(R.string.ok_button));
        // host.exited turns true once the app has ended after the OK.
        host.waitUntil("the exit", () -> host.exited, 20000);
        // The forced log-out cleared the stored account.
        assertFalse(AppPrefs.isLoggedIn());
        // opened again, the app still finds its servers: the user logs in once more
        host.launch();
        // Accounts still holds 7777 from the earlier registration, so this log-in succeeds.
        logIn("79001112266", "7777");
        host.waitFor(BackupInFirstRunActivity.class, 20000);
    }

    @Test
    public void aMandatoryUpdateFromTheSwitchIsPromptedOnTheNextScreen() throws Exception {
        loggedIn("79001112277", "8888");
        // Settings the switch hands the app; autoupdate 1 marks the update as mandatory.
        host.switchServer.settings.put("autoupdate", "1");
        host.switchServer.settings.put("updateurl", "http://127.0.0.1/dialer.apk");
        host.switchServer.settings.put("updatereason", "Calls need version 2");
        host.grantAll().launch();
        host.waitUntil("registration", () -> host.switchServer.isRegistered("79001112277"), 20000);
        // The prompt appears on the next screen opened, here the chats tab.
        host.tab(text(R.string.tab_chats));
        host.waitUntil("the update prompt", () -> host.dialog() != null, 10000);
        assertEquals(text(R.string.mandatory_update_available), ((TextView) host.view("title")).getText().toString());
        assertEquals("Calls need version 2", ((TextView) host.view("message")).getText().toString());
        // A mandatory update hides the button that would skip it.
        assertEquals(View.GONE, host.dialog().findViewById(R.id.dont_update_button).getVisibility());
        // A mandatory update leaves the prompt up after the update link opened.
        host.tap("update_button");
        assertTrue(host.dialog() != null);
    }

    /** A plain SIP client registered at the switch as user (another device, another user). */
    private DatagramSocket register(String user, String password) throws Exception {
        // The switch checks this password when the digest arrives.
        Accounts.put(user, password);
        DatagramSocket socket = new DatagramSocket();
        // A receive that gets no answer within five seconds throws instead of blocking the test.
        socket.setSoTimeout(5000);
        // Empty on the first request; filled once the switch answers with a nonce.
        String authorization = "";
        // REGISTER, then again with the digest of the nonce the switch answers with.
        for (int cseq = 1; cseq <= 2; cseq++) {
            // Both requests carry the fixed Call-ID and X-iTelIMEI value other-device, so the
            // switch sees a device other than the app.
            byte[] request = ("REGISTER sip:127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort()
                    + "\r\nFrom: <sip:" + user + "@127.0.0.1>;tag=1\r\nTo: <sip:" + user + "@127.0.0.1>\r\nCall-ID: other-device\r\nCSeq: "
                    + cseq + " REGISTER\r\nExpires: 3600\r\nX-iTelIMEI: other-device\r\n" + authorization + "Content-Length: 0\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), host.switchServer.port()));
            DatagramPacket answer = new DatagramPacket(new byte[2000], 2000);
            socket.receive(answer);
            String text = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
            // No nonce in the answer means the switch accepted the request, and the loop ends
            // early.
            int at = text.indexOf("nonce=\"");
            if (at < 0) break;
            // The +7 skips the seven characters of nonce=" so the substring runs from the nonce's
            // first character up to the next quote.
            String nonce = text.substring(at + 7, text.indexOf('"', at + 7));
            // The next REGISTER carries this header with the digest Nonces computes from the
            // nonce, user and password.
            authorization = "Authorization: Digest username=\"" + user + "\", nonce=\"" + nonce + "\", response=\"" + Nonces.digest(nonce, user, password) + "\"\r\n";
        }
        // If the second answer still asked for a nonce, the loop has ended anyway and this
        // assertion reports the failure.
        assertTrue(host.switchServer.isRegistered(user));
        // The caller owns the open socket and must close it.
        return socket;
    }
}
