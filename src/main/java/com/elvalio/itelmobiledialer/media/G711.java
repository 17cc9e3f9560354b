/*
 * Converts 16-bit PCM samples to one-byte G.711 u-law codes and back: encode packs a sign bit,
 * three exponent bits and four mantissa bits, then inverts them, and decode reverses that.
 */
package com.elvalio.itelmobiledialer.media;

/**
 * G.711 u-law, the codec the call's RTP carries: one byte per 16-bit sample.
 */
final class G711 {
    /**
     * Example: encode(0) yields byte 0xFF, and decode(0xFF) gives 0.
     */
    static byte encode(int sample) {
        int sign = sample < 0 ? 0x80 : 0;
        int magnitude = Math.min(Math.abs(sample), 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
        int mantissa = (magnitude >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    static short decode(byte encoded) {
        int value = ~encoded & 0xFF;
        int exponent = (value >> 4) & 0x07;
        int magnitude = ((((value & 0x0F) << 3) + 0x84) << exponent) - 0x84;
        return (short) ((value & 0x80) != 0 ? -magnitude : magnitude);
    }
}
