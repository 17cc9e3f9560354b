/*
 * Turns call forwarding to the user's DID on and off. It sends subscribe, lookup and unsubscribe
 * requests through ApiClient, keeps the returned DID in PreferenceStore, and shows dialogs that
 * copy an MMI code to the clipboard and dial it once the phone permission is granted. The hosting
 * activity both owns the dialogs and, as ForwardView, receives progress and toggle updates.
 * Subscribe replies go to SubscribeForwardCallback, which opens the activation dialog, and a
 * successful unsubscribe opens the deactivation dialog. Toasts go through ShowToastRunnable, which
 * also refreshes the toggle.
 */
package com.elvalio.itelmobiledialer.bubbletone;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.api.ResponseCallback;
import com.elvalio.itelmobiledialer.api.ApiClient;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.permissions.PermissionDialogActivity;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class DidForwardManager {
    /**
     * The same object as activity, seen through ForwardView; the callbacks in this package call it
     * for progress and toggle state.
     */
    public ForwardView view;
    AppCompatActivity activity;

    public DidForwardManager(AppCompatActivity appCompatActivity) {
        activity = appCompatActivity;
        // The cast makes construction throw ClassCastException when the activity does not
        // implement ForwardView.
        view = (ForwardView) appCompatActivity;
    }

    /**
     * Asks the server to forward this user's calls to their DID. ApiClient posts every
     * forwarding request to forwardingUrl (ProfileManager.countryForwardingUrl).
     */
    public final void subscribeForwardDid(String forwardingUrl) {
        view.showProgress();
        HashMap<String, String> params = new HashMap<String, String>();
        // Only the request type is sent; SubscribeForwardCallback hides the progress shown above
        // and handles the reply.
        params.put("requestType", "subscribeForwardDID");
        ApiClient.getInstance().sendRequest(params, new SubscribeForwardCallback(this));
    }

    /** Looks up the DID already subscribed for forwarding, if any. */
    public final void getExistingNumber(String forwardingUrl) {
        view.showProgress();
        HashMap<String, String> params = new HashMap<String, String>();
        // GetSubscribedDidCallback hides the progress and, if the server lists a DID, stores the
        // first one.
        params.put("requestType", "getSubscribedDID");
        ApiClient.getInstance().sendRequest(params, new GetSubscribedDidCallback(this));
    }

    /**
     * Unsubscribes the DID stored under KEY_DID_NUMBER, and on success clears the stored number
     * and activated flag before offering the code that cancels forwarding.
     */
    public final void unsubscribeForwardDid() {
        view.showProgress();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("requestType", "unsubscribeForwardDID");
        params.put("didNo", PreferenceStore.getString("KEY_DID_NUMBER", ""));

        ApiClient.getInstance().sendRequest(params, new ResponseCallback() {
            @Override
            public final void onSuccess(String response) {
                ToastUtil.logDebug("UnSubscriberForwardDID onSuccess");
                view.hideProgress();
                try {
                    Log.d("DIDTEST", "UnSubscriberForwardDID :" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    // Only statusCode "0" counts as success; any other code just hides the
                    // progress, with no toast, and keeps the stored DID. A missing statusCode or a
                    // non-JSON reply throws JSONException and shows the failure toast below.
                    if (jsonObject.getString("statusCode").equals("0")) {
                        view.updateForwardUi(false);
                        PreferenceStore.putString("KEY_DID_NUMBER", "");
                        PreferenceStore.putBoolean("KEY_DID_NUMBER_ACTIVATED", false);

                        // ShowToastRunnable also calls view.refreshForwardToggle() before it shows the
                        // toast.
                        activity.runOnUiThread(new ShowToastRunnable(DidForwardManager.this, AppContextHolder.context.getString(R.string.all_calls_in_bubbletone_deactivation_successful)));
                        // The stored DID is already cleared when this dialog appears, so declining
                        // it does not bring the number back.
                        showDeactivationDialog();
                    }
                } catch (JSONException e) {
                    Log.d("DIDTEST", "JSONException :" + e);
                    activity.runOnUiThread(new ShowToastRunnable(DidForwardManager.this, AppContextHolder.context.getString(R.string.all_calls_in_bubbletone_deactivation_failed)));

                    ToastUtil.logDebug("subscribeForwardDID didNo: " + e);
                    e.printStackTrace();
                }
            }

            @Override
            public final void onFailed(String failureReason) {
                Log.d("DIDTEST", "onFailed :" + failureReason);
                ToastUtil.logDebug("subscribeForwardDID onFailed");

                view.hideProgress();
                activity.runOnUiThread(new ShowToastRunnable(DidForwardManager.this, AppContextHolder.context.getString(R.string.all_calls_in_bubbletone_deactivation_failed)));
            }
        });
    }

    public final void showActivationDialog(final String didNumber) {
        // The dialog is built on the UI thread because SubscribeForwardCallback calls this from
        // its response handler.
        activity.runOnUiThread(() -> buildActivationDialog(didNumber));
    }

    private void buildActivationDialog(final String didNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.request_this_number);
        // Not cancelable, so back or an outside tap cannot close it; the user has to choose Yes or
        // No.
        builder.setCancelable(false);

        // MMI code that forwards all calls to the given number
        final String mmiCode = "**21*+" + didNumber + "#";
        // The code is also put on the clipboard so it can be dialled by hand; for didNumber 12345
        // the text is **21*+12345#.
        copyToClipboard(mmiCode);

        String getCallMsg = mmiCode + " " + AppContextHolder.context.getString(R.string.ussd_command_successful);
        builder.setMessage(getCallMsg);
        // Yes marks forwarding pending, asks for the phone permission so CallPermissionCallback
        // can dial the code, sends the local broadcast and shows progress that this dialog never
        // hides.
        builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                DidForwardManager.this.view.updateForwardUi(true);
                PermissionDialogActivity.requestPermission(PermissionDialogActivity.PermissionType.Phone, new CallPermissionCallback(DidForwardManager.this, mmiCode));
                // The dialer service asks the switch for the DID forward call; its answer marks the number activated.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("requesttype", "didForwardCallRunnable"));
                view.showProgress();
            }
        });
        // No also passes true, so the UI shows the same state whichever button is pressed; only
        // the dialling, broadcast and progress are skipped.
        builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                DidForwardManager.this.view.updateForwardUi(true);
            }
        });
        builder.create().show();
    }

    public final void showDeactivationDialog() {
        // Posted to the UI thread because it is reached from the unsubscribe response handler.
        activity.runOnUiThread(() -> buildDeactivationDialog());
    }

    private void buildDeactivationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.request_this_number);

        // MMI code that cancels all call forwarding
        final String mmiCode = "##002#";
        copyToClipboard(mmiCode);

        builder.setCancelable(false);
        builder.setMessage(mmiCode + " " + AppContextHolder.context.getString(R.string.ussd_command_unsuccessful));
        // Yes refreshes the toggle and, once the phone permission is granted, dials ##002#; No
        // only closes the dialog.
        builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                DidForwardManager.this.view.refreshForwardToggle();
                PermissionDialogActivity.requestPermission(PermissionDialogActivity.PermissionType.Phone, new CallPermissionCallback(DidForwardManager.this, mmiCode));
            }
        });
        builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void copyToClipboard(final String text) {
        // Before Honeycomb only the legacy text ClipboardManager exists; later versions take a
        // ClipData, here a plain-text clip labelled MMICODE. "clipboard" is the value of
        // Context.CLIPBOARD_SERVICE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ((ClipboardManager) activity.getSystemService("clipboard")).setText(text);
            return;
        }
        ((android.content.ClipboardManager) activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("MMICODE", text));
    }

    /**
     * Implemented by the hosting activity; updateForwardUi receives true from the activation
     * dialog and the lookup, and false after a successful unsubscribe.
     */
    public interface ForwardView {
        void updateForwardUi(boolean pending);

        void refreshForwardToggle();

        void showProgress();

        void hideProgress();
    }
}
