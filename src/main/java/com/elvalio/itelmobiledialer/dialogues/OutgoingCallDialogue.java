package com.elvalio.itelmobiledialer.dialogues;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.wrappres.CallHelper;

/**
 * Offers the number of a phone call that OutgoingCallReceiver stopped ("phonenumber"): call it
 * through the app, free to an app user or paid to a phone, or drop it.
 */
public class OutgoingCallDialogue extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the dialog shows over whatever was on screen.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		String number = getIntent().getStringExtra("phonenumber");
		new AlertDialog.Builder(this)
				.setTitle(number)
				.setMessage(R.string.outgoing_call_message)
				.setPositiveButton(R.string.app_call, (dialog, which) -> CallHelper.makeAudioCall(number))
				.setNeutralButton(R.string.paid_call, (dialog, which) -> CallHelper.makePaidCall(number))
				.setNegativeButton(android.R.string.cancel, null)
				.setOnDismissListener(dialog -> finish())
				.show();
	}
}
