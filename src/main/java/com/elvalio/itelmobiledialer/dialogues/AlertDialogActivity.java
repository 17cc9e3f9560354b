/*
 * Shows one non-cancellable alert whose text comes from the "message" extra, both on launch and on
 * each new intent; a null or empty message closes the activity instead. If "sendLogoutEvent" was
 * set, pressing OK clears local profile data and runs LogoutTask on the thread pool. The task's
 * completion sends exit broadcasts, waits a second and restarts the app. A "popup" broadcast
 * closes the activity at any time between onCreate and onDestroy.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.dialer.ExitActivity;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.wrappres.IntentUtil;

public class AlertDialogActivity extends BaseActivity {

	private ProgressDialog progressDialog;
	/**
	 * Overwritten by every incoming intent, so the flag of the latest intent decides what OK does,
	 * even for a dialog shown earlier.
	 */
	boolean sendLogoutEvent = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.layout_alert_dialog);

		String msg = getIntent().getStringExtra("message");
		sendLogoutEvent = getIntent().getBooleanExtra("sendLogoutEvent", false);
		showAlert(msg);

		// Registered here and unregistered in onDestroy; the two must stay paired, since
		// unregistering a receiver that was never registered throws.
		IntentFilter filter = new IntentFilter("popup");
		registerReceiver(popupReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(popupReceiver);
		super.onDestroy();
	}

	BroadcastReceiver popupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent == null) return;
		String msg = intent.getStringExtra("message");
		sendLogoutEvent = intent.getBooleanExtra("sendLogoutEvent", false);

		showAlert(msg);
	}

	private void showAlert(String msg){
		// TextUtils.isEmpty treats both null and "" as empty, so either ends the activity without
		// showing a dialog.
		if(!TextUtils.isEmpty(msg)){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(msg);
			alert.setPositiveButton(getString(R.string.ok_button), (dialog, which) -> onPositiveClick(dialog, which));
			alert.setCancelable(false);
			alert.create().show();
		}else{
			finish();
		}
	}

	private void onPositiveClick(DialogInterface dialog, int which) {
		// Local cleanup runs on the main thread before the background task starts, so it has
		// happened even if the logout itself fails.
		if(sendLogoutEvent){
			ProfileManager.deleteProfilePicture(AlertDialogActivity.this);
			PreferenceStore.putBoolean("USER_READY_FOR_NOTIFICATION", false);
			clearDidNumber();
			new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			dialog.dismiss();
		}
		dialog.dismiss();
		finish();
	}

	/**
	 * onPreExecute and onPostExecute run on the main thread and doInBackground on the pool; the
	 * progress dialog is shown first and dismissed last, through the shared field.
	 */
	public final class LogoutTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = new ProgressDialog(AlertDialogActivity.this, R.style.ProgressDialog);
				progressDialog.setMessage(getString(R.string.loggingOut));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return performLogout();
		}

		/**
		 * Reports true no matter how logout() behaves, so onPostExecute always takes the exit
		 * path.
		 */
		private Boolean performLogout() {
			logout();
			return true;
		}

		protected void onPostExecute(final Boolean status) {

			IntentUtil.sendExitSelection(AlertDialogActivity.this);
			IntentUtil.sendSplashExit(getApplicationContext());
			try {
				// Blocks the main thread for 1000 ms before dismissing the progress dialog;
				// restartApp sits in finally, so it still runs if the sleep is interrupted.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				ExitActivity.restartApp();
			}
		}
	}
}
