/*
 * Shows GIF search results in a single horizontal row and sends the tapped GIF into the chat as a
 * text message carrying its size and URL. The first load passes a null query to TenorClient, and
 * non-empty queries delivered through onString reload the row without being stored. Each load
 * shows twenty empty GifItem placeholders until the client's callback supplies real results.
 * Glide's memory category is HIGH between onCreate and onDestroy.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.stickers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.StringCallback;
import com.elvalio.itelmobiledialer.ims.tenor.GifAdapter;
import com.elvalio.itelmobiledialer.ims.tenor.GifItem;
import com.elvalio.itelmobiledialer.ims.tenor.GifResultListener;
import com.elvalio.itelmobiledialer.ims.tenor.TenorClient;
import com.elvalio.itelmobiledialer.util.TagLogger;

import java.util.ArrayList;

public final class TenorGifFragment extends Fragment implements StringCallback{

    private static final TagLogger LOGGER = new TagLogger("TenorGif");
    private static TenorGifFragment instance = null;
    RecyclerView recyclerView;
    GifAdapter adapter;

    public static TenorGifFragment getInstance() {
        if (instance == null){
            instance = new TenorGifFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Glide.get(getActivity()).setMemoryCategory(MemoryCategory.HIGH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tenor_fragment_layout, container, false);
        recyclerView = view.findViewById(R.id.rvGifList);
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(1, RecyclerView.HORIZONTAL);

        recyclerView.setLayoutManager(manager);
        adapter = new GifAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        adapter.onGifClickListener = TenorGifFragment::sendGif;

        // The null query is passed unchanged to searchGifs for the first results.
        loadGifs(null);
        return view;
    }

    private static void sendGif(GifItem gifItem) {

        // Uses the same text format as stickers with an animated_gif: prefix, for example
        // animated_gif:{{w=220;h=124;LINK=<url>}}.
        ChatController.getInstance().sendText("animated_gif:{{w="+gifItem.width+";h="+gifItem.height+";LINK="+gifItem.url+"}}");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        TenorClient.getInstance();
        TenorClient.release();

        Glide.get(getActivity()).setMemoryCategory(MemoryCategory.NORMAL);
    }

    private void loadGifs(String query) {

        // placeholders shown until the results arrive
        int stickerCount = 20;
        // Twenty placeholders are shown at once, and onGifsLoaded swaps in the fetched list.
        ArrayList<GifItem> stickers = new ArrayList<>(stickerCount);
        for (int i = 0; i < stickerCount; i++) {
            stickers.add(new GifItem());
        }
        adapter.setGifs(stickers);
        TenorClient tenorClient = TenorClient.getInstance();
        tenorClient.searchGifs(getActivity(), query, new GifResultListener() {
            @Override
            public void onGifsLoaded(ArrayList<GifItem> gifs) {
                adapter.setGifs(gifs);
            }
        });
    }

    @Override
    public void onString(String s) {
        // Null or empty text keeps the current results. Unlike the sticker search, the query is
        // not saved.
        if (!TextUtils.isEmpty(s)){
            loadGifs(s);
        }
    }
}
