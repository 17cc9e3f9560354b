/*
 * Runs as a started, unbound service that asks to be recreated if killed. Its lifecycle methods
 * only log destruction and mark the instance destroyed, while the SMS and conversation URIs and a
 * loading flag are held as fields.
 */
package com.elvalio.itelmobiledialer.service.contactmanager;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class ContactManagerServiceSMS extends Service {
	private Uri smsUri = Uri.parse("content://sms/");
	private Uri mmsSmsUri = Uri.parse("content://mms-sms/conversations/");

	private static volatile boolean isLoading=false;
	private volatile boolean destroyed =false;

	public void onCreate() {
		super.onCreate();
		new Handler();
	}

	public void onDestroy() {
		Log.d("ContactManagerService", "onDestroy()");
		this.destroyed =true;
		super.onDestroy();
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
