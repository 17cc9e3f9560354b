/*
 * Keeps process-wide SIP state in static fields: a dispatcher queue, a provider and one
 * SipSessionManager. Companion.init builds the instance on its first call, and the private
 * constructor fills the static dispatcher, so the dispatcher exists only once a SipSessionManager
 * has been constructed. setInstance and setSipProvider overwrite their stored values without any
 * check.
 */
package com.elvalio.itelmobiledialer.queue;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Process-wide holder of the SIP dispatcher and provider. The single instance is created through
 * Companion.init.
 */
public final class SipSessionManager {
    public static final Companion Companion = new Companion();
    /**
     * Bounded to 1000 entries; as an ArrayBlockingQueue, put blocks and offer returns false once
     * it is full.
     */
    private static final ArrayBlockingQueue<ArrayList<Object>> messageQueue = new ArrayBlockingQueue(1000);
    private static RequestQueue dispatcher;
    private static SipSessionManager instance;
    private static SIPProvider sipProvider;

    private SipSessionManager() {
        // The dispatcher is static, so each construction replaces the one that all callers share.
        dispatcher = new RequestQueue();
    }

    /**
     * Returns null until Companion.init or setInstance has run.
     */
    public static final SipSessionManager getInstance() {
        return instance;
    }

    /**
     * Replaces the instance unconditionally; passing null makes the next init build a fresh
     * instance.
     */
    public static final void setInstance(SipSessionManager sipSessionManager) {
        instance = sipSessionManager;
    }

    public static void setSipProvider(SIPProvider provider) {
        sipProvider = provider;
    }

    public static final class Companion {
        private Companion() {
        }

        // Lazily creates the shared instance with double-checked locking
        public final SipSessionManager init() {
            if (SipSessionManager.getInstance() == null) {
                synchronized (SipSessionManager.class) {
                    if (SipSessionManager.getInstance() == null) {
                        SipSessionManager.setInstance(new SipSessionManager());
                    }
                }
            }
            return SipSessionManager.getInstance();
        }
    }
}
