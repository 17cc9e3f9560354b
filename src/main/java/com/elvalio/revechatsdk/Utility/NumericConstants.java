/*
 * Mutable public static ints that start at 2, 3 and 4.
 */
package com.elvalio.revechatsdk.Utility;

public final class NumericConstants {
    public static int TWO = 2;
    public static int THREE = 3;
    public static int FOUR = 4;
}
