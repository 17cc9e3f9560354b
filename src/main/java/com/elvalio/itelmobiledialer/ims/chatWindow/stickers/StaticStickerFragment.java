/*
 * Shows the built-in stickers in a four-column grid and sends the name of the tapped one to the
 * chat. onViewCreated reads every name from StickerLibrary and pairs each with its drawable
 * resource id. It then hands that list to the inner adapter, whose view holders load each image
 * with Glide and forward clicks to ChatController. getInstance returns a single fragment object
 * kept in a static field.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.stickers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.StickerLibrary;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

import java.util.ArrayList;
import java.util.List;

public final class StaticStickerFragment extends Fragment{

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static Fragment instance = null;
    RecyclerView recyclerView;
    StaticStickerAdapter adapter;

    public static Fragment getInstance() {
        if (instance == null){
            instance = new StaticStickerFragment();
        }
        return instance;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.static_stickers_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.rvStickers);
        GridLayoutManager manager = new GridLayoutManager(getActivity(),4);

        recyclerView.setLayoutManager(manager);
        List<StaticSticker> stickers = new ArrayList<>();
        // The names are copied into a new list before the loop, so it iterates over a snapshot
        // rather than StickerLibrary's own collection.
        List<String> list = new ArrayList<>(StickerLibrary.getStickerNames());
        for (String item : list) {
            stickers.add(new StaticSticker(item, StickerLibrary.getStickerResourceId(item)));
        }

        adapter = new StaticStickerAdapter(stickers);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Pairs the name, which is what gets sent, with the resource id, which is used only for
     * display.
     */
    public class StaticSticker{
        String name;
        int resourceId;

        StaticSticker(String name,int resourceId){
            this.name = name;
            this.resourceId = resourceId;
        }

        @Override
        public String toString() {
            return "StaticSticker{" +
                    "name='" + name + '\'' +
                    ", resourceId=" + resourceId +
                    '}';
        }
    }

    final class StaticStickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<StaticSticker> items;

        StaticStickerAdapter(List<StaticSticker> items) {
            super();
            this.items = items;
            notifyDataSetChanged();
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            StaticSticker item = items.get(position);
            // onCreateViewHolder only ever creates StaticStickerViewHolder, so this check always
            // passes for this adapter's holders.
            if (holder instanceof StaticStickerViewHolder) {
                ((StaticStickerViewHolder) holder).bind(item);
                return;
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.static_sticker, parent, false);
            return new StaticStickerViewHolder(view);
        }

        final class StaticStickerViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;

            StaticStickerViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.ivSticker);
            }

            /**
             * Glide shows the placeholder until the resource loads and first draws a thumbnail at
             * 20% of the target size. The click listener is set again on each bind, so a recycled
             * row sends the sticker it now shows.
             */
            public void bind(final StaticSticker item) {
                Glide.with(AppContextHolder.getInstance().context)
                        .load(item.resourceId)
                        .placeholder(R.drawable.b36)
                        .fitCenter()
                        .thumbnail(.2f)
                        .into(imageView);
                itemView.setOnClickListener(v -> sendSticker(item, v));
            }
            /**
             * Only the name goes into the message, and the view argument is not used.
             */
            private void sendSticker(StaticSticker item, View v) {

                ChatController.getInstance().sendStaticSticker(item.name);
            }
        }
    }
}
