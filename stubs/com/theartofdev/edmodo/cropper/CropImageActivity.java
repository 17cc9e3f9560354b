package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the cropper's screen (no user interaction): it takes the centre square of the
 * picture when the aspect ratio is fixed, scales it to fit inside the requested size, and writes
 * it to the output uri (a cache file without one); the result carries that uri, or none when the
 * picture could not be read.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri output = in.getParcelableExtra(CropImage.EXTRA_OUTPUT);
        if (output == null) output = Uri.fromFile(new File(getCacheDir(), "cropped.jpg"));
        Uri result = null;
        try (InputStream source = getContentResolver().openInputStream(in.getParcelableExtra(CropImage.EXTRA_SOURCE))) {
            Bitmap bitmap = BitmapFactory.decodeStream(source);
            if (in.getBooleanExtra("fixAspectRatio", false)) {
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            }
            float scale = Math.min(1f, Math.min(in.getIntExtra("width", bitmap.getWidth()) / (float) bitmap.getWidth(),
                    in.getIntExtra("height", bitmap.getHeight()) / (float) bitmap.getHeight()));
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                bitmap.compress(Bitmap.CompressFormat.valueOf(in.getStringExtra("format") == null ? "JPEG" : in.getStringExtra("format")), 90, out);
            }
            result = output;
        } catch (Exception e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, result));
        finish();
    }
}
