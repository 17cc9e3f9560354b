package com.iceteck.silicompressorr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for the SiliCompressor image library (not served): the members the app calls. An
 * image is decoded and written again as a JPEG at quality 80 into the destination folder.
 */
public final class SiliCompressor {
    private final Context context;

    private SiliCompressor(Context context) {
        this.context = context;
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor(context.getApplicationContext());
    }

    /** Returns the compressed file's path, or the original path when the image cannot be read. */
    public String compress(String imagePath, File destination) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            return imagePath;
        }
        destination.mkdirs();
        File out = new File(destination, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        } catch (Exception e) {
            return imagePath;
        }
        return out.getAbsolutePath();
    }
}
