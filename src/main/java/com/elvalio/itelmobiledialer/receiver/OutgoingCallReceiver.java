/*
 * Reacts to phone-state broadcasts on Android 8.1 and lower when dialer integration is enabled. A
 * static flag tracks ringing across broadcasts. When a call goes off-hook without a preceding
 * ring, the receiver waits 500 ms, ends the call through reflection, and opens
 * OutgoingCallDialogue if a number came with the broadcast. The public callThroughPending flag
 * makes one broadcast be ignored.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.service.DialerService;

import java.lang.reflect.Method;

public class OutgoingCallReceiver extends BroadcastReceiver{
	/**
	 * Static so the value survives between broadcasts, since each broadcast may be delivered to a
	 * new receiver instance.
	 */
	static boolean isRinging = false;
	public static boolean callThroughPending = false;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.v("Outgoing-onReceive", "android.os.Build.VERSION.SDK_INT  :" + android.os.Build.VERSION.SDK_INT);
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.O_MR1) {
			if (context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getInt("integratewithdialer", 0) == 1) {
				String state;
				Log.v("Outgoing-onReceive", "ITEL_CALLTHROUGH_CALL_MADE :" + DialerService.callThroughActive);
				// Whichever inner branch runs, the flag is cleared and this broadcast is ignored.
				if (callThroughPending && !DialerService.autoAnswer) {
					if (!DialerService.autoAnswer) {
						callThroughPending = false;
						return;
					} else {
						callThroughPending = false;
						return;
					}
				} else {
					// getExtras is read without a null check, so the broadcast must carry a
					// "state" extra.
					state = intent.getExtras().getString("state");
					Log.v("Outgoing-onReceive", "stateStr :" + state);

					if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						isRinging = true;

					} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
						isRinging = false;
						Log.v("Outgoing-onReceive", "DialerService.autoAnswer :" + DialerService.autoAnswer);
						if (!DialerService.autoAnswer) {
							callThroughPending = false;
							DialerService.autoAnswer = false;
						}

					}

					// For example, RINGING sets isRinging, so a following OFFHOOK (an answered
					// incoming call) does nothing. An OFFHOOK that arrives after IDLE, with no
					// ring in between, reaches the delayed hang-up.
					if (!isRinging) {
						if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
							Log.v("Outgoing-onReceive", "stateStrInside :" + state);
							Log.v("Outgoing-onReceive", "isRingingInside :" + isRinging);
							// new Handler() binds to the looper of the thread running onReceive,
							// and the Runnable runs 500 ms later.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									String number = intent.getStringExtra("incoming_number");
									try {
										// End the current call through the hidden ITelephony interface

										Class<?> telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
										// getClasses()[0] takes the first public nested class of
										// ITelephony; its asInterface turns the phone binder into
										// the telephony object.
										Class<?> telephonyStubClass = telephonyClass.getClasses()[0];
										Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
										Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
										Method getService = serviceManagerClass.getMethod("getService", String.class);
										Method serviceManagerAsInterface = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
										Binder tmpBinder = new Binder();
										tmpBinder.attachInterface(null, "fake");
										IBinder phoneBinder = (IBinder) getService.invoke(serviceManagerAsInterface.invoke(null, tmpBinder), "phone");
										Method serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);
										Object telephony = serviceMethod.invoke(null, phoneBinder);
										Method endCall = telephonyClass.getMethod("endCall");
										endCall.invoke(telephony);
									} catch (Exception e) {
										e.printStackTrace();
									}

									// The dialog opens only when the broadcast carried
									// incoming_number. FLAG_ACTIVITY_NEW_TASK is required to start
									// an activity from a non-activity context.
									if (number != null) {
										Intent dialogue = new Intent(context.getApplicationContext(), OutgoingCallDialogue.class);
										dialogue.putExtra("phonenumber", number);
										dialogue.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(dialogue);
										Log.v("Outgoing-onReceive", "onReceive else");
									}

								}
							}, 500);
						}
					}
				}
			}
		}

	}
	

}
