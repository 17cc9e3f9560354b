/*
 * Gives out view ids from one shared counter, for devices without View.generateViewId.
 */
package com.elvalio.itelmobiledialer.ims.group;

import java.util.concurrent.atomic.AtomicInteger;

public final class ViewIdGenerator {
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    public static int generateId() {
        int value;
        int newValue;
        // The compare-and-set loop returns the old value and wraps to 1 after 0xFFFFFF, so ids
        // stay between 1 and 0xFFFFFF.
        do {
            value = idCounter.get();
            newValue = value + 1;
            if(newValue > 0xFFFFFF) {
                newValue = 1;
            }
        }
        while(!(idCounter.compareAndSet(value, newValue)));
        return value;
    }
}
