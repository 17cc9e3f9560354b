/*
 * Holds one sticker's image URL, thumbnail URL and size. It is built either as an empty
 * placeholder still marked loading, or from one JSON element of the catalog response, where valid
 * marks whether it may be shown.
 */
package com.elvalio.itelmobiledialer.ims.sticker;

import com.elvalio.itelmobiledialer.util.TagLogger;

import org.json.JSONObject;

/**
 * Fields read from the JSON object
 * {
 *    "img": "one.png",
 *    "thumb": "one-thumb.png",
 *    "width": 428,
 *    "height": 438
 * }
 */
public final class Sticker {
  public String id;
  public String title;
  public String imageUrl;
  public String thumbUrl;
  public int width;
  public int height;
  public boolean loading = true;
  public boolean valid = true;
  TagLogger logger = new TagLogger("Stickroid");

  public Sticker() {
  }

  public Sticker(JSONObject data) {
    try {
      this.loading = false;
      this.imageUrl = StickerCatalog.getBaseUrl() + data.getString("img");
      this.thumbUrl = StickerCatalog.getBaseUrl() + data.getString("thumb");
      this.width = data.getInt("width");
      this.height = data.getInt("height");
      // Divides the long side by the short side with int division before widening to float. For
      // 428 by 438 this gives 438/428 = 1, which is under 4, so the sticker is valid. A zero side
      // throws ArithmeticException, which the catch below turns into invalid.
      float ratio = (this.width > this.height)?(this.width/this.height): (this.height/this.width);
      if (ratio < 4) {
        this.valid = true;
      }
      else {
        this.valid = false;
      }

    } catch (Exception e) {
      this.valid = false;
      e.printStackTrace();
      logger.logException(e);
    }
  }

  @Override
  public String toString() {
    return "Sticker{ " +
            " id='" + id + '\'' +
            ", title='" + title + '\'' +
            ", imageUrl='" + imageUrl + '\'' +
            ", thumbUrl='" + thumbUrl + '\'' +
            ", width=" + width +
            ", height=" + height +
            '}';
  }
}
