package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.countrycom.bubbletone.R;

import java.util.ArrayList;

/**
 * Lets the user pick one of the numbers in the "ListOfNumbers" bundle (the SIM's lines at
 * sign-up) and returns it as "NumberPicked", with the "Action" it was opened for as "Return
 * Action". Backing out returns nothing.
 */
public class ConfirmDialogue extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String action = getIntent().getStringExtra("Action");
        Bundle list = getIntent().getBundleExtra("ListOfNumbers");
        @SuppressWarnings("unchecked")
        final ArrayList<String> numbers = (ArrayList<String>) list.getSerializable("PhoneList");
        new AlertDialog.Builder(this)
                .setTitle(R.string.pick_your_number)
                .setItems(numbers.toArray(new String[0]), (dialog, which) -> {
                    setResult(RESULT_OK, new Intent().putExtra("Return Action", action).putExtra("NumberPicked", numbers.get(which)));
                    finish();
                })
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
