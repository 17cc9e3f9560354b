/*
 * Handles the OK button of a USSD menu input dialog: it closes the dialog, then hands the typed
 * text to the owning holder under the given key.
 */
package com.elvalio.itelmobiledialer.dialer.ussd;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.countrycom.bubbletone.R;

final class InputConfirmListener implements DialogInterface.OnClickListener {
    final AdvancedUSSDMenuActivity.DivAdapter.InputHolder owner;
    final EditText text;
    final String key;

    InputConfirmListener(AdvancedUSSDMenuActivity.DivAdapter.InputHolder owner, EditText text, String key) {
        this.owner = owner;
        this.text = text;
        this.key = key;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog closes first, so empty input shows the toast with the dialog already gone.
        dialog.dismiss();
        String input = text.getText().toString();
        // isEmpty rejects "", so submitInput is only called with at least one character.
        if (TextUtils.isEmpty(input)) {
            Toast.makeText(owner.menu.activity, R.string.invalid_input, Toast.LENGTH_LONG).show();
            return;
        }
        owner.submitInput(key, input);
    }
}
