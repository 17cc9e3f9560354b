package com.elvalio.itelmobiledialer.queue;

/**
 * The SIP dispatcher that SipSessionManager creates with each instance. Nothing hands it work yet,
 * so it holds no state of its own.
 */
public final class RequestQueue {
}
