package com.elvalio.itelmobiledialer.data;

/**
 * How a person is named in system messages and notifications: a contact name as it is, a bare
 * number in international form, so "8801711000000" reads "+8801711000000".
 */
public final class NameFormatter {
    public static String format(String name) {
        if (name == null) {
            return "";
        }
        name = name.trim();
        if (name.matches("[0-9]+")) {
            return "+" + name;
        }
        return name;
    }
}
