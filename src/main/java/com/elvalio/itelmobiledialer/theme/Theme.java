/*
 * Declared in the order of the stored theme index: Blue 0, Bounty 1, Graphite 2.
 */
package com.elvalio.itelmobiledialer.theme;

public enum Theme {
    Blue, Bounty, Graphite
}
