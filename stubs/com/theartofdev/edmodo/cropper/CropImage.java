package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Stand-in for the Android Image Cropper library (not served): the builder starts
 * CropImageActivity, which hands the picture back uncropped in the asked format.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String EXTRA_OUTPUT = "CROP_IMAGE_EXTRA_OUTPUT";
    static final String EXTRA_FORMAT = "CROP_IMAGE_EXTRA_FORMAT";

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    /** The result CropImageActivity set, or null without one. */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        return data == null ? null : new CropImageView.CropResult(data.getData());
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        ActivityBuilder(Uri source) {
            intent.setData(source);
        }

        /** No guidelines are drawn: the picture is not shown for cropping. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setOutputUri(Uri output) {
            intent.putExtra(EXTRA_OUTPUT, output);
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            intent.putExtra(EXTRA_FORMAT, format.name());
            return this;
        }

        /** The picture keeps its size whatever the option. */
        public ActivityBuilder a(CropImageView.RequestSizeOptions options) {
            return this;
        }

        /** The crop window's options (a, b, c): nothing to set without a crop window. */
        public ActivityBuilder a() {
            return this;
        }

        public ActivityBuilder b() {
            return this;
        }

        public ActivityBuilder c() {
            return this;
        }

        public void start(Activity activity) {
            intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
