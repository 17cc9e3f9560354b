package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows pictures from files (avatars, group photos, image previews) in image views, with a
 * placeholder where the file is missing or unreadable.
 */
public final class ImageUtil {
    private static final int MAX_SIDE = 512;

    /** The file at path, scaled down to about MAX_SIDE pixels, or null. */
    private static Bitmap decode(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static void loadImage(String path, ImageView view, int placeholder) {
        Bitmap bitmap = decode(path);
        if (bitmap != null) view.setImageBitmap(bitmap);
        else view.setImageResource(placeholder);
    }

    /** A preview; dimmed while its file is still on its way. */
    public static void loadImage(String path, ImageView view, boolean dimmed) {
        view.setImageBitmap(decode(path));
        view.setAlpha(dimmed ? 0.5f : 1f);
    }

    public static void loadImage(Context context, String path, ImageView view, int placeholder) {
        loadImage(path, view, placeholder);
    }

    public static void load(String path, ImageView view, int placeholder) {
        loadImage(path, view, placeholder);
    }

    public static void loadInto(String path, ImageView view, int placeholder) {
        loadImage(path, view, placeholder);
    }

    public static void loadPhoto(Context context, String photoPath, ImageView view, int placeholder) {
        loadImage(photoPath, view, placeholder);
    }


    /** The bitmap cut to a circle (for notification and avatar icons). */
    public static Bitmap roundBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawCircle(side / 2f, side / 2f, side / 2f, paint);
        return out;
    }
}
