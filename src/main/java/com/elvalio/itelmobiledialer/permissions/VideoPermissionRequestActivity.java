/*
 * Reuses the startup permission screen to ask for the video-call permissions, RECORD_AUDIO and
 * CAMERA, and reports the outcome to its caller through the activity result. It only replaces the
 * message text. The grant button requests the still-missing video permissions under request code
 * 111, or finishes with RESULT_OK when none are missing or the device is below API 23.
 * onRequestPermissionsResult finishes with RESULT_OK when all were granted, and otherwise shows a
 * dialog offering to exit with RESULT_CANCELED or to request again. On success, DialerService is
 * started when the launching intent names it.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class VideoPermissionRequestActivity extends BaseActivity {
	/**
	 * Holds the "activity_opened_from" extra, or null when it is absent. It only decides whether
	 * DialerService is started on success.
	 */
	private String openedFromActivity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is shared with StartupPermissionsActivity, so it must contain both
		// grant_button and message_textview.
		setContentView(R.layout.activity_startup_permissions);
		
		this.openedFromActivity = getIntent().getStringExtra("activity_opened_from");

		((TextView)findViewById(R.id.message_textview)).setText("We need some permission to be granted before making video call. Please grant them first.");
		
		findViewById(R.id.grant_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Below API 23 the check is skipped, so the screen finishes with RESULT_OK without
				// requesting anything.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtil.getUngrantedVideoPermissions(VideoPermissionRequestActivity.this).length > 0) {
					Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");
					
					// Code 111 ties this request to the case in onRequestPermissionsResult.
					ActivityCompat.requestPermissions(VideoPermissionRequestActivity.this, PermissionUtil.getUngrantedVideoPermissions(VideoPermissionRequestActivity.this), 111);
				}
				else {
					setResult(Activity.RESULT_OK);

					// The null check keeps equals from running on a missing extra.
					if (openedFromActivity != null && openedFromActivity.equals(DialerService.class.getCanonicalName())) {
						Intent i = new Intent(VideoPermissionRequestActivity.this, DialerService.class);
						startService(i);
					}

					finish();
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before super finishes the activity, so the caller receives
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 111:

				Log.i("StartupPermissions", "Received response for required permissions request.");

				// For example, if audio is granted and camera is denied, the results hold one
				// denied entry, this is false, and the dialog is shown.
				if(PermissionUtil.areAllGranted(grantResults)) {
					Log.i("StartupPermissions", "All required permissions have been granted, starting DialerService.");

					setResult(Activity.RESULT_OK);

					if (openedFromActivity != null && openedFromActivity.equals(DialerService.class.getCanonicalName())) {
						Intent i = new Intent(VideoPermissionRequestActivity.this, DialerService.class);
						startService(i);
					}

					finish();
				}
				else {
					Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");
					// Permission has not been granted and must be requested.
		            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			            try {
							AlertDialog.Builder builder = new AlertDialog.Builder(VideoPermissionRequestActivity.this);
							builder.setMessage("You did not grant required permissions. Do you want to exitSelection?");
							builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            	setResult(Activity.RESULT_CANCELED);
					            	finish();
					            }
							});
							builder.setNegativeButton("Request AppPermission", new DialogInterface.OnClickListener() {
			    	            public void onClick(DialogInterface dialog, int which) {
									// The list is recomputed, so only the video permissions still
									// missing are requested again under code 111.
									ActivityCompat.requestPermissions(VideoPermissionRequestActivity.this, PermissionUtil.getUngrantedVideoPermissions(VideoPermissionRequestActivity.this), 111);
			    	            }
							});
							
							// Cancel is turned off, so the user has to pick one of the two
							// buttons.
							builder.setCancelable(false);
							
							AlertDialog dialog = builder.create();
							dialog.show();
			            } catch (Exception e) {
							// A failure while showing the dialog is only printed, and the activity
							// remains open.
							e.printStackTrace();
						}
		            }
				}
				
			break;
			default:
				// Answers to any other request code are left to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
}
