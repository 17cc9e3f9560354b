/*
 * Shows an invite screen whose buttons share through Facebook, LinkedIn, Twitter, email or SMS,
 * and onClick dispatches each click by view id. onCreate prepares a Twitter composer builder
 * holding the invite text. LinkedIn sharing spans two calls. onClick stores an AuthListener on the
 * SDK's singleton LISessionManager and launches the LinkedIn app for authorization.
 * onActivityResult then puts the returned token on that manager's shared session, saves it, and
 * calls the listener, which queues a share request. The listener is cleared after each handled
 * result.
 */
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
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.AccessToken;
import com.linkedin.platform.LISession;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIAppErrorCode;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.internals.AppStore;
import com.linkedin.platform.internals.LIAppVersion;
import com.linkedin.platform.internals.QueueManager;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.linkedin.resources.SdkResourceIds;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.twitter.sdk.android.core.internal.network.UrlUtils;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

public class InviteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onCreate only when the store URL string parses; while null, the Twitter button shows
     * an error toast instead.
     */
    TweetComposer.Builder tweetBuilder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_invite);

        ImageButton mBackButton = (ImageButton) findViewById(R.id.ib_back);
        mBackButton.setOnClickListener(this);

        try {
            // only validates the store URL
            new URL(getString(R.string.play_store_url));

            // On a new builder, text is still null, so the already-set check passes. The two
            // runtime exceptions are not caught by the MalformedURLException handler and would
            // leave onCreate.
            TweetComposer.Builder builder = new TweetComposer.Builder(this);

            String tweetText = getString(R.string.invite_emial_text);
            if (tweetText == null) {
                throw new IllegalArgumentException("text must not be null.");
            }
            if (builder.text != null) {
                throw new IllegalStateException("text already set.");
            }
            builder.text = tweetText;

            tweetBuilder = builder;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                // Runs the superclass back handling, the same as pressing the system back key
                // here.
                super.onBackPressed();
                break;
            case R.id.ll_fb:
                Intent facebookIntent = new Intent(this, FacebookSharingActivity.class);
                startActivity(facebookIntent);
                break;
            case R.id.ll_linkedin:
                // LinkedIn sharing is offered only on Android 4.4 (API 19) and later; older
                // versions get a toast.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    LISessionManager manager = LISessionManager.getInstance(getApplicationContext());

                    // Asks for basic profile read and share permission; createScope later turns
                    // this into the extra sent to the LinkedIn app.
                    Scope scope = Scope
                            .build(Scope.R_BASICPROFILE, Scope.W_SHARE);
                    // Invoked from onActivityResult once authorization finishes. On success, it
                    // posts the share. On failure, it only logs.
                    AuthListener authListener = new AuthListener() {

                        @Override
                        public final void onAuthSuccess() {
                            // The body is joined by concatenation with the resource strings
                            // inserted as-is. A double quote or backslash in one makes new
                            // JSONObject throw, and the catch below reports it through the
                            // callback.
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

                            APIHelper linkedInApiClient = APIHelper.getInstance(getApplicationContext());

                            ApiListener linkedInCallback = new ApiListener() {
                                @Override
                                public void onApiSuccess() {
                                    Log.d("DialerInvite", "successFul");
                                    ToastUtil.showToast("Post Successful.");
                                }

                                @Override
                                public void onApiError(LIApiError error) {
                                    Log.d("DialerInvite", error.toString());
                                    ToastUtil.showToast("Post Error.");
                                }
                            };

                            try {
                                // data is a freshly built string here, so the null branch is not
                                // taken.
                                JSONObject json = data != null ? new JSONObject(data) : null;
                                Context context = InviteActivity.this;

                                LISessionManager liSdKManager = LISessionManager.getInstance(context.getApplicationContext());
                                // Reads the session from the same singleton manager that
                                // onActivityResult filled with the token just before calling
                                // onAuthSuccess.
                                LISession session = liSdKManager.session;

                                String apiPath = "https://api.linkedin.com/v1/people/~/shares/";

                                // If the session is not valid, the error callback shows the "Post
                                // Error." toast and no request is queued.
                                if (!session.isValid()) {
                                    linkedInCallback.onApiError(new LIApiError(LIApiError.ErrorType.accessTokenIsNotSet, "access toke is not set", null));
                                    return;
                                }

                                String accessTokenValue = session.getAccessToken().getValue();

                                // The callback goes to both the success and failure listener
                                // wrappers, and the access token is passed to the request
                                // explicitly.
                                Request linkedInJsonRequest = new APIHelper.JsonRequest(linkedInApiClient, apiPath, json, new APIHelper.SuccessListener(linkedInApiClient, linkedInCallback),
                                        new APIHelper.FailureListener(linkedInApiClient, linkedInCallback), accessTokenValue);

                                // context is this activity, so the tag is the activity, which
                                // Volley can use to find or cancel queued requests by tag.
                                Object aContext = context == null ? APIHelper.TAG : context;
                                linkedInJsonRequest.setTag(aContext);

                                QueueManager queue = QueueManager.getInstance(context);
                                // Adding to the SDK's shared Volley queue sends the request
                                // asynchronously, and onAuthSuccess returns at once.
                                queue.getRequestQueue().add(linkedInJsonRequest);
                            } catch (JSONException je) {
                                // A JSON build failure is reported like an API error, so the user
                                // sees the same "Post Error." toast.
                                linkedInCallback.onApiError(new LIApiError("Unable to convert body to json object " + je.toString(), je));
                            }
                        }

                        @Override
                        public final void onAuthError(LIAuthError error) {
                            // Authorization failures, including a user cancel, are only logged and
                            // show no toast.
                            Log.d("DialerInvite", error.toString());
                        }
                    };

                    // If the LinkedIn app is not current, the user gets a download-or-cancel
                    // dialog. No authorization starts and the listener is not stored.
                    if (!LIAppVersion.isLIAppCurrent(manager.ctx, "com.linkedin.android")) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder
                                .setMessage(SdkResourceIds.StringIds.update_linkedin_app_message)
                                .setTitle(SdkResourceIds.StringIds.update_linkedin_app_title);
                        alertDialogBuilder.setPositiveButton(
                                SdkResourceIds.StringIds.update_linkedin_app_download,
                                new AppStore.DownloadListener(this));
                        alertDialogBuilder.setNegativeButton(
                                SdkResourceIds.StringIds.update_linkedin_app_cancel,
                                new AppStore.CancelListener());
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        // Must be stored on the singleton before launching, because
                        // onActivityResult looks it up there and returns early when it is null.
                        manager.authListener = authListener;
                        Intent intent = new Intent();
                        intent.setClassName("com.linkedin.android",
                                "com.linkedin.android.liauthlib.thirdparty.LiThirdPartyAuthorizeActivity");
                        intent.putExtra("com.linkedin.thirdpartysdk.SCOPE_DATA",
                                scope.createScope());
                        intent.setAction("com.linkedin.android.auth.AUTHORIZE_APP");
                        intent.addCategory("com.linkedin.android.auth.thirdparty.authorize");
                        try {
                            // 3672 is the LinkedIn authorization request code checked in onActivityResult
                            startActivityForResult(intent, 3672);
                        } catch (ActivityNotFoundException e) {
                            // A failed launch is only logged, and the listener stays set until a
                            // later result with code 3672 arrives.
                            Log.d(LISessionManager.TAG, e.getMessage());
                        }
                    }
                } else {
                    ToastUtil.showToast(AppContextHolder.context.getString(R.string.linkedin_share_not_supported));
                }
                break;
            case R.id.ll_twitter:
                // Null when the URL check in onCreate failed.
                if(tweetBuilder != null) {
                    TweetComposer.Builder builder = tweetBuilder;
                    Intent tweetIntent = builder.createIntent();
                    if (tweetIntent == null) {
                        // no composer intent: open the web tweet page instead
                        String url = builder.url != null ? builder.url.toString() : "";
                        // With builder.url unset, url is the empty string and the link carries an
                        // empty url parameter.
                        String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
                                UrlUtils.urlEncode(builder.text), UrlUtils.urlEncode(url));
                        tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
                    }
                    // The builder's context is this activity, since onCreate created it with this.
                    builder.context.startActivity(tweetIntent);
                } else {
                    ToastUtil.showToast(AppContextHolder.context.getString(R.string.twitter_share_error));
                }
                break;
            case R.id.ll_email:
                //sending an email

                Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "",null));
                smsIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_email_subject));
                smsIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_emial_text));
                // The chooser is shown each time instead of going straight to a default app.
                startActivity(Intent.createChooser(smsIntent, "Send email..."));
                break;
            case R.id.ll_sms:
                // SMS invites go through the contact picker, whose confirm listener sends one SMS
                // per chosen contact.
                Intent mIntent = new Intent(this, InviteSMSContactPickerActivity.class);
                startActivity(mIntent);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored unless a listener is pending and the code matches the LinkedIn
        // launch, so other activities' results pass through untouched.
        LISessionManager manager = LISessionManager.getInstance(getApplicationContext());
        if (manager.authListener == null
                || requestCode != 3672) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            // linkedin authorization completed
            String token = data.getStringExtra("token");
            // Token and expiry come as extras from the LinkedIn app; a missing expiry defaults to
            // 0.
            long expiresOn = data.getLongExtra("expiresOn", 0L);
            manager.session.setAccessToken(new AccessToken(token, expiresOn));

            // persists the token in the SDK's shared preferences
            SharedPreferences.Editor editor = manager.getSharedPref().edit();
            // Stores the AccessToken's toString form under the SDK's key. commit writes
            // synchronously, so the value is saved before the share is queued.
            editor.putString("li_sdk_access_token", manager.session.getAccessToken() == null ? null : manager.session.getAccessToken().toString());
            editor.commit();
            // The token is placed on the session before onAuthSuccess runs, and it reads the token from
            // that same field when posting.
            manager.authListener.onAuthSuccess();
        } else if(resultCode == Activity.RESULT_CANCELED) {
            // cancelled
            manager.authListener.onAuthError(new LIAuthError(LIAppErrorCode.USER_CANCELLED, "user canceled"));

        } else {
            // error
            String errorInfo = data.getStringExtra("com.linkedin.thirdparty.authorize.RESULT_ACTION_ERROR_INFO");
            String errorDescription = data.getStringExtra("com.linkedin.thirdparty.authorize.RESULT_ACTION_ERROR_DESCRIPTION");
            // Any result code other than OK or CANCELED counts as an error, with info and
            // description read from the returned intent.
            manager.authListener.onAuthError(new LIAuthError(errorInfo, errorDescription));
        }
        // Clearing it makes the null check above ignore any later result with the same code until
        // onClick stores a new listener.
        manager.authListener = null;
    }
}
