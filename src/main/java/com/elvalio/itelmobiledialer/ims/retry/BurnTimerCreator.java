/*
 * Records a timed "burn" entry for a message. It computes the due time, finds the display-list
 * index of the duration, and writes a row to burn_message_info. It then registers the entry with
 * BurnMessageHelper and announces the change by local broadcast and content-URI notification.
 * burnTime arrives in seconds and is stored in milliseconds.
 */
package com.elvalio.itelmobiledialer.ims.retry;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.database.BurnEntry;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.service.burn.BurnMessageHelper;

public final class BurnTimerCreator
{
	public static void createBurnTimer(String callerId, long burnTime, Context context, String recipient, boolean isGroup, int messageType)
	{
		// Zero or negative durations create nothing, so the later burnTime >= 0 check passes for
		// every value that gets that far. A value above Integer.MAX_VALUE makes parseInt on the
		// duration string throw outside the try.
		if (burnTime <= 0)
			return;

		BurnEntry burnEntry = new BurnEntry();
		
        String burnTimeString = String.valueOf(burnTime);
        burnEntry.callerId = callerId;
        burnEntry.number = recipient;
        // A burnTime of 30 seconds gives a due time of now + 30000 ms.
        burnEntry.burnEntryTime = System.currentTimeMillis() + (burnTime * 1000);
        burnEntry.messageType = messageType;

        // This is 2^30 - 1, the midpoint of a list that repeats burnTimeValues. The stored index is
        // a position in that repeated list, not in burnTimeValues.
        int arrayMid = 1073741823;
        String[] burnTimeValues = context.getResources().getStringArray(R.array.burn_time_display_value);
        // Search outward from the middle of a virtually repeated list for the matching value
        int step = 0;
        // At each step the backward index is tried before the forward one. With 5 values, arrayMid
        // % 5 = 3. A value at position 1 is found at step 2 going backward, giving 1073741821. If
        // nothing matches, the loop leaves burnTimerIndex unset.
        while (step < burnTimeValues.length)
        {
            int indexBack = arrayMid - step;
            if (burnTimeValues[indexBack % burnTimeValues.length].equals(burnTimeString))
            {
                burnEntry.burnTimerIndex = indexBack;
                break;
            }
            int indexForward = arrayMid + step;
            if (burnTimeValues[indexForward % burnTimeValues.length].equals(burnTimeString))
            {
                burnEntry.burnTimerIndex = indexForward;
                break;
            }
            step++;
        }

        burnEntry.burnTime = Integer.parseInt(burnTimeString);
        burnEntry.entryType = isGroup ? 1 : 0;

        DataHelper dataHelper = DataHelper.getInstance(context);
        Log.v("BurnTimeEntry", "createBurnTimerEntry " + (burnEntry.burnTime * 1000));

        if (burnEntry.burnTime >= 0)
        {
            try
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put("callerid", burnEntry.callerId);
                contentValues.put("number", burnEntry.number);
                contentValues.put("entry_type", Integer.valueOf(burnEntry.entryType));
                contentValues.put("messagetype", Integer.valueOf(burnEntry.messageType));
                // The conversion happens in place, so the entry later passed to addBurnTimerEntry
                // also holds milliseconds. The int product overflows for durations above 2147483
                // seconds.
                burnEntry.burnTime *= 1000;
                contentValues.put("burn_time", Integer.valueOf(burnEntry.burnTime));
                contentValues.put("burn_entry_time", Long.valueOf(burnEntry.burnEntryTime));
                contentValues.put("burn_timer_index", Integer.valueOf(burnEntry.burnTimerIndex));

                // Any exception from the insert, the registration or the notifications is printed,
                // and the steps after it are skipped.
                dataHelper.dbHelper.getWritableDatabase().insert("burn_message_info", null, contentValues);
                BurnMessageHelper.addBurnTimerEntry(burnEntry);

                Intent intent = new Intent("BURN_TIMER_CHANGE_ACTION");
                LocalBroadcastManager.getInstance(dataHelper.context).sendBroadcast(intent);
                dataHelper.context.getContentResolver().notifyChange(DataHelper.burnMessageInfoUri, null);

			}
			catch (Exception exception)
			{
                exception.printStackTrace();
            }
        }
		
		Log.e("burnafter", " " + burnTimeString + " exact Time: " + burnEntry.burnEntryTime);
	}
}
