package com.theartofdev.edmodo.cropper;

import android.net.Uri;

/**
 * Stand-in for the image cropper library (not served): the option types its callers name and
 * the result a crop gives back.
 */
public class CropImageView {
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    public enum RequestSizeOptions {
        NONE, RESIZE_INSIDE, RESIZE_FIT, RESIZE_EXACT
    }

    public static class CropResult {
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        /** The cropped picture, or null when the crop failed. */
        public Uri getUri() {
            return uri;
        }
    }
}
