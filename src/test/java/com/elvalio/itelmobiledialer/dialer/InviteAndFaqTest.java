package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.revechatsdk.ui.ReveChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import standin.Accounts;

/** Invites, the FAQ, web pages and About, from the main screen of a signed-up user. */
@RunWith(RobolectricTestRunner.class)
public class InviteAndFaqTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        Accounts.put("79001113311", "4321");
        host.app.getSharedPreferences("DialerPref", 0).edit().putString("username", "79001113311").putString("password", "4321").commit();
        host.grantAll().launch();
        host.waitFor(DialPadActivity.class, 20000);
        host.tab(host.app.getString(R.string.tab_profile));
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** The invite screen's SMS row opens the picker of phone-book contacts, once the app has mirrored the phone book. */
    private InviteSMSContactPickerActivity openSmsPicker() {
        // The picker lists phone-book contacts only once the app has mirrored them; waiting for
        // one of the numbers keeps the list from being tapped while still empty.
        host.waitForMirrored("79123450003");
        host.tap("rl_invite");
        host.waitFor(InviteActivity.class, 20000);
        host.tap("ll_sms");
        return host.waitFor(InviteSMSContactPickerActivity.class, 20000);
    }

    @Test
    public void anSmsInviteGoesToTheChosenContactWithTheInviteText() {
        InviteSMSContactPickerActivity picker = openSmsPicker();
        // Bob, Carol, Pavel
        shadowOf((ListView) picker.findViewById(R.id.list)).performItemClick(1);
        host.tap("tv_send");
        // The second tap confirms the send through the button carrying the send text.
        host.tap(host.app.getString(R.string.send));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+7 912 345-00-03", sms.getDestinationAddress());
        assertEquals(host.app.getString(R.string.invite_emial_text), sms.getText());
        // After sending, the picker closes back onto the invite screen.
        host.waitFor(InviteActivity.class, 20000);
    }

    @Test
    public void anInviteWithNoContactChosenIsRefused() {
        openSmsPicker();
        // Cleared first so the null check below proves this tap sent nothing, whatever an earlier
        // SMS left in the shadow.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        host.tap("tv_send");
        assertEquals(host.app.getString(R.string.please_select_at_least_one_contact), ShadowToast.getTextOfLatestToast());
        assertNull(host.dialog());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void theFaqOpensItsPageAndItsSupportButtonTheLiveChat() {
        host.tap("faq");
        FaqActivity faq = host.waitFor(FaqActivity.class, 20000);
        assertEquals(host.http.baseUrl() + "/faq.html", shadowOf((WebView) faq.findViewById(R.id.webViewFaq)).getLastLoadedUrl());
        host.tap("rl_liveChat");
        host.waitFor(ReveChatActivity.class, 20000);
    }

    @Test
    public void aboutShowsTheAppsVersion() {
        host.tap("rl_about");
        AboutActivity about = host.waitFor(AboutActivity.class, 20000);
        assertEquals(about.getString(R.string.version, "1.0"), ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void aWebPageOpensWithItsTitle() {
        // Started through the screen's static launcher with a URL and a title rather than by a
        // tap; the header must show the title and the WebView must load the URL.
        WebViewActivity.launch(host.http.baseUrl() + "/faq.html", "Rates");
        WebViewActivity page = host.waitFor(WebViewActivity.class, 20000);
        assertEquals("Rates", ((TextView) page.findViewById(R.id.header)).getText().toString());
        assertEquals(host.http.baseUrl() + "/faq.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
