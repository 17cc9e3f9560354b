/*
 * Public mutable session record; values keeps integers sorted without duplicates, names keeps
 * distinct strings in no order.
 */
package com.elvalio.itelmobiledialer.service.model;

import java.util.HashSet;
import java.util.TreeSet;

public final class SessionState {
    public String id;
    public boolean enabled = false;
    public int count = 0;
    public int index = 0;
    public TreeSet<Integer> values = new TreeSet<>();
    public HashSet<String> names = new HashSet<>();
}
