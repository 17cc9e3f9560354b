package com.elvalio.itelmobiledialer.ims.chatWindow.cache;

import com.countrycom.bubbletone.R;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The stickers that ship with the app. A static sticker message carries only the name, so both
 * ends must know the same names.
 */
public final class StickerLibrary {
    private static final LinkedHashMap<String, Integer> stickers = new LinkedHashMap<>();

    static {
        stickers.put("b32", R.drawable.b32);
        stickers.put("b33", R.drawable.b33);
        stickers.put("b34", R.drawable.b34);
        stickers.put("b35", R.drawable.b35);
        stickers.put("b36", R.drawable.b36);
    }

    /** In the order the picker shows them. */
    public static Set<String> getStickerNames() {
        return stickers.keySet();
    }

    /** 0 for a name this build does not know. */
    public static int getStickerResourceId(String name) {
        Integer id = stickers.get(name);
        return id == null ? 0 : id;
    }
}
