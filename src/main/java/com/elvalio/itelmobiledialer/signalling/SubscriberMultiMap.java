package com.elvalio.itelmobiledialer.signalling;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Maps each key to a set of string values, stored as a ConcurrentHashMap of
 * ConcurrentSkipListSets, and formats them for display. put adds to a key's set and creates the
 * set on first use. The formatters join a key's values with " or " in ascending order. put,
 * remove, clear, containsValue and the copying methods are synchronized on the instance, while
 * containsKey, get, isEmpty, size and the formatters go straight to the concurrent map.
 */
public class SubscriberMultiMap implements Serializable {

    private final ConcurrentHashMap<String,ConcurrentSkipListSet<String>> mInternalMap = new ConcurrentHashMap<>();

    public synchronized void clear() {
        mInternalMap.clear();
    }

    public boolean containsKey(String key) {
        return mInternalMap.containsKey(key);
    }

    public synchronized boolean containsValue(String value) {
        for (final Set<String> valueSet : mInternalMap.values()) {
            if (valueSet.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored set itself, not a copy, so adding to it changes the map. Returns null
     * when the key is absent.
     */
    public Set<String> get(String key) {
        return mInternalMap.get(key);
    }

    /**
     * For a key holding Bob and Al this returns "Al or Bob", because the skip-list set iterates in
     * natural order. An absent key gives the empty string.
     */
    public String getStrValue(String key) {
        final Set<String> valueSet = get(key);
        if (valueSet == null) {
            return "";
        }
        StringBuilder strValue = new StringBuilder();
        for (final String v : valueSet) {
            if (strValue.length() > 0) {
                strValue.append(" or ");
            }
            strValue.append(v);
        }
        return (strValue.toString());
    }

    public boolean isEmpty() {
        return mInternalMap.isEmpty();
    }

    /**
     * keySet and values return snapshot copies, so later puts and removes do not show up in them.
     */
    public synchronized Set<String> keySet() {
        return new HashSet<String>(mInternalMap.keySet());
    }

    /**
     * Adding a value the set already holds leaves the set unchanged, and the value passed in is
     * returned either way. A null key or value throws NullPointerException from the concurrent
     * collections.
     */
    public synchronized String put(String key, String value) {
        ConcurrentSkipListSet<String> valueSet = mInternalMap.get(key);
        if (valueSet == null) {
            valueSet = new ConcurrentSkipListSet<String>();
            mInternalMap.put(key, valueSet);
        }
        valueSet.add(value);
        return value;
    }

    public synchronized Set<String> remove(String key) {
        return mInternalMap.remove(key);
    }

    public int size() {
        return mInternalMap.size();
    }

    public synchronized List<Set<String>> values() {
        return new ArrayList<Set<String>>(mInternalMap.values());
    }

    /**
     * getMap and getData both format every key through getNameKey. getMap pairs each key with its
     * text, and getData lists only the texts, in the map's unspecified iteration order.
     */
    public synchronized Map<String,String> getMap() {
        final Map<String,String> values = new ConcurrentHashMap<>();
        for (final String key : mInternalMap.keySet()) {
            final String nameKey = getNameKey(key);
            values.put(key, nameKey);
        }
        return values;
    }

    /**
     * For key 101 holding Al and Bob the result is "Al or Bob"<101>, with the names in double
     * quotes. An absent key gives just <101>.
     */
    public String getNameKey(String extension) {
        final Set<String> valueSet = get(extension);
        if (valueSet == null) {
            return "<" + extension + ">";
        }
        StringBuilder strValue = new StringBuilder();
        for (final String v : valueSet) {
            if (strValue.length() > 0) {
                strValue.append(" or ");
            }
            strValue.append(v);
        }
        return "\"" + strValue.toString() + "\"<" + extension + ">";
    }

    public synchronized List<String> getData() {
        final List<String> data = new ArrayList<String>();
        for (final String key : mInternalMap.keySet()) {
            final String nameKey = getNameKey(key);
            data.add(nameKey);
        }
        return data;
    }
}
