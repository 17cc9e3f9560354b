/*
 * Lazily caches the theme index read from PreferenceStore and the matching Theme. Both are static
 * and read only once, so a preference change made later is not seen through these getters.
 */
package com.elvalio.itelmobiledialer.theme;

import com.elvalio.itelmobiledialer.data.PreferenceStore;

public final class ThemeManager {
    /**
     * Null and -1 mean "not loaded yet".
     */
    private static Theme theme = null;
    private static int themeIndex = -1;

    public static Theme getTheme() {
        if (theme == null) {
            switch (getThemeIndex()) {
                case 0:
                    theme = Theme.Blue;
                    break;
                case 1:
                    theme = Theme.Bounty;
                    break;
                case 2:
                    theme = Theme.Graphite;
                    break;
                // An index outside 0..2, for example 7, falls back to Blue.
                default:
                    theme = Theme.Blue;
                    break;
            }
        }

        return theme;
    }

    public static int getThemeIndex() {
        if (themeIndex == -1)
            themeIndex = PreferenceStore.getInt("APPLICATION_THEME_INDEX", 0);

        return themeIndex;
    }
}
