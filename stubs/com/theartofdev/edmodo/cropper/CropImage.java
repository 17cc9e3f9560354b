package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Stand-in for the image cropper library (not served): a builder that starts CropImageActivity
 * for a picture, and the reading of its result.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_OUTPUT = "CROP_IMAGE_EXTRA_OUTPUT";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    /** The crop's result in the intent CropImageActivity returned, or null without one. */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult(data.getParcelableExtra(EXTRA_RESULT));
    }

    public static final class ActivityResult extends CropImageView.CropResult {
        ActivityResult(Uri uri) {
            super(uri);
        }
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        ActivityBuilder(Uri source) {
            intent.putExtra(EXTRA_SOURCE, source);
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setOutputUri(Uri output) {
            intent.putExtra(EXTRA_OUTPUT, output);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixed) {
            intent.putExtra("fixAspectRatio", fixed);
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            intent.putExtra("format", format.name());
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height, CropImageView.RequestSizeOptions options) {
            intent.putExtra("width", width).putExtra("height", height);
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(intent.setClass(activity, CropImageActivity.class), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
