/*
 * Sends the given parameters to a nonce URL through Ion, waits for the reply, and returns the
 * "nonce" value from its key=value body. It reuses the IonFileTransfer singleton's timeout, debug
 * flag and parser, and the context stored by IonFileTransfer.init.
 */
package com.elvalio.api.fileApi;

import android.util.Log;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * fetches nonce from server through the Ion library
 */

final class NonceFetcher {

    private static String tag = "NONCE";

    /**
     * Fetches and returns nonce
     *
     * @param requestUrl    nonce url
     * @param urlParameters requested params to nonce server
     * @return nonce
     */
    static String fetchNonce(String requestUrl, Map<String, String> urlParameters) {
        try {
            IonFileTransfer transfer = IonFileTransfer.getInstance();
            Log.i(transfer.tag, "String req url : " + requestUrl);
            Builders.Any.B request = Ion.with(IonFileTransfer.context).load(requestUrl).setTimeout(transfer.timeout);
            if (urlParameters != null) {
                for (String key : urlParameters.keySet()) {
                    Log.i(transfer.tag, "String req param : " + key + " = " + urlParameters.get(key));
                    request.setBodyParameter(key, urlParameters.get(key));
                }
            }
            Future<String> stringFuture = request.asString();
            // get() blocks the calling thread until the request completes. Any failure, including
            // a reply without a "nonce" key, goes to the catch below.
            String nonceString = stringFuture.get();
            nonceString = nonceString.trim();
            if (transfer.debug)
                Log.i(transfer.tag, String.valueOf(nonceString));
            String result = IonFileTransfer.parseKeyValueResponse(nonceString);
            JSONObject nonce = new JSONObject(result);
            return nonce.getString("nonce");
        } catch (Exception e) {
            //reporting nonce error.
            Log.i(tag, "Exception", e);
            // Callers get null, not an exception, for every failure, so they must check for null.
            return null;
        }
    }

}
