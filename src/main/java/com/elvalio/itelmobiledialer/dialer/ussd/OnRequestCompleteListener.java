package com.elvalio.itelmobiledialer.dialer.ussd;

/**
 * Told when an operator command has been answered: true when the server gave a result (carried
 * out or refused), false when there was no valid answer.
 */
public interface OnRequestCompleteListener {
    void onRequestComplete(boolean completed);
}
