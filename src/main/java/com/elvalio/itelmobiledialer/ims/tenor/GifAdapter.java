/*
 * Shows a list of GIF previews loaded through GlideLoader. setGifs replaces the adapter's own copy
 * of the items and redraws all rows. Each bind either shows a grey loading cell or loads the
 * item's url at its own size and wires the tap to onGifClickListener.
 */
package com.elvalio.itelmobiledialer.ims.tenor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.tenor.tools.glide.GlideLoader;
import com.elvalio.itelmobiledialer.ims.tenor.tools.params.GlideTaskParams;

import java.util.ArrayList;

/**
 * A strip of GIFs; a tap on a loaded one reaches onGifClickListener.
 */
public final class GifAdapter extends RecyclerView.Adapter<GifAdapter.GifViewHolder> {

    public interface OnGifClickListener {
        void onGifClick(GifItem gif);
    }

    public OnGifClickListener onGifClickListener;
    private final Context context;
    private final ArrayList<GifItem> gifs = new ArrayList<>();

    public GifAdapter(Context context) {
        this.context = context;
    }

    public void setGifs(ArrayList<GifItem> items) {
        // The items are copied into this adapter's list, so later changes to the caller's list do
        // not reach the rows until setGifs is called again.
        gifs.clear();
        gifs.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public GifViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GifViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tenor_gif_item, parent, false));
    }

    @Override
    public void onBindViewHolder(GifViewHolder holder, int position) {
        final GifItem gif = gifs.get(position);
        if (gif.url == null) {
            holder.preview.setImageDrawable(null);
            holder.preview.setBackgroundColor(Color.LTGRAY);
            // Clearing the listener stops a recycled row from sending the GIF it showed before.
            holder.itemView.setOnClickListener(null);
            return;
        }
        GlideTaskParams<ImageView> params = new GlideTaskParams<>(holder.preview, gif.url);
        params.setWidth(gif.width);
        params.setHeight(gif.height);
        params.setPlaceholder(Color.LTGRAY);
        GlideLoader.load(context, params);
        holder.itemView.setOnClickListener(v -> {
            // The listener is read at tap time, so it can be set or replaced after rows are bound;
            // with none set, the tap does nothing.
            if (onGifClickListener != null) {
                onGifClickListener.onGifClick(gif);
            }
        });
    }

    @Override
    public int getItemCount() {
        return gifs.size();
    }

    static final class GifViewHolder extends RecyclerView.ViewHolder {
        final ImageView preview;

        GifViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.ivPreview);
        }
    }
}
