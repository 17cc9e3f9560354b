/*
 * Collects run-time hit counts per TestType and start times per TimerType, and writes them to the
 * Android log. initCounters must fill the map before recordHit is called. start stamps the start
 * time and schedules a one-shot Timer task that clears running, stamps the end time and logs each
 * counter with the elapsed seconds. TimerLog keeps one TimerState per type in its own static map.
 */
package com.elvalio.itelmobiledialer.testunit;

import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Run time white-box testing helpers: hit counters per {@link TestType}
 * and logged start times per {@link TimerType}.
 */
public final class WhiteBoxTest {



    /**
     * Filled by initCounters with one counter per TestType. recordHit looks counters up here.
     */
    private static HashMap <TestType, HitCounter> hitCounters = new HashMap();
    private static long startTime = 0;
    private static long endTime = Long.MAX_VALUE;
    private static boolean running = false;
    private static int count = 0;
    private static boolean loggingEnabled = false;

    public static void start(){
        startTime = System.currentTimeMillis();
        running = true;
        final Timer t = new Timer();
        // stops the run and logs the hit counts collected so far
        TimerTask testTask = new TimerTask() {
            @Override
            public final void run() {
                running = false;
                endTime = System.currentTimeMillis();
                count = 0;
                StringBuilder sb = new StringBuilder();
                sb.append("==============================================\n\n");
                sb.append("==============Test Result=====================");
                sb.append("\n");
                for(TestType type: hitCounters.keySet()){
                    HitCounter c = hitCounters.get(type);
                    sb.append(c.name).append(" : ").append(c.hits).append("\n");
                }
                // Integer division gives whole seconds, so 2500 ms logs as 2.
                sb.append("\n\nTest run for " + ((endTime - startTime)/1000) + " seconds");
                Log.i("whiteBoxHitLog", sb.toString());
                // The task runs once, so cancelling ends the Timer's thread after the report.
                t.cancel();
            }
        };
        // With a delay of 0 the report runs as soon as the timer thread starts it.
        t.schedule(testTask, 0);
    }

    public static void recordHit(TestType type){
        // Without a prior initCounters call, get returns null and the next line throws
        // NullPointerException.
        HitCounter hc = hitCounters.get(type);
        hc.hits += 1;
        if(WhiteBoxTest.loggingEnabled)
            Log.i("whiteBoxHitLog", "Hit at " + hc.name + " : "  + hc.hits);
    }

    public static void initCounters() {
        // Puts a new counter for each constant, replacing any counter already stored.
        for(TestType t: TestType.values())
            hitCounters.put(t, new HitCounter(t.toString()));
    }
    public static void enableLogging(){
        WhiteBoxTest.loggingEnabled = true;
    }

    public final static class TimerLog {
        /**
         * One TimerState per type; each logStart replaces the previous state for that type.
         */
        static HashMap<TimerType, TimerState> timers = new HashMap<TimerType, TimerState>();
        public static void logStart(TimerType type) {
            TimerState timerState = new TimerState(type);
            timerState.span.start = System.currentTimeMillis();
            timers.put(type, timerState);
            // A fresh state was just stored, so this lookup returns it and its end is still
            // Long.MAX_VALUE; the "Timer is running" line is the one logged.
            TimerState timer = timers.get(type);
            if(timer != null)
            {
                if(timer.span.end == Long.MAX_VALUE)
                    Log.i("whiteBoxLog","start : " + type.toString() + "<" + timer.span.start + ", " + "Timer is running>" );
                else
                    Log.i("whiteBoxLog","start : " + type.toString() + "<" + timer.span.start + ", " + timer.span.end + "> # Total time needed :" + (timer.span.end - timer.span.start) + " milli seconds.");
            }
            else
                Log.i("whiteBoxLog", "start : " + type.toString() + " : Timer is not initialised");
        }
    }
}
