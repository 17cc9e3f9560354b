/*
 * Turns epoch-millisecond timestamps into the strings shown in the chat window, and turns date and
 * time picker values back into a Date. Each formatter is built once at class load with the
 * device's default locale, and the static methods share them. formatRelativeDate and formatCreated
 * also pull localized words from app resources.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.widget.DatePicker;
import android.widget.TimePicker;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatter {
  private static final SimpleDateFormat dayMonthFormat;
  private static final SimpleDateFormat timeFormat;
  private static final SimpleDateFormat dateFormat;
  private static final SimpleDateFormat compactDateFormat;
  private static final SimpleDateFormat durationFormat;
  private static final SimpleDateFormat dateTimeFormat;
  private static final SimpleDateFormat createdFormat;

  static {
    dayMonthFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());
    timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    dateFormat = new SimpleDateFormat("dd, MMM yyyy", Locale.getDefault());
    compactDateFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
    durationFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    // UTC keeps any time-zone offset out of durations, so a length in milliseconds prints as the
    // minutes and seconds elapsed.
    durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    createdFormat = new SimpleDateFormat("HH:mm, MMMM dd, yyyy", Locale.getDefault());
  }

  public static String formatDayMonth(final long date) {
    return dayMonthFormat.format(date);
  }

  public static String formatTime(final long date) {
    return timeFormat.format(date);
  }

  public static String formatDateTime(final long date) {
    return dateTimeFormat.format(date);
  }

  public static String formatCompactDate(final long date) {
    return compactDateFormat.format(date);
  }

  public static String formatCreated(final long date) {
    return AppContextHolder.context.getString(R.string.created) + " " + createdFormat.format(date);
  }

  /**
   * Both sides are reduced to day strings before comparing, so any time on the same calendar day
   * counts as today; yesterday is whichever day now minus 24 hours falls on.
   */
  public static String formatRelativeDate(final long date) {
    final String dateStr = compactDateFormat.format(date);
    final String today = compactDateFormat.format(System.currentTimeMillis());
    final String yesterday = compactDateFormat.format(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
    if (dateStr.equals(today)) {
      return AppContextHolder.context.getString(R.string.today);
    } else if (dateStr.equals(yesterday)) {
      return AppContextHolder.context.getString(R.string.yesterday);
    } else {
      return dateFormat.format(date);
    }
  }

  /**
   * Hours are prepended only once a full hour has passed, since mm wraps every hour. Example:
   * 3,725,000 ms gives hours 1 and "02:05", so the result is "1:02:05"; 125,000 ms gives "02:05".
   */
  public static String formatDuration(final long millis) {
    final long hours = millis / (60 * 60 * 1000);
    return hours > 0 ? hours + ":" + durationFormat.format(millis) : durationFormat.format(millis);
  }

  public static Date toDate(DatePicker datePicker, TimePicker timePicker) {
    StringBuilder date = new StringBuilder();
    date.append(datePicker.getYear()).append("-");
    // DatePicker months count from 0, hence the +1; every field is zero-padded to two digits to
    // fit the parse pattern.
    int month = datePicker.getMonth() + 1;
    if (month < 10) {
      date.append("0").append(month).append("-");
    } else {
      date.append(month).append("-");
    }
    int day = datePicker.getDayOfMonth();
    if (day < 10) {
      date.append("0").append(day).append("T");
    } else {
      date.append(day).append("T");
    }
    int hour = timePicker.getCurrentHour();
    if (hour < 10) {
      date.append("0").append(hour).append(":");
    } else {
      date.append(hour).append(":");
    }
    int min = timePicker.getCurrentMinute();
    if (min < 10) {
      date.append("0").append(min).append("Z");
    } else {
      date.append(min).append("Z");
    }

    // The Z is a quoted literal, so it sets no zone and the text is read in the default time zone;
    // a parse failure is printed and null is returned.
    final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ENGLISH);
    try {
      return df.parse(date.toString());
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return null;
  }
}
