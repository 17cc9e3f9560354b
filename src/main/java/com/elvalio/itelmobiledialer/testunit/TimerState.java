/*
 * Records one timing span for a TimerType, with Long.MIN_VALUE and Long.MAX_VALUE as the unset
 * start and end markers.
 */
package com.elvalio.itelmobiledialer.testunit;

public final class TimerState{

    public TimerState(TimerType timerType)
    {
        this.type = timerType;
        // WhiteBoxTest.TimerLog reads an end of Long.MAX_VALUE as a timer that is still running.
        this.span = new Interval<>(Long.MIN_VALUE, Long.MAX_VALUE);
    }
    private boolean started = false;

    /**
     * Inner (non-static) class, so each Interval belongs to a TimerState; its fields are
     * package-private so TimerLog can set start.
     */
    public final class  Interval<T>{
        public Interval(T start, T end){
            this.start = start;
            this.end = end;
        }
        T start;
        T end;
        @Override
        public final String toString(){
            return "<" + this.start + ", " + this.end +">";
        }
    }

    Interval<Long> span;

    private TimerType type;

    @Override
    public final String toString(){
        // Prints the type name, then a newline and tab, then the span as "<start, end>".
        return this.type.toString() + "\n\t" + this.span.toString();
    }
}
