package com.elvalio.itelmobiledialer.testunit;

/**
 * How often a WhiteBoxTest point was passed.
 */
final class HitCounter {
    final String name;
    int hits;

    HitCounter(String name) {
        this.name = name;
    }
}
