/*
 * Finds the user's country and stores its dialing code through AppPrefs.setUserCountryCode, trying
 * the SIM's ISO code first, then the network's, then a geo-IP web lookup. Each ISO code is
 * lowercased and looked up with CountryCodes.indexOfIso, and the index picks the matching entry in
 * CountryCodes.codes, which is parsed to an int. The IP path is asynchronous: detectCountryCode
 * queues a Volley request and returns, and the anonymous callback stores the code later, when
 * CountryCodeResponseListener or CountryCodeErrorListener calls it. The method's return value is
 * always null, so callers get the result only through AppPrefs.
 */
package com.elvalio.itelmobiledialer.dialer.starter;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.network.RequestQueueManager;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.TagLogger;

final class CountryCodeResolver {
    /**
     * Shared with CountryCodeResponseListener, which logs the raw geo-IP response through it.
     */
    static final TagLogger LOG = new TagLogger("CountryCodeSetter");

    /**
     * Each listener makes one call per response: onCountryCodeFound with a non-empty lowercased
     * ISO code, or onCountryCodeError with a message.
     */
    interface CountryCodeCallback{
        void onCountryCodeFound(String countryCode);
        void onCountryCodeError(String msg);
    }

    static String detectCountryCode(Context context) {
        try {
            // The null guard turns a missing TelephonyManager into a null ISO code, so the network
            // and then IP fallbacks are tried instead of throwing.
            TelephonyManager tm = ((TelephonyManager) context.getSystemService("phone"));
            String countryCodeBySim = tm != null ? tm.getSimCountryIso() : null;
            LOG.log("countryCodeBySim = " + countryCodeBySim );
            // isEmpty treats both null and "" as missing, so either one moves on to the next
            // source.
            if (TextUtils.isEmpty(countryCodeBySim)) {
                TelephonyManager tm2 = ((TelephonyManager) context.getSystemService("phone"));
                String countryCodeByNetwork = tm2 != null ? tm2.getNetworkCountryIso() : null;
                LOG.log("countryCodeByNetwork = " + countryCodeByNetwork);

                if (TextUtils.isEmpty(countryCodeByNetwork)) {

                    // country code by IP
                    CountryCodeCallback callback = new CountryCodeCallback() {
                        @Override public void onCountryCodeFound(String countryCode) {
                            LOG.log("getCountryCodeByIP " + countryCode);
                            // Every lookup lowercases the ISO code first.
                            int index = CountryCodes.indexOfIso(countryCode.toLowerCase());
                            // indexOfIso gives -1 when the ISO code is not in the table; then
                            // nothing is stored and the earlier saved code stays.
                            if (index != -1){
                                LOG.log("getCountryCodeByIP " + CountryCodes.codes[index]);
                                // This runs later, on the Volley response, so the
                                // NumberFormatException catch in detectCountryCode does not cover
                                // this parse.
                                AppPrefs.setUserCountryCode(Integer.parseInt(CountryCodes.codes[index]));
                            }else{
                                LOG.log("country nai");
                            }
                        }
                        @Override public void onCountryCodeError(String msg) {
                            LOG.log("getCountryCodeByIP onFailed " + msg);
                        }
                    };

                    // The geo-IP service's address is a setting (DialerPref geoip_url).
                    String apiUrl = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("geoip_url", "https://freegeoip.net/json/");
                    // The app's one request queue serves every call that reaches the IP lookup.
                    RequestQueue requestQueue = RequestQueueManager.getInstance(context).getRequestQueue();
                    // With only a URL, StringRequest sends a GET; both listeners get the same
                    // callback, so success and failure end in one place.
                    StringRequest countryRequest = new StringRequest(apiUrl,
                            new CountryCodeResponseListener(callback),
                            new CountryCodeErrorListener(callback));

                    // add only queues the request and returns at once; the callback runs after
                    // detectCountryCode has returned.
                    requestQueue.add(countryRequest);

                } else {
                    int index = CountryCodes.indexOfIso(countryCodeByNetwork.toLowerCase());
                    if (index != -1){
                        LOG.log("countryCodeByNetwork " + CountryCodes.codes[index]);
                        AppPrefs.setUserCountryCode(Integer.parseInt(CountryCodes.codes[index]));
                    }else{
                        LOG.log("country nai");
                    }
                }

            } else {

                int index = CountryCodes.indexOfIso(countryCodeBySim.toLowerCase());
                if (index != -1){
                    LOG.log("countryCodeBySim " + CountryCodes.codes[index]);
                    AppPrefs.setUserCountryCode(Integer.parseInt(CountryCodes.codes[index]));
                }else{
                    LOG.log("country nai");
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }
}
