package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Accounts;
import standin.HttpApiServer;

/** The profile tab and the number services it holds, from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private static final String USER = "79001113344", PASSWORD = "7777", DID = "0079005551111";
    private AppHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        prefs = host.app.getSharedPreferences("DialerPref", 0);
        // The user signed up before: the device keeps the account.
        Accounts.put(USER, PASSWORD);
        prefs.edit().putString("username", USER).putString("password", PASSWORD).commit();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        HttpApiServer.dids.clear();
    }

    private ProfileActivity openProfile() throws Exception {
        host.grantAll().launch();
        // The main screen is a tab inside RootActivity, so the top activity's parent shows it has
        // been reached.
        host.waitUntil("the main screen", () -> host.top() != null && host.top().getParent() instanceof RootActivity, 30000);
        host.tab(host.app.getString(R.string.tab_profile));
        return host.waitFor(ProfileActivity.class, 10000);
    }

    private String text(int id) {
        // Reads the view from whichever activity is on top at the time of the call, so a waitUntil
        // polling it follows the current screen.
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** Types the code the switch sent to target (or a wrong one) into the code dialog and confirms it. */
    private void answerCode(String target, boolean right) {
        // Waits for both the dialog and its text field, since editIn is used on the next lines and
        // must not come back null.
        host.waitUntil("the code dialog", () -> host.dialog() instanceof AlertDialog && editIn(host.dialog().getWindow().getDecorView()) != null, 20000);
        AlertDialog dialog = (AlertDialog) host.dialog();
        String code = host.switchServer.verificationCode(target);
        // A wrong code always differs from the right one: if the switch sent 000000 the dialog
        // gets 111111, otherwise it gets 000000.
        editIn(dialog.getWindow().getDecorView()).setText(right ? code : code.equals("000000") ? "111111" : "000000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static EditText editIn(View view) {
        // Depth-first search: the view itself if it is an EditText, else the first EditText found
        // among its children in order; null when the tree holds none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = editIn(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void theProfileShowsTheNameAndBalanceFromTheStandInsAndSavesAChangedNameAndPicture() throws Exception {
        host.http.profiles.put(USER, new ConcurrentHashMap<>(Map.of("name", "Alice Smith")));
        host.http.dids.put(USER, DID);
        host.switchServer.balances.put(USER, "12.50");
        ProfileActivity profile = openProfile();
        host.waitUntil("the name", () -> "Alice Smith".equals(text(R.id.et_profile_name)), 20000);
        host.waitUntil("the balance", () -> "12.50".equals(text(R.id.tvBalance)), 30000);
        // Rates are keyed by the number's leading digits, 4420 for calls and SMS4420 for SMS,
        // matching the London number typed below.
        host.http.rates.put("4420", "0.031");
        host.http.rates.put("SMS4420", "0.031");
        host.tap("expand_check_price");
        host.type("et_number", "+44 20 7946 0000");
        host.waitUntil("the rates", () -> "0.031".equals(text(R.id.tvCallRate)) && "0.031".equals(text(R.id.tv_sms_rate)), 20000);
        // a number with no rate known shows none
        host.type("et_number", "+86 10 5555 0100");
        // Only the old value's going is awaited here; the assert on the next line then pins the
        // field to empty.
        host.waitUntil("the SMS rate gone", () -> !"0.031".equals(text(R.id.tv_sms_rate)), 20000);
        assertEquals("", text(R.id.tv_sms_rate));
        // The recharge page is the operator's payment link, opened in the app's web page.
        host.tap("iv_bubbleTonebalance");
        WebViewActivity recharge = host.waitFor(WebViewActivity.class, 20000);
        assertEquals("Recharge", ((TextView) recharge.findViewById(R.id.header)).getText().toString());
        host.back();
        host.waitFor(ProfileActivity.class, 20000);

        host.tap("iv_edit");
        host.type("et_profile_name", "Alice Jones");
        host.tap("iv_edit");
        host.waitUntil("the name at the server", () -> "Alice Jones".equals(host.http.profile(USER, "name")), 20000);

        // A picture picked from the gallery (a screen outside the app) is cropped, then uploaded.
        File picture = new File(host.app.getCacheDir(), "me.png");
        // A real 64 by 48 PNG is written to the cache, so the crop and upload steps have a
        // decodable file to read.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery's answer is handed straight to onActivityResult, carrying the file's URI as
        // its data.
        profile.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        host.waitUntil("the picture at the server", () -> host.http.picture(USER) != null, 20000);
    }

    @Test
    public void aPhoneNumberIsVerifiedWithTheRightCodeAndNotWithAWrongOne() throws Exception {
        ProfileActivity profile = openProfile();
        // Verification goes through the switch: the app is registered with it first.
        host.waitUntil("the registration", () -> SIPProvider.isRegistered, 20000);
        host.tap("expand_information");
        host.tap("iv_edit");
        host.type("et__phone_nmber", "79005550001");
        // Sends the Done action to the number field, as the keyboard would, to start the
        // verification.
        profile.phoneEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        answerCode("79005550001", true);
        // Status 1 is the value the app stores once the right code is confirmed.
        host.waitUntil("the verified number", () -> prefs.getInt("phone_number_status", 0) == 1, 20000);
        assertEquals("79005550001", prefs.getString("phone_number", ""));

        host.back();
        host.type("et__phone_nmber", "79005550002");
        profile.phoneEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        answerCode("79005550002", false);
        host.waitUntil("the refusal", () -> "79005550002".equals(prefs.getString("phone_number", "")), 20000);
        // The default of -1 makes this check that 0 was really written for the refused number, not
        // merely left absent.
        assertEquals(0, prefs.getInt("phone_number_status", -1));
    }

    @Test
    public void withoutANumberNeitherForwardingNorAllCallsInTheAppIsGiven() throws Exception {
        openProfile();
        // Gives the app time to finish starting and looking up a number, so a hidden confirm
        // button means there is no DID rather than a screen still loading.
        host.run(2000);
        assertFalse(host.top().findViewById(R.id.buttonConfirm).isShown());
        // Without a DID the switch is refused with a toast and stays off.
        host.tap("toggle_button_all_calls_in_bubbleTone");
        assertEquals(host.app.getString(R.string.the_service_is_available_for_users_with_purchased_number), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwitchCompat) host.top().findViewById(R.id.toggle_button_all_calls_in_bubbleTone)).isChecked());
        host.run(1000);
        assertTrue(host.operator.commands.isEmpty());
        assertTrue(host.http.forwarded.isEmpty());
    }

    @Test
    public void theOperatorsNumberIsOfferedAndCallsAreForwardedToIt() throws Exception {
        host.http.dids.put(USER, DID);
        openProfile();
        host.waitUntil("the confirm button", () -> host.top().findViewById(R.id.buttonConfirm).isShown(), 20000);
        host.tap("buttonConfirm");
        host.waitUntil("the forwarding code", () -> host.dialog() instanceof AlertDialog, 20000);
        TextView message = host.dialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("**21*+" + DID + "#"));
        assertTrue(host.http.forwarded.contains(USER));
        // Yes: the phone dials the code, and the switch's answer to the DID forward call activates the number.
        host.tap("button1");
        host.waitUntil("all calls in the app", () -> host.top().findViewById(R.id.toggle_button_all_calls_in_bubbleTone).isShown(), 20000);
        // Once the number is active, the all-calls switch shows and the confirm button is gone.
        assertFalse(host.top().findViewById(R.id.buttonConfirm).isShown());
    }

    @Test
    public void allCallsComeToTheAppOnceTheUserHasANumber() throws Exception {
        host.http.dids.put(USER, DID);
        // The number lookup was made on an earlier visit.
        prefs.edit().putBoolean("FIRST_REQUEST_MADE_FOR_DID", false).commit();
        host.grantAll().launch();
        // The stored DID must be present before the toggle is tapped, since without a number the
        // toggle is refused.
        host.waitUntil("the DID", () -> !prefs.getString("DID_NUMBER", "").isEmpty(), 20000);
        host.waitUntil("the main screen", () -> host.top() != null && host.top().getParent() instanceof RootActivity, 30000);
        host.tab(host.app.getString(R.string.tab_profile));
        host.waitFor(ProfileActivity.class, 10000);
        host.tap("toggle_button_all_calls_in_bubbleTone");
        host.waitUntil("all calls in the app", () -> Boolean.TRUE.equals(host.operator.allCallsInApp.get(USER)), 20000);
        host.waitUntil("the stored state", () -> prefs.getBoolean("IS_ALL_CALLS_IN_BUBBLETONE_ENABLED", false), 20000);
    }
}
