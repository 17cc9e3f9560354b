package standin;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Collection;

/**
 * Stand-in for Google sign-in through Play services, which this host lacks (a plain stand-in: no
 * password, no consent, no real token). GoogleSignIn and the Drive client stay the real library
 * classes; only the two parts that need Play services are replaced: the sign-in screen's answer
 * (the account is kept where GoogleSignIn.getLastSignedInAccount reads it) and the OAuth token
 * (the account's name, which DriveServer takes as it comes).
 */
public final class GoogleSignInStandIn {

    /** What the sign-in screen does when the user picks an account: the result intent it returns. */
    public static Intent signIn(Context context, String email) {
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account(email, "com.google"));
        // zbn is the library's store behind getLastSignedInAccount (Storage, with its cache).
        zbn.zbc(context).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /** Signs the account out, as on a device where nobody has signed in. */
    public static void signOut(Context context) {
        zbn.zbc(context).zbd();
    }

    public static GoogleAccountCredential credential(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context, "oauth2:" + String.join(" ", scopes)) {
            @Override
            public String getToken() {
                return getSelectedAccountName();
            }
        };
    }
}
