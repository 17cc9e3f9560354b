package com.elvalio.itelmobiledialer.ims.chatWindow.seenSending;

import java.util.LinkedHashSet;

/**
 * A bounded blocking queue that holds each element once: an id queued again before it is taken
 * is not sent twice.
 */
final class SetBlockingQueue<T> {
    private final LinkedHashSet<T> items = new LinkedHashSet<>();
    private final int capacity;

    SetBlockingQueue(int capacity) {
        this.capacity = capacity;
    }

    /** False when the queue is full. */
    synchronized boolean add(T item) {
        if (items.size() >= capacity) {
            return false;
        }
        boolean added = items.add(item);
        notifyAll();
        return added;
    }

    synchronized T take() throws InterruptedException {
        while (items.isEmpty()) {
            wait();
        }
        T item = items.iterator().next();
        items.remove(item);
        return item;
    }

    synchronized void clear() {
        items.clear();
    }
}
