/*
 * Runs on the call screen's handler, started by the fade timer task, and starts the placeholder
 * fade only while the video toggle is checked and at least delayMs has passed since lastAnimTime.
 * Any exception is printed and swallowed.
 */
package com.elvalio.itelmobiledialer.dialer.call;

final class CallFrameGUIActivityPlaceholderFadeRunnable implements Runnable {
	final CallFrameGUIActivityPlaceholderFadeTask task;

	CallFrameGUIActivityPlaceholderFadeRunnable(CallFrameGUIActivityPlaceholderFadeTask task) {
		this.task = task;
	}

	@Override
	public final void run() {

		try {
			if (task.activity.videoToggle.isChecked()) {
				// Example: if lastAnimTime was 3000 ms ago and delayMs is 5000, nothing fades on
				// this run.
				if (System.currentTimeMillis()
						- task.activity.lastAnimTime >= task.delayMs) {
					task.activity.videoPlaceholder.startAnimation(task.activity.fadeAnimation);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
