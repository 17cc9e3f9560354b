/*
 * Handles the result of a camera permission request: when granted it asks the chat window activity
 * to open its picker with the "camera" source, and when denied it does nothing.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import com.elvalio.itelmobiledialer.permissions.PermissionCallback;

final class CameraPermissionCallback implements PermissionCallback {
	CameraPermissionCallback(ChatWindowActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onGranted() {
		activity.launchPicker("camera");
	}

	@Override
	public final void onDenied() {
	}

	final ChatWindowActivity activity;
}
