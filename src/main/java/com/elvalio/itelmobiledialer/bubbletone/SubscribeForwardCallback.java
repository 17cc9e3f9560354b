/*
 * Handles the reply to subscribeForwardDID. A reply with a didNo stores that number as not yet
 * activated, shows the success toast and opens the activation dialog, while a parse error or a
 * request failure shows the activation-failed toast.
 */
package com.elvalio.itelmobiledialer.bubbletone;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.api.ResponseCallback;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class SubscribeForwardCallback implements ResponseCallback {
    final DidForwardManager manager;

    public SubscribeForwardCallback(DidForwardManager didForwardManager) {
        manager = didForwardManager;
    }

    @Override
    public final void onSuccess(String response) {
        ToastUtil.logDebug("subscribeForwardDID onSuccess");
        manager.view.hideProgress();
        try {
            JSONObject json = new JSONObject(response);
            // No statusCode is checked: any JSON reply carrying didNo counts as success, and one
            // without it throws JSONException into the failure branch.
            String didNo = json.getString("didNo");

            ToastUtil.logDebug("subscribeForwardDID didNo: " + didNo);
            PreferenceStore.putString("KEY_DID_NUMBER", didNo);
            PreferenceStore.putBoolean("KEY_DID_NUMBER_ACTIVATED", false);

            manager.activity.runOnUiThread(new ShowToastRunnable(manager, AppContextHolder.context.getString(R.string.all_calls_in_bubbletone_activation_successful)));
            // This call and the toast above both reach runOnUiThread from the same thread, so the
            // toggle refresh and the toast run before the dialog is built.
            manager.showActivationDialog(didNo);
        } catch (JSONException e) {
            manager.activity.runOnUiThread(new ShowToastRunnable(manager, AppContextHolder.context.getString(R.string.all_calls_in_bubbletone_activation_failed)));

            ToastUtil.logDebug("subscribeForwardDID didNo: " + e);
            e.printStackTrace();
        }
    }

    @Override
    public final void onFailed(String failureReason) {
        manager.view.hideProgress();
        manager.activity.runOnUiThread(new ShowToastRunnable(manager, AppContextHolder.context.getString(R.string.all_calls_in_bubbletone_activation_failed)));

        // refreshForwardToggle runs here and again when the posted ShowToastRunnable runs.
        manager.view.refreshForwardToggle();
        ToastUtil.logDebug("subscribeForwardDID onFailed");

    }
}
