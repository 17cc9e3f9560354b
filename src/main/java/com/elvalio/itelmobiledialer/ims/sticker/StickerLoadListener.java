/*
 * Callback that receives the parsed, valid stickers from StickerRepository.
 */
package com.elvalio.itelmobiledialer.ims.sticker;

import java.util.ArrayList;

public interface StickerLoadListener {
  void onStickersLoaded(ArrayList<Sticker> sticker);
}
