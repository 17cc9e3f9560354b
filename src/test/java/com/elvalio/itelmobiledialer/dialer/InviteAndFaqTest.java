package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.revechatsdk.ui.ReveChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InviteAndFaqTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noUpdateCheck() {
        // the update check reads the switch's answer, and no switch runs here
        app.getSharedPreferences("DialerPref", 0).edit().putBoolean("check_update_automatically", false).commit();
    }

    /** The SMS row of the invite screen opens the picker of phone-book contacts who are not users. */
    private InviteSMSContactPickerActivity openSmsPicker() {
        shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentTextMessageParams();
        ContentValues contact = new ContentValues();
        contact.put("number", "+8801711000009");
        contact.put("processed_number", "8801711000009");
        contact.put("name", "Carol");
        contact.put("lookup_key", "k9");
        contact.put("contact_id", "9");
        DataHelper.getInstance(app).dbHelper.getWritableDatabase().insert("contacts", null, contact);
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        invite.findViewById(R.id.ll_sms).performClick();
        Intent next = shadowOf(invite).getNextStartedActivity();
        assertEquals(InviteSMSContactPickerActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(InviteSMSContactPickerActivity.class, next).setup().get();
    }

    @Test
    public void anSmsInviteGoesToTheChosenContactWithTheInviteText() {
        InviteSMSContactPickerActivity picker = openSmsPicker();
        ListView list = picker.findViewById(R.id.list);
        shadowOf(list).performItemClick(0);
        picker.findViewById(R.id.tv_send).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+8801711000009", sms.getDestinationAddress());
        assertEquals(app.getString(R.string.invite_emial_text), sms.getText());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void anInviteWithNoContactChosenIsRefused() {
        InviteSMSContactPickerActivity picker = openSmsPicker();
        picker.findViewById(R.id.tv_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.please_select_at_least_one_contact), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNull(shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void theFaqOpensItsPageAndItsSupportButtonTheLiveChat() {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        WebView page = faq.findViewById(R.id.webViewFaq);
        assertEquals(app.getString(R.string.faqURL), shadowOf(page).getLastLoadedUrl());
        faq.findViewById(R.id.rl_liveChat).performClick();
        assertEquals(ReveChatActivity.class.getName(), shadowOf(faq).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWebPageOpensWithItsTitle() {
        WebViewActivity.launch("http://127.0.0.1:8080/rates.html", "Rates");
        Intent next = shadowOf(app).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        assertEquals("Rates", ((TextView) page.findViewById(R.id.header)).getText().toString());
        assertEquals("http://127.0.0.1:8080/rates.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
