/*
 * Fetches GIF results with Volley and turns the JSON into GifItems. getInstance lazily creates one
 * client, whose request queue is made on the first search. release stops that queue and drops the
 * client, so the next getInstance builds both again. searchGifs builds the request URL and parse
 * reads each result's tinygif entry; the listener gets the list, or nothing on any failure.
 */
package com.elvalio.itelmobiledialer.ims.tenor;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.ims.tenor.tools.model.Media;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Searches the GIF service (its address is the GIF_SEARCH_URL setting): a query searches, no
 * query gives the trending GIFs. Each result's small GIF is the one sent.
 */
public final class TenorClient {
    private static final TagLogger LOGGER = new TagLogger("TenorGif");
    private static TenorClient instance;
    private RequestQueue requestQueue;

    public static TenorClient getInstance() {
        if (instance == null) {
            instance = new TenorClient();
        }
        return instance;
    }

    /** Stops the requests still running; the next search starts afresh. */
    public static void release() {
        if (instance != null && instance.requestQueue != null) {
            instance.requestQueue.stop();
        }
        instance = null;
    }

    /** A failed search delivers nothing, and the placeholders stay. */
    public void searchGifs(Context context, String query, GifResultListener listener) {
        if (requestQueue == null) {
            // The application context keeps the queue from holding on to the calling activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        String base = PreferenceStore.getString("GIF_SEARCH_URL", "https://g.tenor.com/v1");
        // E.g. the query "cat" appends the path segment search and the parameters limit=20 and
        // q=cat to the base; a null query appends trending and only limit=20.
        Uri.Builder url = Uri.parse(base).buildUpon().appendPath(query == null ? "trending" : "search").appendQueryParameter("limit", "20");
        if (query != null) {
            url.appendQueryParameter("q", query);
        }
        requestQueue.add(new StringRequest(url.toString(), response -> {
            try {
                // Volley delivers this on the main thread. A parse error is logged, and the
                // listener is not called.
                listener.onGifsLoaded(parse(response));
            } catch (Exception e) {
                LOGGER.logException(e);
            }
        }, error -> LOGGER.error("search failed: " + error)));
    }

    /** results[].media[0].tinygif: its url and dims. */
    private static ArrayList<GifItem> parse(String response) throws Exception {
        ArrayList<GifItem> gifs = new ArrayList<>();
        JSONArray results = new JSONObject(response).getJSONArray("results");
        Gson gson = new Gson();
        for (int i = 0; i < results.length(); i++) {
            // Only the first media entry of each result is read. A result missing any of these
            // keys throws, and the whole response is dropped.
            JSONObject tinyGif = results.getJSONObject(i).getJSONArray("media").getJSONObject(0).getJSONObject("tinygif");
            Media media = gson.fromJson(tinyGif.toString(), Media.class);
            GifItem gif = new GifItem();
            gif.url = media.getUrl();
            gif.width = media.getWidth();
            gif.height = media.getHeight();
            gifs.add(gif);
        }
        return gifs;
    }
}
