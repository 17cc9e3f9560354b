package com.elvalio.itelmobiledialer.ims.tenor;

import java.util.ArrayList;

/**
 * Receives the GIFs a search found, on the main thread.
 */
public interface GifResultListener {
    void onGifsLoaded(ArrayList<GifItem> gifs);
}
