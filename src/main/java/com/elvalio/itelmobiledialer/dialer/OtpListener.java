package com.elvalio.itelmobiledialer.dialer;

/**
 * Told of the sign-up SMS that the SMS retriever caught: its whole text, or that none came.
 */
public interface OtpListener {
    void onOtpReceived(String smsMessage);

    void onOtpFailed();
}
