/*
 * Shows a one-button notice with an optional title and message taken from intent extras. It hides
 * the call-duration and cancel views and relabels the call-back button as OK, which only closes
 * the screen. The activity closes on its own after ten seconds, or when a local broadcast on the
 * dialer GUI action carries a call-start or close key. Every close path goes through the
 * overridden finish, which turns off the exit animation.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class CallFinishedDialogLowBalance extends BaseActivity {
	private static String smsSentAction = "sms_sent";
	private static String smsDeliveredAction = "sms_delivered";
	private static int maxSmsLength = 160;
	private String number;
	private SharedPreferences prefs;
	private static short smsPort = 8901;
	private String title;
	private String message;
	private Timer timer;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_call_finished_dialog);

		// A LocalBroadcastManager receiver only gets intents sent through LocalBroadcastManager
		// inside this process; it is unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(callStartReceiver, new IntentFilter(
				"com.elvalio.itelmobiledialer.dialerguiintent"));

		prefs = getSharedPreferences("DialerPref", MODE_PRIVATE);

		// A missing extra falls back to the literal string "Text".
		number = getIntent().getStringExtra("number");
		if (number == null)
			number = "Text";

		title = getIntent().getStringExtra("title");
		// With no title extra, the layout's own title text stays in place.
		if(title != null){
			((TextView) findViewById(R.id.title)).setText(title);
		}

		message = getIntent().getStringExtra("message");
		// A null message hides the view entirely rather than showing an empty line.
		if (message != null) {
			findViewById(R.id.confirmation_message).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.confirmation_message)).setText(message);
		} else {
			findViewById(R.id.confirmation_message).setVisibility(View.GONE);
		}


		findViewById(R.id.call_duration).setVisibility(View.GONE);

		((Button) findViewById(R.id.buttonCancel)).setVisibility(View.GONE);

		((Button) findViewById(R.id.buttonCallBack)).setText(getString(R.string.ok_button));


		((Button) findViewById(R.id.buttonCallBack))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						finish();
					}
				});

		// Fires once after 10 * 1000 = 10000 ms on the Timer's own thread. It is cancelled in
		// onDestroy.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 10 * 1000);
	}

	@Override
	public void onDestroy() {
		// Stops the pending auto-close task if it has not fired yet, so it cannot call finish on a
		// destroyed activity.
		timer.cancel();
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(callStartReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver callStartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {

				Bundle extras = intent.getExtras();
				if (extras != null) {
					// Only the presence of a key matters, never its value; each of the five keys
					// closes the dialog, and other extras are ignored.
					if (extras.containsKey("startcall")) {
						finish();
					} else if (extras.containsKey("startvideocall")) {
						finish();
					} else if (extras.containsKey("startvoipcalltonumber")) {
						finish();
					} else if (extras.containsKey("callivr")){
						finish();
					} else if(extras.containsKey("Close_call_dailogs")){
						finish();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish, so the zero resources replace the default closing animation.
		overridePendingTransition(0, 0);
	}
}
