/*
 * Carries a host, port, credentials and scheme: a Builder's public fields are filled and build()
 * copies them once into a new instance, and getHostPort joins host and port with a colon, e.g.
 * port 3478 gives "host:3478", while unset fields show as null or 0.
 */
package com.elvalio.itelmobiledialer.apprtc;

public final class HostAddress {
    private String host;
    private int port;
    String username;
    String password;
    private String scheme;

    public final String getHostPort() {
        return host + ":" + port;
    }

    public static Builder builder() {
        return new Builder();
    }

    private HostAddress(Builder builder) {
        host = builder.host;
        port = builder.port;
        username = builder.username;
        password = builder.password;
        scheme = builder.scheme;
    }

    public static final class Builder {
        public String host;
        public int port;
        public String username;
        public String password;
        public String scheme;

        private Builder() {}

        public final HostAddress build() {
            return new HostAddress(this);
        }
    }
}
