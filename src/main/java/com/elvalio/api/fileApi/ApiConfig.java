/*
 * Holds the server url, credentials, a debug flag and compression settings. Callers fill the
 * public fields of ApiConfigBuilder and call build, which copies them into package-private fields
 * that FileApi.configure and ApiSettings.apply read.
 */
package com.elvalio.api.fileApi;

public final class ApiConfig {
    String url;
    String userName;
    String password;
    String middleUrl;
    boolean enabled;
    FileCompressionConfig compressionConfig;

    public static final class ApiConfigBuilder {
        public String url;
        public String userName;
        public String password;
        /**
         * Not public, unlike its siblings, so only code in this package can set it.
         */
        String middleUrl;
        public boolean enabled;
        public FileCompressionConfig compressionConfig;

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }

    @Override
    public String toString() {
        return "ApiConfig{" +
                "url='" + url + '\'' +
                ", userName='" + userName + '\'' +
                ", password='" + password + '\'' +
                ", middleUrl='" +  middleUrl + '\'' +
                '}';
    }

    /**
     * Strings are copied by reference, and so is the compression config object, so changing that
     * object later also changes what this config carries.
     */
    private ApiConfig(ApiConfigBuilder builder) {
        this.url = builder.url;
        this.userName = builder.userName;
        this.password = builder.password;
        this.middleUrl = builder.middleUrl;
        this.enabled = builder.enabled;
        this.compressionConfig = builder.compressionConfig;
    }
}
