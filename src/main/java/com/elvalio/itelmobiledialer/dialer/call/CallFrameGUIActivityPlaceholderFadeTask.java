/*
 * Timer task that posts the placeholder-fade check to activity.handler rather than doing UI work
 * on the timer thread; delayMs is fixed at 5000.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import java.util.TimerTask;

final class CallFrameGUIActivityPlaceholderFadeTask extends TimerTask {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityPlaceholderFadeTask(CallFrameGUIActivity activity) {
		this.activity = activity;
		delayMs = 5000;
	}

	final long delayMs;

	@Override
	public final void run() {
		activity.handler.post(new CallFrameGUIActivityPlaceholderFadeRunnable(this));
	}
}
