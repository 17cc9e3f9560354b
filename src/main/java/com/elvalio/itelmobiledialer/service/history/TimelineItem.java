/*
 * Holds one history range of a chat target still to load. rowId names its stored row, and
 * TimelineHistoryManager lowers toDate as pages arrive.
 */
package com.elvalio.itelmobiledialer.service.history;

public final class TimelineItem {
    public String target;
    public long fromDate;
    public long toDate;
    public String rowId;

    public TimelineItem(String target, long fromDate, long toDate) {
        this.target = target;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public TimelineItem(String rowId, String target, long fromDate, long toDate) {
        this(target, fromDate, toDate);
        this.rowId = rowId;
    }
}
