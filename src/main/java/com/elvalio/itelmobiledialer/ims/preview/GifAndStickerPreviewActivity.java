/*
 * Loads a GIF or sticker link from the intent into the full-size preview, with a broken-file image
 * when it fails to load.
 */
package com.elvalio.itelmobiledialer.ims.preview;

import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * A GIF or a sticker of the chat shown large, from its link.
 */
public class GifAndStickerPreviewActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        // When the intent has KEY_GIF_URL, that value is used even if it is null; KEY_STICKER_URL
        // is read only otherwise.
        String url = getIntent().hasExtra("KEY_GIF_URL") ? getIntent().getStringExtra("KEY_GIF_URL") : getIntent().getStringExtra("KEY_STICKER_URL");
        Glide.with(this).load(url).error(R.drawable.file_broken).into((ImageView) findViewById(R.id.ivPreview));
        findViewById(R.id.close).setOnClickListener(v -> finish());
    }
}
