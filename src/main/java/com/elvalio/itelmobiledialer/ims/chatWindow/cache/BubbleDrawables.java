/*
 * Picks the chat bubble backgrounds, with and without a corner, for the current theme and caches
 * their resource ids in static fields. Zero marks an id not yet resolved, so each getter reads the
 * theme only on its first call, and later theme changes are not picked up.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.cache;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.theme.Theme;
import com.elvalio.itelmobiledialer.theme.ThemeManager;

public final class BubbleDrawables {
    private static int corneredDrawable;
    private static int cornerlessDrawable;

    public static int getCorneredDrawable() {
        if (corneredDrawable == 0) {
            Theme theme = ThemeManager.getTheme();
            // Graphite and Bounty have their own drawables, and any other theme falls back to the
            // blue ones.
            switch (theme) {
                case Graphite:
                    corneredDrawable = R.drawable.cb_cornered_graphite;
                    break;
                case Bounty:
                    corneredDrawable = R.drawable.cb_cornered_bounty;
                    break;
                default:
                    corneredDrawable = R.drawable.cb_cornered_blue;
                    break;
            }
        }
        return corneredDrawable;
    }

    /**
     * This id is resolved separately from the cornered one, so the two can come from different
     * themes if the theme changes between their first calls.
     */
    public static int getCornerlessDrawable() {
        if (cornerlessDrawable == 0) {
            Theme theme = ThemeManager.getTheme();
            switch (theme) {
                case Graphite:
                    cornerlessDrawable = R.drawable.cb_cornerless_graphite;
                    break;
                case Bounty:
                    cornerlessDrawable = R.drawable.cb_cornerless_bounty;
                    break;
                default:
                    cornerlessDrawable = R.drawable.cb_cornerless_blue;
                    break;
            }
        }
        return cornerlessDrawable;
    }
}
