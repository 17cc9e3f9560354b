package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the old support library's FragmentActivity, which Glide 3 tests contexts against.
 * The app's activities are androidx ones, so none is an instance of this.
 */
public class FragmentActivity extends Activity {
}
