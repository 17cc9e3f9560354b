/*
 * Ends the app's process: onCreate finishes this activity and then calls System.exit(0), and
 * restartApp starts it from the context held by AppContextHolder.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elvalio.itelmobiledialer.util.AppContextHolder;

public class ExitActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
        System.exit(0);
    }

    public static void restartApp ()
    {
        Intent intent = new Intent(AppContextHolder.getInstance().context, ExitActivity.class);
        // This flag lets startActivity succeed even when the held context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContextHolder.getInstance().context.startActivity(intent);
    }
}
