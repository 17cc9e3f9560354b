package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.android.volley.Request;
import com.countrycom.bubbletone.R;
import com.linkedin.platform.AccessToken;
import com.linkedin.platform.a_2;
import com.linkedin.platform.a_2$1;
import com.linkedin.platform.a_2$2;
import com.linkedin.platform.a_2$3;
import com.linkedin.platform.b_2;
import com.linkedin.platform.c;
import com.linkedin.platform.errors.LIAppErrorCode;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.b;
import com.linkedin.platform.internals.AppStore$1;
import com.linkedin.platform.internals.AppStore$2;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.twitter.sdk.android.core.internal.a.f;
import com.twitter.sdk.android.tweetcomposer.d;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Invite screen with back, Facebook, LinkedIn, Twitter, email and SMS rows, all routed through
 * onClick.
 */
public class InviteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays null when the store URL check in onCreate throws, and the Twitter row then shows an
     * error toast.
     */
    d.a tweetBuilder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_invite);

        ImageButton mBackButton = (ImageButton) findViewById(R.id.ib_back);
        mBackButton.setOnClickListener(this);

        // Only MalformedURLException is caught. That case skips the assignment and leaves
        // tweetBuilder null. The two checks below throw out of onCreate.
        try {
            // only validates the store URL
            new URL(getString(R.string.play_store_url));

            d.a builder = new d.a(this);

            String tweetText = getString(R.string.invite_emial_text);
            if (tweetText == null) {
                throw new IllegalArgumentException("text must not be null.");
            }
            // Text may be set only once on a builder.
            if (builder.b != null) {
                throw new IllegalStateException("text already set.");
            }
            builder.b = tweetText;

            tweetBuilder = builder;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                super.onBackPressed();
                break;
            case R.id.ll_fb:
                Intent facebookIntent = new Intent(this, FacebookSharingActivity.class);
                startActivity(facebookIntent);
                break;
            case R.id.ll_linkedin:
                // LinkedIn sharing is offered only from KitKat (API 19) up. Older devices get a
                // toast.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    com.linkedin.platform.c manager = com.linkedin.platform.c.a(getApplicationContext());

                    com.linkedin.platform.b.a scopeBuilder = com.linkedin.platform.b.a
                            .a(com.linkedin.platform.b.a.a, com.linkedin.platform.b.a.f);
                    // Invoked from onActivityResult once authorization finishes. On success, a()
                    // posts the share. On failure, a(b) only logs.
                    com.linkedin.platform.a.c authListener = new com.linkedin.platform.a.c() {

                        @Override
                        public final void a() {
                            // Resource strings are inserted without escaping. They must hold no
                            // double quotes or backslashes, or parsing below fails into the
                            // JSONException branch.
                            String data = "{\"comment\": \"" +
                                    "BubbleTone" + "\"," +
                                    "\"visibility\": { \"code\": \"anyone\" }," +
                                    "\"content\": { \"title\": \"BubbleTone for Android\"," +
                                    "\"description\": \"" + getString(R.string.invite_emial_text) + "\"," +
                                    "\"submitted-url\": \"" +
                                    getString(R.string.play_store_url) + "\"," +
                                    "\"submitted-image-url\": \"" +
                                    getString(R.string.facebook_image_url)  + "\"" + "}}";

                            Log.v("DialerInvite", "Payload:"+data);

                            a_2 linkedInApiClient = a_2.a(getApplicationContext());

                            com.linkedin.platform.a.a linkedInCallback = new com.linkedin.platform.a.a() {
                                @Override
                                public void a() {
                                    Log.d("DialerInvite", "successFul");
                                    ToastUtil.showToast("Post Successful.");
                                }

                                @Override
                                public void a(LIApiError error) {
                                    Log.d("DialerInvite", error.toString());
                                    ToastUtil.showToast("Post Error.");
                                }
                            };

                            try {
                                JSONObject json = data != null ? new JSONObject(data) : null;
                                Context context = InviteActivity.this;

                                com.linkedin.platform.c liSdKManager = com.linkedin.platform.c.a(context.getApplicationContext());
                                b_2 accessToken = liSdKManager.c_3;

                                String apiPath = "https://api.linkedin.com/v1/people/~/shares/";

                                // Without a usable token, the callback receives
                                // accessTokenIsNotSet and no request is queued.
                                if (!accessToken.b()) {
                                    linkedInCallback.a(new LIApiError(LIApiError.ErrorType.accessTokenIsNotSet, "access toke is not set", null));
                                    return;
                                }

                                String accessTokenValue = accessToken.a().getValue();

                                // Both listeners wrap linkedInCallback, so the result of the
                                // request reaches one of its two methods.
                                Request linkedInJsonRequest = new a_2$3(linkedInApiClient, apiPath, json, new a_2$1(linkedInApiClient, linkedInCallback),
                                        new a_2$2(linkedInApiClient, linkedInCallback), accessTokenValue);

                                // context is this activity here, so the fallback is not taken.
                                Context aContext = context == null ? a_2.a : context;
                                linkedInJsonRequest.j_2 = aContext;

                                com.linkedin.platform.internals.b queue = com.linkedin.platform.internals.b.b(context);
                                queue.a.a(linkedInJsonRequest);
                            } catch (JSONException je) {
                                linkedInCallback.a(new LIApiError("Unable to convert body to json object " + je.toString(), je));
                            }
                        }

                        @Override
                        public final void a(b error) {
                            Log.d("DialerInvite", error.toString());
                        }
                    };

                    // If the LinkedIn app check fails, offer a dialog to get the app instead of
                    // starting authorization.
                    if (!com.linkedin.platform.internals.a.a(manager.b, "com.linkedin.android")) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder
                                .setMessage(com.linkedin.a.a.a.a_2.update_linkedin_app_message)
                                .setTitle(com.linkedin.a.a.a.a_2.update_linkedin_app_title);
                        alertDialogBuilder.setPositiveButton(
                                com.linkedin.a.a.a.a_2.update_linkedin_app_download,
                                new AppStore$1(this));
                        alertDialogBuilder.setNegativeButton(
                                com.linkedin.a.a.a.a_2.update_linkedin_app_cancel,
                                new AppStore$2());
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        // Set before launching, because onActivityResult ignores results while
                        // this is null and clears it afterwards.
                        manager.d = authListener;
                        Intent intent = new Intent();
                        intent.setClassName("com.linkedin.android",
                                "com.linkedin.android.liauthlib.thirdparty.LiThirdPartyAuthorizeActivity");
                        intent.putExtra("com.linkedin.thirdpartysdk.SCOPE_DATA",
                                scopeBuilder.a());
                        intent.setAction("com.linkedin.android.auth.AUTHORIZE_APP");
                        intent.addCategory("com.linkedin.android.auth.thirdparty.authorize");
                        try {
                            // 3672 is the LinkedIn authorization request code checked in onActivityResult
                            startActivityForResult(intent, 3672);
                        } catch (ActivityNotFoundException e) {
                            // A failed launch is only logged, and manager.d stays set until a
                            // later result with code 3672 arrives.
                            Log.d(c.a, e.getMessage());
                        }
                    }
                } else {
                    ToastUtil.showToast(AppContextHolder.context.getString(R.string.linkedin_share_not_supported));
                }
                break;
            case R.id.ll_twitter:
                // Null when the store URL check in onCreate failed.
                if(tweetBuilder != null) {
                    d.a builder = tweetBuilder;
                    Intent tweetIntent = builder.a();
                    if (tweetIntent == null) {
                        // no composer intent: open the web tweet page instead
                        String url = builder.c != null ? builder.c.toString() : "";
                        // With builder.c unset, url is the empty string and the link carries an
                        // empty url parameter.
                        String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
                                f.a(builder.b), f.a(url));
                        tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
                    }
                    builder.a.startActivity(tweetIntent);
                } else {
                    ToastUtil.showToast(AppContextHolder.context.getString(R.string.twitter_share_error));
                }
                break;
            // The recipient is left empty for the user to fill in. The chooser lets them pick the
            // mail client.
            case R.id.ll_email:
                //sending an email

                Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "",null));
                smsIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_email_subject));
                smsIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_emial_text));
                startActivity(Intent.createChooser(smsIntent, "Send email..."));
                break;
            case R.id.ll_sms:
                Intent mIntent = new Intent(this, InviteSMSContactPickerActivity.class);
                startActivity(mIntent);
                break;
        }
    }

    /**
     * Acts only on request code 3672 while an authorization listener is pending. Other results
     * return untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        c manager = c.a(getApplicationContext());
        if (manager.d == null
                || requestCode != 3672) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            // linkedin authorization completed
            String token = data.getStringExtra("token");
            // expiresOn falls back to 0 when the extra is absent.
            long expiresOn = data.getLongExtra("expiresOn", 0L);
            manager.c_3.a = new AccessToken(token, expiresOn);

            // persists the token in the SDK's shared preferences
            SharedPreferences.Editor editor = ((c.a) null).c().edit();
            editor.putString("li_sdk_access_token", manager.c_3.a == null ? null : manager.c_3.a.toString());
            editor.commit();
            // The token is placed on manager.c_3 before a() runs, and a() reads the token from
            // that same field when posting.
            manager.d.a();
        } else if(resultCode == Activity.RESULT_CANCELED) {
            // cancelled
            manager.d.a(new b(LIAppErrorCode.USER_CANCELLED, "user canceled"));

        } else {
            // error
            String errorInfo = data.getStringExtra("com.linkedin.thirdparty.authorize.RESULT_ACTION_ERROR_INFO");
            String errorDescription = data.getStringExtra("com.linkedin.thirdparty.authorize.RESULT_ACTION_ERROR_DESCRIPTION");
            manager.d.a(new b(errorInfo, errorDescription));
        }
        // Cleared after every handled result, so a later 3672 result with no new request is
        // ignored.
        manager.d = null;
    }
}
