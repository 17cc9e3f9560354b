/*
 * Keeps one process-wide registry of CallSessions keyed by session name. The registry is created
 * lazily with double-checked locking on a volatile field. Every session receives the SIPProvider
 * passed to the first getInstance call, and later arguments are ignored. The static helpers return
 * 0 when no instance or no session exists.
 */
package com.elvalio.itelmobiledialer.signalling.session;

import android.text.TextUtils;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.concurrent.ConcurrentHashMap;

public class CallSessionManager {
    private static volatile CallSessionManager instance;
    public ConcurrentHashMap<String, CallSession> sessions = new ConcurrentHashMap<String, CallSession>();
    private SIPProvider provider=null;

    private CallSessionManager(SIPProvider sipProvider) {
        provider = sipProvider;
    }

    public static CallSessionManager getInstance(SIPProvider provider) {
        if (instance == null) {
            synchronized (CallSessionManager.class) {
                if (instance == null) {
                    instance = new CallSessionManager(provider);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until getInstance has run once.
     */
    public static CallSessionManager getExistingInstance() {
        return instance;
    }

    /**
     * Synchronized so that two callers asking for the same name get the same session, and only one
     * RtpSession socket is opened for it.
     */
    public synchronized CallSession getOrCreateSession(String sessionName) {
        if(sessions.containsKey(sessionName))
            return sessions.get(sessionName);
        CallSession cs = new CallSession(provider, sessionName);
        sessions.put(sessionName, cs);
        return cs;
    }

    public synchronized CallSession getSession(String sessionName) {
        // A null or empty name returns null before the map is touched. This also keeps a null key
        // away from ConcurrentHashMap.get, which throws on null.
        if(TextUtils.isEmpty(sessionName)) return null;
        return sessions.get(sessionName);
    }

    public synchronized void removeSession(String sessionName) {
        sessions.remove(sessionName);
    }

    public boolean hasSession(String sessionName) {
        return sessions.containsKey(sessionName);
    }

    public static int getCallType(String sessionName) {
        if(instance==null) return 0;
        if(!instance.hasSession(sessionName))
            return 0;

        CallSession cs = instance.getSession(sessionName);
        if(cs==null) return 0;
        // callType 1 is the value that RtpSession.writeSdp treats as a video call.
        return cs.rtp.callType;
    }

    public static int getSessionCount() {
        if(instance==null) return 0;
        return instance.sessions.size();
    }

}
