/*
 * Checks util helpers directly, with no app flow involved. These cover reading SIP header values
 * out of a ByteArray, matching the login digest against the one Nonces computes, and turning phone
 * numbers and e-mail addresses into subscriber ids. The last test resolves a GenericFileProvider
 * content Uri back to a local file path.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.elvalio.itelmobiledialer.afilechooser.FileChooserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.Nonces;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void switchHeadersAreReadUpToTheLineEnd() {
        ByteArray sip = new ByteArray("MESSAGE sip:1@h SIP/2.0\r\nTo: <sip:8801711000001@h>\r\nCall-ID: abc\r\n\r\nhello");
        ByteArray value = new ByteArray(4);
        // getStrValueUptoSlashR copies what follows the search text up to the next CR, reading at
        // most 150 bytes, so value gets "8801711000001@h>". The offset of @ then keeps only the
        // user part.
        assertTrue(sip.getStrValueUptoSlashR("To: <sip:", value, 150));
        ByteArray user = new ByteArray().append(value, value.iTelStrstr("@"));
        assertEquals("8801711000001", user.toString());
        value.reset();
        // getStrUptoSlashR keeps the search text itself, so it yields the whole line "Call-ID:
        // abc".
        assertTrue(sip.getStrUptoSlashR(new ByteArray("Call-ID:"), value, 150));
        assertEquals("Call-ID: abc", value.toString());
        value.reset();
        // Searching for the blank line yields the body. With no CR after it, the value runs to the
        // end of the data.
        sip.getStrValueUptoSlashR("\r\n\r\n", value, 1000);
        assertEquals("hello", value.toString());
        // A header that is not present makes the call return false.
        assertFalse(sip.getStrValueUptoSlashR("X-GroupID: ", value, 150));
    }

    @Test
    public void theDigestIsTheOneTheServersCheck() {
        ByteArray digest = new ByteArray(100);
        // The nonce, user and password are appended with no separator before hashing, in the same
        // order Nonces.digest takes them.
        ByteDigest.digest(digest, new ByteArray(100).append("n0nce").append("8801711000001").append("pw"));
        assertEquals(Nonces.digest("n0nce", "8801711000001", "pw"), digest.toString());
    }

    @Test
    public void numbersBecomeSubscriberIdsWithTheUsersCountryCode() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("DialerPref", 0).edit().putString("username", "8801711000000").commit();
        // A local number with a leading 0 gains the country prefix of the saved username, and its
        // separators are dropped. A number already carrying the prefix is left unchanged, and a
        // leading + is dropped.
        assertEquals("8801711000001", NetworkUtil.formatNumber("01711-000001"));
        assertEquals("8801711000001", NetworkUtil.formatNumber("8801711000001"));
        assertEquals("12025550123", NetworkUtil.formatNumber("+1 202-555-0123"));
        // The two-argument form takes the prefix from the number it is given instead of the saved
        // username, so the result starts with 1, not 880.
        assertEquals("12025550123", NetworkUtil.formatNumber("2025550123", "12025550100"));
        // An e-mail turns into a username without an @ that converts back in lower case. Its
        // subscriber id is again recognised as an e-mail address.
        String username = NetworkUtil.emailToUsername("Ann@Example.com");
        assertFalse(username.contains("@"));
        assertTrue(NetworkUtil.isEmailAddress(NetworkUtil.toSubscriberId(username)));
        assertEquals("ann@example.com", NetworkUtil.usernameToEmail(username));
    }

    @Test
    public void aSharedFileReadsBackAsALocalFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String authority = context.getPackageName() + ".my.package.name.provider";
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.grantUriPermissions = true;
        // The provider is created with this authority and with grantUriPermissions on, so that
        // getUriForFile can map files under it.
        Robolectric.buildContentProvider(GenericFileProvider.class).create(info);
        File picture = new File(context.getFilesDir(), "picture.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        Uri uri = GenericFileProvider.getUriForFile(context, authority, picture);
        assertEquals("content", uri.getScheme());
        // getPath resolves the content Uri back to a readable file holding the same 3 bytes, and
        // it returns a file Uri's own path unchanged.
        assertEquals(3, new File(FileChooserUtils.getPath(context, uri)).length());
        assertEquals(picture.getPath(), FileChooserUtils.getPath(context, Uri.fromFile(picture)));
    }
}
