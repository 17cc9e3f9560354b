/*
 * Plain holder of size limits, quality, an on/off switch and a temp directory, which the
 * compressor thread reads; the nested builder carries the same five fields.
 */
package com.elvalio.api.fileApi;

public final class FileCompressionConfig {
    public int maxWidth;
    public int maxHeight;
    public int quality;
    public boolean enabled;
    public String tempDirectory;

    public static final class FileCompressionConfigBuilder {
        public int maxWidth;
        public int maxHeight;
        public int quality;
        public boolean enabled;
        public String tempDirectory;
    }
}
