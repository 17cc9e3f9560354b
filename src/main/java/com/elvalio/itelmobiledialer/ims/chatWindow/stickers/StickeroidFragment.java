/*
 * Shows online stickers in a single horizontal row and sends the tapped one into the chat as a
 * text message encoding its size and image URL. When the view is built, it loads results for the
 * query held by StickerCatalog. Later queries arrive through onString; non-empty ones are saved in
 * preferences and reloaded. Each load first fills the adapter with empty placeholder stickers,
 * then replaces them when StickerRepository calls back. Glide's memory category is raised in
 * onCreate and set back to NORMAL in onDestroy.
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
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.StringCallback;
import com.elvalio.itelmobiledialer.ims.sticker.Sticker;
import com.elvalio.itelmobiledialer.ims.sticker.StickerAdapter;
import com.elvalio.itelmobiledialer.ims.sticker.StickerCatalog;
import com.elvalio.itelmobiledialer.ims.sticker.StickerLoadListener;
import com.elvalio.itelmobiledialer.ims.sticker.StickerRepository;
import com.elvalio.itelmobiledialer.util.TagLogger;

import java.util.ArrayList;

public final class StickeroidFragment extends Fragment implements StringCallback {

    private static final TagLogger LOGGER = new TagLogger("Stickroid");
    private static StickeroidFragment instance = null;
    RecyclerView recyclerView;
    StickerAdapter adapter;

    public static StickeroidFragment getInstance() {
        if (instance == null){
            instance = new StickeroidFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // HIGH lets Glide use a larger memory cache while this fragment exists, and onDestroy
        // restores NORMAL.
        Glide.get(getActivity()).setMemoryCategory(MemoryCategory.HIGH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stickeroid_fragment_layout, container, false);
        recyclerView = view.findViewById(R.id.rvStickerList);
        // A span count of 1 with HORIZONTAL orientation gives one scrolling row.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(1, RecyclerView.HORIZONTAL);

        recyclerView.setLayoutManager(manager);
        adapter = new StickerAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        String searchQuery = StickerCatalog.getSearchQuery();
        loadStickers(searchQuery);

        adapter.listener = StickeroidFragment::sendSticker;

        return view;
    }

    private static void sendSticker(Sticker sticker) {

        // The message is plain text, for example width 200 and height 150 give
        // sticker:{{w=200;h=150;LINK=<url>}}.
        ChatController.getInstance().sendText("sticker:{{w=" + sticker.width + ";h=" + sticker.height + ";LINK=" + sticker.imageUrl + "}}");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Glide.get(getActivity()).setMemoryCategory(MemoryCategory.NORMAL);
    }

    private void loadStickers(String searchQuery) {

        // placeholders shown until the results arrive
        int stickerCount = 20;
        // Twenty blank Sticker objects fill the row at once, and the callback replaces the whole
        // list with the fetched one.
        ArrayList<Sticker> stickers = new ArrayList<>(stickerCount);
        for (int i = 0; i < stickerCount; i++) {
            stickers.add(new Sticker());
        }
        adapter.setStickers(stickers);

        StickerRepository repository = StickerRepository.getInstance(getActivity());
        repository.fetchStickers(searchQuery, new StickerLoadListener() {
            @Override
            public void onStickersLoaded(ArrayList<Sticker> stickers) {
                adapter.setStickers(stickers);
            }
        });
    }

    @Override
    public void onString(String s) {
        // Null or empty text is ignored. Otherwise the query is stored under
        // KEY_LAST_STICKER_SEARCH before the reload.
        if (!TextUtils.isEmpty(s)){
            PreferenceStore.putString("KEY_LAST_STICKER_SEARCH", s);
            loadStickers(s);
        }
    }
}
