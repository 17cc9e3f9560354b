/*
 * Receives a picked Date plus a flag marking a single-day selection.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.interfaces;

import java.util.Date;

public interface DateTimePickedListener {
    void onDateTimePicked(Date date, boolean singleDay);
}
