/*
 * Parses the geo-IP service's JSON reply and passes its country_code field to the callback,
 * lowercased. A reply that is not JSON, has no country_code, or has an empty one becomes an
 * onCountryCodeError call instead.
 */
package com.elvalio.itelmobiledialer.dialer.starter;

import android.text.TextUtils;

import com.android.volley.Response;

import org.json.JSONObject;

final class CountryCodeResponseListener implements Response.Listener {

    final CountryCodeResolver.CountryCodeCallback callback;

    CountryCodeResponseListener(CountryCodeResolver.CountryCodeCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(Object response) {
        String responseString = (String)response;
        try {
            CountryCodeResolver.LOG.log("getCountryCodeByIP onResponse");
            CountryCodeResolver.LOG.log(responseString);
            // Throws JSONException for a non-JSON body, which the catch below turns into an error
            // callback.
            JSONObject jsonObject = new JSONObject(responseString);

            // it is a json response, so parse the json to find
            // value country_code, as follows:
            String countryCode = jsonObject.getString("country_code");

            if (TextUtils.isEmpty(countryCode)) {
                callback.onCountryCodeError("country code not found");
                return;
            }
            callback.onCountryCodeFound(countryCode.toLowerCase());
        } catch (Exception e) {
            callback.onCountryCodeError(e.getLocalizedMessage());
            CountryCodeResolver.LOG.logException(e);
            e.printStackTrace();
        }
    }
}
