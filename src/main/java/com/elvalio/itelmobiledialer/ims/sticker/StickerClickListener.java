/*
 * Callback for a tap on a loaded sticker in StickerAdapter.
 */
package com.elvalio.itelmobiledialer.ims.sticker;

public interface StickerClickListener {
  void onStickerClick(Sticker sticker);
}
