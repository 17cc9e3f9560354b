/*
 * Two states; LOGGED_OUT comes first, with ordinal 0.
 */
package com.elvalio.revechatsdk.state;

public enum LoginState {
    LOGGED_OUT, LOGGED_IN
}
