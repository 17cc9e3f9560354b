package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the cropper library's screen (not served): writes the source picture to the output
 * uri in the asked format, without a crop window, and returns the output uri.
 */
public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getData();
        Uri output = getIntent().getParcelableExtra(CropImage.EXTRA_OUTPUT);
        String format = getIntent().getStringExtra(CropImage.EXTRA_FORMAT);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (output == null || bitmap == null) {
                setResult(bitmap == null ? RESULT_CANCELED : RESULT_OK, new Intent().setData(source));
            } else {
                try (OutputStream out = getContentResolver().openOutputStream(output)) {
                    bitmap.compress(format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format), 90, out);
                }
                setResult(RESULT_OK, new Intent().setData(output));
            }
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
