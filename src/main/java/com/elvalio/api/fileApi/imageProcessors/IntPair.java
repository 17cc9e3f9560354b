/*
 * Holds two int values, first and second, set by the constructor.
 */
package com.elvalio.api.fileApi.imageProcessors;

public final class IntPair {
    int first;
    int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
