/*
 * Shows a screen that requests the startup permission set and reports the outcome to its caller
 * through the activity result. The grant button either requests the permissions still missing,
 * under request code 111, or finishes at once with RESULT_OK when none are missing or the device
 * is below API 23. The platform's answer arrives in onRequestPermissionsResult. It finishes with
 * RESULT_OK when everything was granted, and otherwise shows a dialog that offers to exit or to
 * ask again. On success, when the launching intent names DialerService, that service is started
 * before finishing.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class StartupPermissionsActivity extends BaseActivity {
	/**
	 * Holds the "activity_opened_from" intent extra. It is null when the extra is absent, and it
	 * is only compared with DialerService's canonical name.
	 */
	private String openedFromActivity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup_permissions);
		
		this.openedFromActivity = getIntent().getStringExtra("activity_opened_from");
		
		((Button)findViewById(R.id.grant_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Below API 23 the permission lookup is skipped and the else branch runs, so older
				// devices finish with RESULT_OK without any runtime request.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtil.getUngrantedStartupPermissions(StartupPermissionsActivity.this).length > 0) {
					Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");
					
					// Code 111 must match the case handled in onRequestPermissionsResult, or the
					// answer falls through to the superclass.
					ActivityCompat.requestPermissions(StartupPermissionsActivity.this, PermissionUtil.getUngrantedStartupPermissions(StartupPermissionsActivity.this), 111);
				}
				else {
					setResult(Activity.RESULT_OK);

					// The null check comes first so that a missing extra does not throw on equals.
					if (openedFromActivity != null && openedFromActivity.equals(DialerService.class.getCanonicalName())) {
						Intent i = new Intent(StartupPermissionsActivity.this, DialerService.class);
						startService(i);
					}

					finish();
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before super, which finishes the activity, so the caller sees
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 111:

				Log.i("StartupPermissions", "Received response for required permissions request.");

				// A partial grant counts as refusal. If one of the requested names is denied, the
				// exit dialog is shown.
				if(PermissionUtil.areAllGranted(grantResults)) {
					Log.i("StartupPermissions", "All required permissions have been granted, starting DialerService.");

					setResult(Activity.RESULT_OK);

					if (openedFromActivity != null && openedFromActivity.equals(DialerService.class.getCanonicalName())) {
						Intent i = new Intent(StartupPermissionsActivity.this, DialerService.class);
						startService(i);
					}

					finish();
				}
				else {
					Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");
					// Permission has not been granted and must be requested.
		            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			            try {
							AlertDialog.Builder builder = new AlertDialog.Builder(StartupPermissionsActivity.this);
							builder.setMessage("You did not grant required permissions. Do you want to exit?");
							builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            	// the caller (RootActivity) ends the app on a result that is not OK
					            	setResult(Activity.RESULT_CANCELED);
					            	finish();
					            }
							});
							builder.setNegativeButton("Request AppPermission", new DialogInterface.OnClickListener() {
			    	            public void onClick(DialogInterface dialog, int which) {
									// The list is recomputed, so only the names still missing are
									// requested. The same code 111 brings the answer back into
									// this method.
									ActivityCompat.requestPermissions(StartupPermissionsActivity.this, PermissionUtil.getUngrantedStartupPermissions(StartupPermissionsActivity.this), 111);
			    	            }
							});
							
							// With cancel turned off, back and outside touches do not close the
							// dialog, so the user must choose Exit or request again.
							builder.setCancelable(false);
							
							AlertDialog dialog = builder.create();
							dialog.show();
			            } catch (Exception e) {
							e.printStackTrace();
						}
		            }
				}
				
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
}
