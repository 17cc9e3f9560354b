/*
 * Holds one verification request's progress; status -1 means no reply yet.
 */
package com.elvalio.itelmobiledialer.service.verification;

public final class ChatApi {
    String nonce;
    String target;
    int status = -1;
    int step;
    int requestType;
    String code;
    boolean done = false;
}
