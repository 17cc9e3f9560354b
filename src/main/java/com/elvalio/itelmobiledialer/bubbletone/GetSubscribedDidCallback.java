/*
 * Handles the reply to the getSubscribedDID lookup. It hides progress and clears
 * FIRST_REQUEST_MADE_FOR_DID on both success and failure, and when the server lists a DID it
 * stores that number as not yet activated and updates the forwarding UI.
 */
package com.elvalio.itelmobiledialer.bubbletone;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.api.ResponseCallback;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetSubscribedDidCallback implements ResponseCallback {
    final DidForwardManager manager;

    public GetSubscribedDidCallback(DidForwardManager didForwardManager) {
        manager = didForwardManager;
    }

    @Override
    public final void onSuccess(String response) {
        ToastUtil.logDebug("APIGetSubscribedDID onSuccess");
        manager.view.hideProgress();
        PreferenceStore.putBoolean("FIRST_REQUEST_MADE_FOR_DID", false);

        try {
            JSONObject json = new JSONObject(response);
            String statusCode = json.getString("statusCode");
            // Only statusCode "0" with a non-empty didInfo array changes state; another code or an
            // empty array leaves the stored DID as it was and shows nothing.
            if (statusCode.equals("0")) {
                JSONArray didInfo = json.getJSONArray("didInfo");
                if (didInfo.length() > 0) {
                    // Only the first entry is kept; any further DIDs in the array are ignored.
                    JSONObject firstDid = didInfo.getJSONObject(0);
                    PreferenceStore.putString("KEY_DID_NUMBER", firstDid.getString("didNo"));
                    PreferenceStore.putBoolean("KEY_DID_NUMBER_ACTIVATED", false);
                    manager.view.updateForwardUi(true);
                }
            }
        } catch (JSONException e) {
            // A missing field or a non-JSON reply shows the same activation-failed toast as a
            // request failure.
            manager.activity.runOnUiThread(new ShowToastRunnable(manager, AppContextHolder.context.getString(R.string.all_calls_in_bubbletone_activation_failed)));
            ToastUtil.logDebug("APIGetSubscribedDID didNo: " + e);
            e.printStackTrace();
        }
    }

    @Override
    public final void onFailed(String failureReason) {
        manager.view.hideProgress();
        manager.activity.runOnUiThread(new ShowToastRunnable(manager, AppContextHolder.context.getString(R.string.all_calls_in_bubbletone_activation_failed)));

        PreferenceStore.putBoolean("FIRST_REQUEST_MADE_FOR_DID", false);
        ToastUtil.logDebug("APIGetSubscribedDID onFailed");
    }
}
