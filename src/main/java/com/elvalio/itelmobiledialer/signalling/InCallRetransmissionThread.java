package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resends the requests of a call (and the call-forwarding INFO) over UDP until their answer
 * arrives and SIPProvider removes them: first after 500 ms, then at doubling intervals up to 4 s,
 * at most MAX_SENDS times in all, as a SIP client does without a reliable transport.
 */
public final class InCallRetransmissionThread extends Thread {

    /** What a queued request is, so that its answer (or its giving up) can be told apart. */
    public enum State {
        INVITE, OK, BYE, CANCEL, REINVITE, INFO, REFER, MERGE
    }

    static final int MAX_SENDS = 7;
    static final long FIRST_INTERVAL = 500, MAX_INTERVAL = 4000;

    static final class Entry {
        final ByteArray message;
        final State state;
        int sends;
        long nextTime;
        long interval = FIRST_INTERVAL;

        Entry(ByteArray message, State state) {
            this.message = message;
            this.state = state;
        }
    }

    private final SIPProvider provider;
    final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    public InCallRetransmissionThread(SIPProvider provider) {
        super("InCallRetransmission");
        this.provider = provider;
        setDaemon(true);
    }

    /**
     * Sends the request at once and keeps resending it under key; a later request under the same
     * key replaces it.
     */
    public void add(String key, ByteArray message, State state) {
        if (key == null) return;
        Entry entry = new Entry(message, state);
        entries.put(key, entry);
        sendDue(key, entry, System.currentTimeMillis());
        synchronized (this) {
            notifyAll();
        }
    }

    public boolean remove(String key) {
        return key != null && entries.remove(key) != null;
    }

    public State stateOf(String key) {
        Entry entry = key == null ? null : entries.get(key);
        return entry == null ? null : entry.state;
    }

    public void clear() {
        entries.clear();
    }

    public void shutdown() {
        running = false;
        interrupt();
    }

    /** Sends every entry that is due; one that was sent MAX_SENDS times is given up. */
    void sendDue(long now) {
        for (Map.Entry<String, Entry> e : entries.entrySet())
            sendDue(e.getKey(), e.getValue(), now);
    }

    private void sendDue(String key, Entry entry, long now) {
        synchronized (entry) {
            if (now < entry.nextTime || entries.get(key) != entry) return;
            if (entry.sends >= MAX_SENDS) {
                entries.remove(key);
                Log.w("InCallRetransmission", "no answer to " + entry.state + " " + key);
                provider.onRetransmissionTimeout(key, entry.state);
                return;
            }
            if (entry.sends > 0) entry.interval = Math.min(entry.interval * 2, MAX_INTERVAL);
            entry.sends++;
            entry.nextTime = now + (entry.sends == 1 ? FIRST_INTERVAL : entry.interval);
        }
        provider.sendPacket(entry.message);
    }

    @Override
    public void run() {
        while (running) {
            try {
                synchronized (this) {
                    wait(entries.isEmpty() ? 1000 : 100);
                }
                sendDue(System.currentTimeMillis());
            } catch (InterruptedException e) {
                if (!running) return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
