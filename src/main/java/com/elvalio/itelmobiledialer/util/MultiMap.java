package com.elvalio.itelmobiledialer.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A map holding several values per key, in the order they were put (the parts of one message).
 */
public final class MultiMap<K, V> implements java.io.Serializable {
    private final HashMap<K, List<V>> map = new HashMap<>();

    public synchronized void put(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) map.put(key, values = new ArrayList<>());
        values.add(value);
    }

    public synchronized List<V> get(K key) {
        return map.get(key);
    }

    public synchronized boolean containsKey(K key) {
        return map.containsKey(key);
    }

    /** The number of keys. */
    public synchronized int size() {
        return map.size();
    }

    public synchronized List<V> remove(K key) {
        return map.remove(key);
    }
}
