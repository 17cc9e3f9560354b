package com.elvalio.api.fileApi.imageProcessors;

import java.nio.ByteBuffer;

public final class Fletcher32 {

    /**
     * Computes fletcher's checksum value.
     * @param data checksum data represented as a byte array
     * @return fletcher's checksum value
     */
    public static long computeFletcher32(byte[] data) {
        // Bytes are read as big-endian 16-bit words. Odd-length input gets a trailing zero byte,
        // so {1} checksums the same as {1,0}.
        long sum1 = 0xffff, sum2 = 0xffff;

        /* Pad to multiple of 2. */
        if ((data.length % 2 == 1)) {
            ByteBuffer buffer = ByteBuffer.allocate(data.length + 1);
            buffer.put(data);
            buffer.put((byte) 0);
            data = buffer.array();
        }
        // Empty input skips the loop, and the folds leave both sums at 0xffff.
        int thisLen, len = data.length / 2;
        int index = 0;
        while (len > 0) {
            // Folding every 359 words keeps sum2 within 32 bits between reductions.
            thisLen = len > 359 ? 359 : len;
            len -= thisLen;
            do {
                sum1 += (((data[index]) & 0xff) << 8 | data[index + 1] & 0xff);
                sum2 += sum1;
                index += 2;
            } while ((--thisLen) > 0);

            sum1 = (sum1 & 0xffff) + (sum1 >> 16);
            sum2 = (sum2 & 0xffff) + (sum2 >> 16);
        }
        /* Second reduction step to reduce sums to 16 bits */
        sum1 = (sum1 & 0xffff) + (sum1 >> 16);
        sum2 = (sum2 & 0xffff) + (sum2 >> 16);
        // The result lies between 0 and 0xffffffff as a non-negative long. Empty input gives
        // 0xffffffff.
        return sum2 << 16 | sum1;
    }
}
