/*
 * Keys for WhiteBoxTest.TimerLog; each constant's name appears in the timer log lines.
 */
package com.elvalio.itelmobiledialer.testunit;

public enum TimerType {

    CALL_HISTORY,
    FAVORITE,
    CONTACTS,
    MESSAGE,
    AIRTEL_CONTACT,
    STARTING_OF_DASHBOARD_TO_SET_CONTENT_OF_DASHBOARD,
    SIGN_UP_TO_DASHBOARD_ON_CREATE,
    GET_CALL_LOG_QUERY,
    CHAT_HISTORY,
    GROUP_HISTORY,
    FUTURE_HISTORY,
    BUBBLETONE_CONTACTS,
    Cursor_Overhead,
    LAYOUT_INFLATING
}
