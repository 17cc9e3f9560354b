package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.SubscriberEntry;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

import java.util.HashSet;
import java.util.Set;

/**
 * Saves the calls that the server's call history (clientCallHistory) lists as missed while the app
 * was not registered. Its answer is key=value lines joined by &lt;br&gt;, one
 * "call=number|time in ms|duration in s" per call; each call is saved once, however many answers
 * list it.
 */
public final class CallLogFetcher {
    private final Set<String> saved = new HashSet<>();

    public synchronized int saveMissedCalls(String response) {
        int count = 0;
        for (String line : response.split("<br>")) {
            if (!line.startsWith("call=") || !saved.add(line)) continue;
            String[] call = line.substring(5).split("\\|");
            SubscriberEntry entry = new SubscriberEntry();
            entry.number = call[0];
            entry.date = Long.parseLong(call[1]);
            entry.duration = call.length > 2 ? Long.parseLong(call[2]) : 0;
            // type 2 is a missed call in the log table
            entry.type = 2;
            DataHelper.getInstance(AppContextHolder.context).insertCallLog(entry);
            count++;
        }
        return count;
    }
}
