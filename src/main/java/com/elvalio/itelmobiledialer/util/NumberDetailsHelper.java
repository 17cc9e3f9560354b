/*
 * Starts the phone book's details screen for a number, telling it whether the subscriber list
 * holds the number and giving its formatted form as the shown name.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.data.CommonData;

/**
 * Opens the details screen of a number the phone book does not know.
 */
public final class NumberDetailsHelper {

    public static void showDetails(Context context, String number) {
        Intent intent = new Intent().setClassName(context, "com.elvalio.itelmobiledialer.phonebook.ShowDetailsActivity");
        intent.putExtra("isSubscriber", CommonData.subscribers.containsKey(number));
        intent.putExtra("name", NetworkUtil.getFormattedNumber(number));
        intent.putExtra("contactId", -1L);
        intent.putExtra("number", number);
        // NEW_TASK lets a context that is not an activity, such as a service or the application,
        // start the screen without an error.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
