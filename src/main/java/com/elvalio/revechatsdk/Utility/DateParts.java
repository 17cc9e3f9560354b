/*
 * Splits an epoch-millisecond timestamp into calendar fields using the default time zone.
 */
package com.elvalio.revechatsdk.Utility;

import java.util.Calendar;

public final class DateParts {
    private final long timestamp;
    public final int day;
    public final int year;
    public final int month;
    private final int hour;
    private final int minute;

    public DateParts(final long timestamp) {
        this.timestamp = timestamp;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        this.year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January is 0; the hour runs from 0 to 23.
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
    }
}
