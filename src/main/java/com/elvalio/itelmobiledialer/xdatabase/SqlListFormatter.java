package com.elvalio.itelmobiledialer.xdatabase;

import android.database.DatabaseUtils;

import java.util.ArrayList;

/**
 * Turns a list of values into the tail of a WHERE clause: " IN ('a', 'b')". Callers append it
 * right after the column name and pass no bind arguments, so each value is escaped here.
 */
public final class SqlListFormatter {

    public static String format(ArrayList<String> values) {
        StringBuilder builder = new StringBuilder(" IN (");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(values.get(i))));
        }
        return builder.append(")").toString();
    }
}
