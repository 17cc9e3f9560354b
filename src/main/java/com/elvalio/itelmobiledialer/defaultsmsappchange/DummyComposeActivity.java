/*
 * An activity that only sets activity_dummy as its content, with no behaviour beyond the base
 * activity's creation.
 */
package com.elvalio.itelmobiledialer.defaultsmsappchange;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.countrycom.bubbletone.R;

public class DummyComposeActivity extends AppCompatActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy);
    }
}
