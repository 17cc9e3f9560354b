package android.support.v4.app;

/**
 * Stand-in for the old support library's Fragment, which Glide 3's signatures name. The app's
 * screens are androidx ones, so Glide never reaches this type; it only has to exist.
 */
public class Fragment {
}
