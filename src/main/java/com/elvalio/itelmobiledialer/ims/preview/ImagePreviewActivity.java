/*
 * Loads the image file named by the intent's FILE_PATH into the same preview layout the GIF screen
 * uses, showing a broken-file image when it cannot be loaded; the close button ends the screen.
 */
package com.elvalio.itelmobiledialer.ims.preview;

import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.io.File;

/**
 * A chat image shown on its own.
 */
public class ImagePreviewActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        Glide.with(this).load(new File(getIntent().getStringExtra("FILE_PATH"))).error(R.drawable.file_broken)
                .into((ImageView) findViewById(R.id.ivPreview));
        findViewById(R.id.close).setOnClickListener(v -> finish());
    }
}
