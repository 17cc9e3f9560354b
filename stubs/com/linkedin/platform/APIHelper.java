/*
 * One shared helper whose request class posts a JSON body with a bearer token, and whose two
 * listener classes pass the outcome to an ApiListener.
 */
package com.linkedin.platform;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the LinkedIn SDK (not served): a JSON POST to LinkedIn's REST API with the
 * session's token, its result handed to an ApiListener.
 */
public class APIHelper {
    public static final String TAG = APIHelper.class.getSimpleName();
    private static APIHelper instance;

    public static synchronized APIHelper getInstance(Context context) {
        if (instance == null) {
            instance = new APIHelper();
        }
        return instance;
    }

    /** A POST of the JSON body, authorized by the token. */
    public static class JsonRequest extends JsonObjectRequest {
        private final String token;

        public JsonRequest(APIHelper helper, String url, JSONObject body, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener, String token) {
            super(Method.POST, url, body, listener, errorListener);
            this.token = token;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("x-li-format", "json");
            return headers;
        }
    }

    public static class SuccessListener implements Response.Listener<JSONObject> {
        private final ApiListener listener;

        public SuccessListener(APIHelper helper, ApiListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResponse(JSONObject response) {
            listener.onApiSuccess();
        }
    }

    public static class FailureListener implements Response.ErrorListener {
        private final ApiListener listener;

        public FailureListener(APIHelper helper, ApiListener listener) {
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            listener.onApiError(new LIApiError(String.valueOf(error.getMessage()), error));
        }
    }
}
