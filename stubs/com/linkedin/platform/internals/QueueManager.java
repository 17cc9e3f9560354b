package com.linkedin.platform.internals;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Stand-in for the LinkedIn SDK (not served): one Volley queue for its requests.
 */
public class QueueManager {
    private static QueueManager instance;
    private final RequestQueue requestQueue;

    private QueueManager(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized QueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new QueueManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
