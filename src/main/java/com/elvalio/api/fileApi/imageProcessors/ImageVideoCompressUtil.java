/*
 * Shrinks an image file to fit optional width, height and pixel-count limits and writes the result
 * as a JPEG in another folder. The limits are public fields on the shared instance from
 * getInstance, so they must be set before compress runs. compress reads only the image's size
 * first, works out one scale factor from all three limits, then decodes, scales and writes the
 * copy. It falls back to the original file when decoding or writing fails.
 */
package com.elvalio.api.fileApi.imageProcessors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Scales images down to the configured bounds before upload
 */
public final class ImageVideoCompressUtil {
    /**
     * A limit of zero or below is skipped; all three start at zero, so an untouched instance
     * writes a full-size copy.
     */
    public int maxWidth;
    public int maxHeight;
    public int maxPixels;

    private static ImageVideoCompressUtil instance;

    /**
     * Synchronized so that two threads asking at once cannot each build an instance.
     */
    public static synchronized ImageVideoCompressUtil getInstance() {
        if (instance == null)
            instance = new ImageVideoCompressUtil();
        return instance;
    }

    /**
     * Writes a scaled JPEG copy of the image into outputDir. A file that is not an image, or that
     * cannot be written, is returned as it is.
     */
    public File compress(Context context, File image, File outputDir) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled and no pixels are allocated; for a file that is
        // not an image they stay non-positive.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return image;
        // The scale only ever goes down, so an image is never enlarged. For example, with
        // 4000x3000, max 1280x1280 and maxPixels 1000000, the width gives 0.32, which makes
        // 1280x960.
        float scale = 1f;
        if (maxWidth > 0 && bounds.outWidth * scale > maxWidth)
            scale = maxWidth / (float) bounds.outWidth;
        // The height is tested after the width's scale is applied, so the result meets both
        // limits.
        if (maxHeight > 0 && bounds.outHeight * scale > maxHeight)
            scale = maxHeight / (float) bounds.outHeight;
        // Computed as long so the product of two large sides cannot overflow an int; in the
        // example this is 1228800.
        long pixels = (long) (bounds.outWidth * scale) * (long) (bounds.outHeight * scale);
        if (maxPixels > 0 && pixels > maxPixels)
            scale *= (float) Math.sqrt(maxPixels / (double) pixels);
        Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
        if (bitmap == null)
            return image;
        // The result is at least one pixel on each side, even when the scale rounds a thin side
        // down to zero.
        int width = Math.max(1, Math.round(bounds.outWidth * scale));
        int height = Math.max(1, Math.round(bounds.outHeight * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        outputDir.mkdirs();
        // The copy keeps the source's file name and replaces any file of that name in outputDir.
        File output = new File(outputDir, image.getName());
        try (FileOutputStream out = new FileOutputStream(output)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return output;
        } catch (Exception e) {
            Log.e("ImageVideoCompressUtil", "Cannot compress " + image, e);
            return image;
        }
    }
}
