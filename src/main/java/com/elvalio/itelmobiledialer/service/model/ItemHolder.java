/*
 * Mutable pair of a label and a slot, slot defaulting to -1.
 */
package com.elvalio.itelmobiledialer.service.model;

public final class ItemHolder {
    String label;
    int slot = -1;
}
