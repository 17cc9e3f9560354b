package com.elvalio.itelmobiledialer.util;

/**
 * Where a call stands: set up (INITIATING), free for a new call (READY), or answered (_200_OK,
 * after the switch's "200 OK").
 */
public enum CallState {
    INITIATING,
    READY,
    _200_OK
}
