/*
 * Fetches sticker lists over HTTP through one shared Volley request queue and parses each JSON
 * array element into a Sticker, keeping only the valid ones. Results reach the caller through
 * StickerLoadListener from Volley's response callbacks rather than as a return value. If parsing a
 * successful response throws, the exception is logged and the listener is not called.
 */
package com.elvalio.itelmobiledialer.ims.sticker;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elvalio.itelmobiledialer.util.TagLogger;

import java.util.ArrayList;

import org.json.JSONArray;

public final class StickerRepository {
  private static StickerRepository instance = null;
  private RequestQueue requestQueue;
  private static final TagLogger logger = new TagLogger("Stickroid");

  /**
   * Creates the instance lazily on the first call. Later calls ignore their context and reuse the
   * first queue.
   */
  public static StickerRepository getInstance(Context context) {
    if (instance == null) {
      instance = new StickerRepository(context);
    }
    return instance;
  }

  private StickerRepository(Context context) {
     requestQueue = Volley.newRequestQueue(context);
  }

  public void fetchStickers(
      String query,
      final StickerLoadListener listener) {
    // Declared final so both callbacks can fill it. A fresh list is made for each call, so results
    // of different queries are not mixed.
    final ArrayList<Sticker> stickers = new ArrayList<>();
    String url = StickerCatalog.buildUrl(query);
    logger.info(url);

    StringRequest request = new StringRequest(
        url,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            try {
              JSONArray data = new JSONArray(response);
              for (int i = 0; i < data.length(); i++) {
                Sticker sticker = new Sticker(data.getJSONObject(i));
                if (sticker.valid) {
                  stickers.add(sticker);
                }
              }
              listener.onStickersLoaded(stickers);
            } catch (Exception e) {
              logger.error("Exception");
              logger.logException(e);
              e.printStackTrace();
              String message = e.getLocalizedMessage();
            }
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            if(error != null) {
              try {
                // On error, the body of the error response is parsed as the same sticker array. A
                // missing network response throws here and lands in the catch below, which only
                // logs it.
                String json = new String(error.networkResponse.data, "utf-8");
                JSONArray data = new JSONArray(json);
                for (int i = 0; i < data.length(); i++) {
                  Sticker sticker = new Sticker(data.getJSONObject(i));
                  if (sticker.valid) {
                    stickers.add(sticker);
                  }
                  listener.onStickersLoaded(stickers);
                }
                logger.error(json);
              } catch (Exception e) {
                e.printStackTrace();
                logger.error(e.getLocalizedMessage());
              }
            } else {
              logger.error("onErrorResponse");
              logger.error(error.getLocalizedMessage());
              String message = error.getLocalizedMessage();
            }
          }
        });
    requestQueue.add(request);
  }
}
