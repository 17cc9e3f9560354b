/*
 * Two states; DISCONNECTED comes first, so its ordinal is 0.
 */
package com.elvalio.revechatsdk.connection;

public enum ConnectionState {
    DISCONNECTED, CONNECTED
}
