/*
 * Activity that shows the activity_contact_picker layout. goBack closes the screen; done has an
 * empty body here, so the screen closes only through goBack.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.countrycom.bubbletone.R;

public class ContactPickerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_picker);
    }

    public void goBack(View view)
    {
        finish();
    }

    public void done(View view)
    {
    }
}
