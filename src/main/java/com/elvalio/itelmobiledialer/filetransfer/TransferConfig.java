package com.elvalio.itelmobiledialer.filetransfer;

/**
 * How sequence ids are written: up to maxShortSequenceId in 2 bytes, larger ones in 4 bytes with
 * the high bit set, which is what tells the two apart when an ack lists several ids.
 */
final class TransferConfig {
    static final boolean useHighBitMarker = true;
    static final int maxShortSequenceId = 0x7FFF;

    private TransferConfig() {
    }
}
