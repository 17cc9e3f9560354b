package com.theartofdev.edmodo.cropper;

import android.net.Uri;

/**
 * Stand-in for the cropper library's view types (not served): the options the app names and the
 * result it reads.
 */
public final class CropImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum RequestSizeOptions { NONE, SAMPLING, RESIZE_INSIDE, RESIZE_FIT, RESIZE_EXACT }

    public static class CropResult {
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
