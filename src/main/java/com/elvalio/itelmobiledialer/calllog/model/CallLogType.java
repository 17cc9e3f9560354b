package com.elvalio.itelmobiledialer.calllog.model;

/**
 * The direction of a call-log row, as the details screen shows it.
 */
public enum CallLogType {
    INCOMING, MISSED, OUTGOING
}
