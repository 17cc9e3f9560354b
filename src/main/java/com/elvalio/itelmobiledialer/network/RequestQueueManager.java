package com.elvalio.itelmobiledialer.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Custom Volley RequestQueue manager
 */
public final class RequestQueueManager {
    private static RequestQueueManager instance;
    private static Context appContext;
    private RequestQueue requestQueue;

    private RequestQueueManager(Context context) {
        appContext = context.getApplicationContext();
        requestQueue = getRequestQueue();
    }

    /**
     * Only the application context of the first caller's context is kept. Context arguments from later calls are ignored.
     */
    public static synchronized RequestQueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueManager(context);
        }
        return instance;
    }

    public final RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built lazily from the application context of the context passed to the first
            // getInstance call.
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }
}
