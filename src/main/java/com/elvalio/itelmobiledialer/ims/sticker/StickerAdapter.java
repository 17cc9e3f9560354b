/*
 * Binds stickers to RecyclerView rows. setStickers replaces the whole list, and each row shows a
 * dot loader for a placeholder sticker or, otherwise, the thumbnail loaded through Glide. Taps on
 * loaded stickers reach the public listener field if one is set.
 */
package com.elvalio.itelmobiledialer.ims.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bhargavms.dotloader.DotLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.TagLogger;

import java.util.ArrayList;

public final class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  Context context;
  TagLogger logger = new TagLogger("Stickroid");
  ArrayList<Sticker> stickers = new ArrayList<>();

  public StickerClickListener listener = null;

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ((StickerViewHolder)holder).bind(position);
  }

  @Override public int getItemCount() {
    return this.stickers.size();
  }

  public StickerAdapter(Context context) {
    this.context = context;
  }

  /**
   * Copies the elements into the adapter's own list, so later changes to the passed list do not
   * alter what is shown.
   */
  public void setStickers(ArrayList<Sticker> data) {
    this.stickers.clear();
    this.stickers.addAll(data);
    notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.stickeroid_single_item, parent, false);
    return new StickerViewHolder(view);
  }

  final class StickerViewHolder extends RecyclerView.ViewHolder {
    DotLoader loader;
    ImageView preview;

    public StickerViewHolder(View itemView) {
      super(itemView);
      preview = itemView.findViewById(R.id.ivPreview);
      loader  = itemView.findViewById(R.id.dl);
    }

    public void bind(int position) {
      final Sticker sticker = stickers.get(position);
      // Placeholders get three dots and no click handler. Clearing the handler matters because a
      // recycled view could otherwise keep the handler of a previously bound loaded sticker.
      if (sticker.loading) {
        loader.setVisibility(View.VISIBLE);
        loader.resetColors();
        loader.setNumberOfDots(3);
        preview.setVisibility(View.GONE);
        itemView.setOnClickListener(null);
      } else {
        loader.setVisibility(View.GONE);
        preview.setVisibility(View.VISIBLE);

        itemView.setOnClickListener(view -> notifyClick(sticker, view));

        // DiskCacheStrategy.SOURCE keeps the downloaded source on disk, so binding the same
        // thumbUrl again can avoid refetching it.
        Glide.with(context)
            .load(sticker.thumbUrl)
            .centerCrop()
            .crossFade()
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .into(preview);
      }
    }

    private void notifyClick(Sticker sticker, View view) {
      // listener is read at click time, so setting it after binding still works. With no listener
      // set, the tap is ignored.
      if (listener != null) {
        listener.onStickerClick(sticker);
      }
    }
  }
}
