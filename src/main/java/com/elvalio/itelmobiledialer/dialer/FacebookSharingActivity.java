/*
 * Lets the user promote the app in three ways: a timeline post through ShareDialog, a text sent to
 * one fixed package (or that package's store listing when it is absent), and an app invite. Share
 * and login results come back as activity results. onActivityResult hands them to callbackManager,
 * which calls the share or login callback registered in onCreate. When an invite needs a login
 * first, the static pendingAction records what to do, and the login callback reads it to resume.
 * Every button path finishes the activity, except the invite path that starts a login, which stays
 * open to receive the result.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.util.Arrays;

public class FacebookSharingActivity extends BaseActivity{

    /**
     * Bound to this activity in onCreate; its outcome reaches the share callback only through
     * callbackManager.
     */
    private ShareDialog shareDialog;
    private ShareLinkContent shareLinkContent;
    /**
     * Built once in onCreate and used by both the invite button and the login callback.
     */
    private AppInviteContent appInviteContent;
    /**
     * Receives every activity result from onActivityResult and dispatches it to the share and
     * login callbacks; without that forwarding neither callback fires.
     */
    private CallbackManager callbackManager;
    private TextView timelineButton;
    private TextView privateMessageButton;
    private TextView inviteNotificationButton;

    // stored by ordinal in pendingAction
    private enum PendingAction
    {
        NONE,
        POST_TIMELINE,
        SEND_PRIVATE_NOTIFICATION
    }

    /**
     * Static, so it outlives this activity instance; holds an ordinal that is compared against
     * PendingAction constants' ordinal() values.
     */
    static int pendingAction = PendingAction.NONE.ordinal();

    /**
     * Set from a successful login result.
     */
    static AccessToken accessToken;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_facebook);
        // Initialised before the ShareDialog and LoginManager below are created and used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Created as CallbackManagerImpl directly, so the type guard before registering the login
        // callback passes.
        callbackManager = new CallbackManagerImpl();
        shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public final void onSuccess(Sharer.Result result) {
                // A success with no post id is reported to the user as a cancellation.
                if (result.getPostId() != null) {
                    ToastUtil.showToast(getString(R.string.post_successful));
                } else {
                    ToastUtil.showToast(getString(R.string.post_cancelled));
                }
            }

            @Override
            public void onCancel() {
                ToastUtil.showToast(getString(R.string.post_cancelled));
            }

            @Override
            public void onError(FacebookException e) {
                ToastUtil.showToast(getString(R.string.post_error) + " " + e.getMessage());
            }
        });


        final LoginManager loginManager = LoginManager.getInstance();
        final CallbackManager manager = callbackManager;
        final FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                accessToken = loginResult.getAccessToken();
                // The action chosen before login decides what happens now: POST_TIMELINE shows the
                // share dialog, and SEND_PRIVATE_NOTIFICATION shows the invite.
                if (pendingAction == PendingAction.POST_TIMELINE.ordinal()) {
                    shareLink();
                } else if (pendingAction == PendingAction.SEND_PRIVATE_NOTIFICATION.ordinal()) {
                    // If the current token is still missing or expired, the same login is
                    // requested again and the pending action stays SEND_PRIVATE_NOTIFICATION.
                    if(!(AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired())) {
                        if (AppInviteDialog.canShow()) {
                            AppInviteDialog.show(FacebookSharingActivity.this, appInviteContent);
                        } else {
                            ToastUtil.showToast("Invitation cannot be sent.");
                        }
                        finish();
                    } else {
                        pendingAction = PendingAction.SEND_PRIVATE_NOTIFICATION.ordinal();
                        LoginManager.getInstance().logInWithReadPermissions(FacebookSharingActivity.this, Arrays.asList(new String[]{"public_profile", "user_friends", "email"}));
                    }
                }
                // Runs after every success branch, including the one that just requested another
                // login.
                finish();
            }



            @Override
            public void onCancel() {
                ToastUtil.showToast(getString(R.string.cancelled));
                finish();
            }

            @Override
            public void onError(FacebookException e) {
                ToastUtil.showToast(getString(R.string.login_error) + " " + e.getMessage());
                finish();
            }
        };
        // register the login callback with the callback manager
        if(!(manager instanceof CallbackManagerImpl))
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        // The guard above throws FacebookException for any manager that is not a
        // CallbackManagerImpl.
        loginManager.registerCallback(manager, callback);



        timelineButton = (TextView) findViewById(R.id.share_on_timeline_button);
        privateMessageButton = (TextView) findViewById(R.id.send_private_message_button);
        inviteNotificationButton = (TextView) findViewById(R.id.send_invite_notification_button);

        // The invite uses the redirect URL string as its app link and the image URL string as its
        // preview.
        AppInviteContent.Builder builder = new AppInviteContent.Builder();
        builder.setApplinkUrl(getString(R.string.facebook_redirect_url));
        builder.setPreviewImageUrl(getString(R.string.facebook_image_url));

        appInviteContent = builder.build();

        // only the content URL is passed on; the library ignores title, description and image
        ShareLinkContent.Builder linkBuilder = new ShareLinkContent.Builder();
        linkBuilder.setContentTitle(getString(R.string.app_name));
        linkBuilder.setContentDescription(getString(R.string.invite_emial_text));
        linkBuilder.setContentUrl(Uri.parse(getString(R.string.facebook_redirect_url)));
        linkBuilder.setImageUrl(Uri.parse(getString(R.string.facebook_image_url)));
        // Built once; every timeline share posts this same content.
        shareLinkContent = linkBuilder.build();

        timelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // shareLink either shows the dialog or shows a toast; the activity is then
                // finished whichever happened.
                shareLink();
                pendingAction = PendingAction.POST_TIMELINE.ordinal();
                finish();
            }
        });

        privateMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String packageName = "com.facebook.orca";

                // If the package is installed, plain text goes to that package only; otherwise its
                // store listing opens.
                if(isPackageInstalled(packageName)){
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.setPackage("com.facebook.orca");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_emial_text));
                    // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target at the
                    // top rather than stacking a new one.
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(sendIntent);

                }else{
                    try {
                        // openUrl lets ActivityNotFoundException escape when nothing handles the
                        // market: scheme, and the catch then falls back to the web listing.
                        openUrl("market://details?id=" + packageName);
                    } catch (ActivityNotFoundException anfe) {
                        openUrl("http://play.google.com/store/apps/details?id=" + packageName);
                    }
                }
                // Reached on every path, so the activity closes once the intent has been launched.
                finish();
            }
        });

        inviteNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // If this token check holds, no login happens: the invite dialog is shown when
                // possible, otherwise the user sees a toast, and the activity closes.
                if(!(AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired())){
                    if (AppInviteDialog.canShow()) {
                        AppInviteDialog.show(FacebookSharingActivity.this, appInviteContent);
                    } else {
                        ToastUtil.showToast("Invitation cannot be sent.");
                    }
                    finish();
                    return;
                }

                // No valid token: the action is recorded first, so that when the login result
                // returns through onActivityResult the login callback shows the invite.
                pendingAction = PendingAction.SEND_PRIVATE_NOTIFICATION.ordinal();
                LoginManager.getInstance().logInWithReadPermissions(FacebookSharingActivity.this, Arrays.asList(new String[]{"public_profile", "user_friends", "email"}));
            }
        });
    }

    final void shareLink() {
        // Checks whether the dialog can show link content at all before trying to show it.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(shareLinkContent);
        } else {
            ToastUtil.showToast(getString(R.string.share_dialog_loading_failed));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding here is the only route by which share and login results reach their
        // callbacks.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true exactly when getPackageInfo succeeds; NameNotFoundException means the package
     * is absent.
     */
    final boolean isPackageInstalled(String packagename) {
        PackageManager pm = getApplicationContext().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    final void openUrl(String Url) {
        // Builds a VIEW intent for the parsed URI; no handler is caught here, so startActivity's
        // ActivityNotFoundException reaches the caller.
        Intent viewIntent = new Intent("android.intent.action.VIEW",
                Uri.parse(Url));
        startActivity(viewIntent);
    }
}
