/*
 * On each broadcast it receives, launches RootActivity as a new launcher task when the stored
 * "autostart" preference equals 1.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public class AutoStart extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("Outgoing-onReceive", "AutoStart");

		int reboot = 0;
		// If that key holds a non-int value, getInt throws ClassCastException, reboot stays 0, and
		// nothing launches.
		try {
			reboot = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getInt("autostart", 0);
		}catch (ClassCastException ee){

		}
		if (1 == reboot) {
			Intent launchIntent = new Intent(context, RootActivity.class);
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
		}
	}

}
