/*
 * Receives the formatted call rate, or an empty string when none is available.
 */
package com.elvalio.itelmobiledialer.dialer.rate;

public interface RateListener {
    public void onRateReady(String rate);
}
