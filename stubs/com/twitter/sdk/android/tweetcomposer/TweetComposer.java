package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;

import java.net.URL;

/**
 * Stand-in for the Twitter kit (not served): composes a tweet in Twitter's app.
 */
public class TweetComposer {
    public static class Builder {
        public final Context context;
        public String text;
        public URL url;

        public Builder(Context context) {
            this.context = context;
        }

        /** The intent for Twitter's app, or null when it is not on the device. */
        public Intent createIntent() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url == null ? text : text + " " + url);
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    return intent;
                }
            }
            return null;
        }
    }
}
