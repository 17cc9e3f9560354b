package com.amulyakhare.textdrawable.util;

/**
 * Stand-in for the TextDrawable library (not served): one colour of a fixed palette per key, the
 * same colour for the same key.
 */
public class ColorGenerator {
    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[]{0xffe57373, 0xfff06292, 0xffba68c8,
            0xff9575cd, 0xff7986cb, 0xff64b5f6, 0xff4fc3f7, 0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffff8a65, 0xff90a4ae});

    private final int[] colors;

    private ColorGenerator(int[] colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors[Math.abs(key.hashCode() % colors.length)];
    }
}
