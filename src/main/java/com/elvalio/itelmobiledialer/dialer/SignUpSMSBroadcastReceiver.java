package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Gets the sign-up SMS from Play services' SMS retriever (started by SignupActivity) and hands its
 * text to the listener the sign-up screen set; a timeout or an error counts as failed.
 */
public class SignUpSMSBroadcastReceiver extends BroadcastReceiver {
    private static OtpListener otpListener;

    public static void setOtpListener(OtpListener listener) {
        otpListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || otpListener == null) return;
        Bundle extras = intent.getExtras();
        Status status = extras == null ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            otpListener.onOtpReceived(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
        } else {
            otpListener.onOtpFailed();
        }
    }
}
