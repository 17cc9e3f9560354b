/*
 * Callback that delivers a Date together with a string item.
 */
package com.elvalio.itelmobiledialer.ims.listener;

import java.util.Date;

public interface TimestampCallback {
    void onTimestamp(Date date, String item);
}
