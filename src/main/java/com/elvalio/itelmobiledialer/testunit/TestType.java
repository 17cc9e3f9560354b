package com.elvalio.itelmobiledialer.testunit;

/**
 * The points WhiteBoxTest counts hits at.
 */
public enum TestType {
    ZERO_TIMESTAMP_HISTORY
}
