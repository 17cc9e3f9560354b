package com.elvalio.itelmobiledialer.wrappres;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.ToastUtil;

/**
 * Starts audio, video, paid and conference calls through {@link IntentUtil}.
 */
public final class CallHelper {

    /**
     * Checks that no call is running, prevents audio call if logged in mobile number
     * is same as the mobile number that user wants to make call
     *
     * @param number number to call, may contain prefixed or other
     */
    public static void makeAudioCall(String number) {
        // The processed number is both compared with the username and sent, so a prefixed form of
        // the user's own number is also refused.
        String processedNumber = NetworkUtil.getProcessedNumber(number);
        if (AppPrefs.getUsername().equals(processedNumber)) {
            ToastUtil.showMessage(AppContextHolder.context.getString(R.string.youCannotMakeCallToYourself));
            return;
        }

        if (isCallIdle()) {
            IntentUtil.startCall(IntentUtil.RequestType.AUDIO_CALL, processedNumber);
        } else {
            showCallBusyMessage();
        }
    }

    /**
     * Checks that no call is running, prevents video call if logged in mobile number
     * is same as the mobile number that user wants to make call
     *
     * @param number number to call, may contain prefixed or other
     */
    public static void makeVideoCall(String number) {
        // The processed number is both compared with the username and sent, so a prefixed form of
        // the user's own number is also refused.
        String processedNumber = NetworkUtil.getProcessedNumber(number);
        if (AppPrefs.getUsername().equals(processedNumber)) {
            ToastUtil.showMessage(AppContextHolder.context.getString(R.string.youCannotMakeCallToYourself));
            return;
        }
        if (isCallIdle()) {
            IntentUtil.startCall(IntentUtil.RequestType.VIDEO_CALL, processedNumber);
        } else {
            showCallBusyMessage();
        }
    }

    /**
     * Sends videoStatus 1. startConferenceAudioOnly sends 0 on the same conference action.
     */
    public static void startConferenceWithVideo(String affiliate) {
        if (isCallIdle()) {
            IntentUtil.startCallWithVideoStatus(
                    IntentUtil.RequestType.VIDEO_CONFERENCE_CALL, affiliate, 1);
        } else {
            showCallBusyMessage();
        }
    }

    public static void startConferenceAudioOnly(String affiliate) {
        if (isCallIdle()) {
            IntentUtil.startCallWithVideoStatus(
                    IntentUtil.RequestType.VIDEO_CONFERENCE_CALL, affiliate, 0);
        } else {
            showCallBusyMessage();
        }
    }

    /**
     * The number is compared and sent without processing.
     */
    public static void makePaidCall(String number) {
        if (AppPrefs.getUsername().equals(number)) {
            ToastUtil.showMessage(AppContextHolder.context.getString(R.string.youCannotMakeCallToYourself));
            return;
        }
        if (isCallIdle()) {
            IntentUtil.startCall(IntentUtil.RequestType.PAID_CALL, number);
        } else {
            showCallBusyMessage();
        }
    }

    /**
     * Idle means SIPProvider reports no call in progress. Every start method checks this before
     * sending and shows the busy toast otherwise.
     */
    private static boolean isCallIdle() {
        return !SIPProvider.callInProgress;
    }

    /**
     * Shows a toast telling the user that a call is already running
     */
    private static void showCallBusyMessage() {
        ToastUtil.showMessage(AppContextHolder.context.getString(R.string.already_running_call));
    }
}
