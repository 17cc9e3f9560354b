/*
 * Reports any failed Volley country lookup to the shared callback as an error with a fixed
 * message; the VolleyError's details are not passed on.
 */
package com.elvalio.itelmobiledialer.dialer.starter;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class CountryCodeErrorListener implements Response.ErrorListener {

    final CountryCodeResolver.CountryCodeCallback callback;

    CountryCodeErrorListener(CountryCodeResolver.CountryCodeCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        callback.onCountryCodeError("got Error response");
    }
}
