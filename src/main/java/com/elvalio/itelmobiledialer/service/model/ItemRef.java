/*
 * Mutable pair of a name and a position, position defaulting to -1.
 */
package com.elvalio.itelmobiledialer.service.model;

public final class ItemRef {
    String name;
    int position = -1;
}
