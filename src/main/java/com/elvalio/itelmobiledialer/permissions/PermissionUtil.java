/*
 * Finds which runtime permissions the app still lacks for three features, and checks whether a
 * permission request came back fully granted. Each getUngranted method asks
 * ActivityCompat.checkSelfPermission about a fixed list of permission names in a fixed order. It
 * returns only those not reported as granted, so an empty array means nothing is left to request.
 * The startup and video lists are passed by the activities here to
 * ActivityCompat.requestPermissions, and the grant codes that come back go to areAllGranted. The
 * class holds no state, and every member is static.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public abstract class PermissionUtil {

    /**
     * Returns true only when the array is non-empty and every entry equals PERMISSION_GRANTED. An
     * empty result therefore counts as refused. For example, {GRANTED, DENIED} returns false at
     * the second entry. A null array would throw at the length check.
     */
    public static boolean areAllGranted(int[] grantResults) {
        if(grantResults.length > 0) {
            for(int status:grantResults) {
                if(status != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

	public static String[] getUngrantedStartupPermissions(Context context) {
		ArrayList<String> list = new ArrayList<String>();

		// READ_EXTERNAL_STORAGE is only checked from Jelly Bean upward, so on older levels it
		// never appears in the result.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (ActivityCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
				list.add("android.permission.READ_EXTERNAL_STORAGE");
			}
		}

		// The remaining checks run on every API level. The order of these checks is the order of
		// names in the returned array, and therefore in the request sent to the platform.
		if (ActivityCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.WRITE_EXTERNAL_STORAGE");
		}
		
		if (ActivityCompat.checkSelfPermission(context, "android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.GET_ACCOUNTS");
		}
		
		if (ActivityCompat.checkSelfPermission(context, "android.permission.RECEIVE_BOOT_COMPLETED") != PackageManager.PERMISSION_GRANTED){
			list.add("android.permission.RECEIVE_BOOT_COMPLETED");
		}
		
		if (ActivityCompat.checkSelfPermission(context, "android.permission.RECEIVE_SMS") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.RECEIVE_SMS");
		}
		
		if (ActivityCompat.checkSelfPermission(context, "android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.READ_SMS");
		}
		
		if (ActivityCompat.checkSelfPermission(context, "android.permission.SEND_SMS") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.SEND_SMS");
		}
		
		if (ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.ACCESS_WIFI_STATE");
		}
		
		if (ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.ACCESS_NETWORK_STATE");
		}
		
		
		if (ActivityCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.READ_PHONE_STATE");
		}
		
		if (ActivityCompat.checkSelfPermission(context, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.CALL_PHONE");
		}
		
		
		if (ActivityCompat.checkSelfPermission(context, "android.permission.PROCESS_OUTGOING_CALLS") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.PROCESS_OUTGOING_CALLS");
		}
		
		if (ActivityCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.READ_CONTACTS");
		}
		
		if (ActivityCompat.checkSelfPermission(context, "android.permission.WRITE_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.WRITE_CONTACTS");
		}
		
		
		if (ActivityCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.RECORD_AUDIO");
		}
		
		Log.i("PermissionUtil", "Ungranted Startup permissions size: " + list.size());
		
		// The array is sized to the list, so a device that already holds everything gets a
		// zero-length array, which callers test with length > 0.
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Checks coarse location first, then fine location, and returns zero, one or two names in that
	 * order.
	 */
	public static String[] getUngrantedLocationPermissions(Context context) {
		ArrayList<String> list = new ArrayList<String>();

		if (ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.ACCESS_COARSE_LOCATION");
		}

		if (ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.ACCESS_FINE_LOCATION");
		}

		Log.i("PermissionUtil", "Ungranted Startup permissions size: " + list.size());

		return list.toArray(new String[list.size()]);
	}


	/**
	 * RECORD_AUDIO is also in the startup list, so once it was granted at startup this usually
	 * returns only CAMERA, for example a one-element array.
	 */
	public static String[] getUngrantedVideoPermissions(Context context) {
		ArrayList<String> list = new ArrayList<String>();

		if (ActivityCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.RECORD_AUDIO");
		}

		if (ActivityCompat.checkSelfPermission(context, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.CAMERA");
		}

		Log.i("PermissionUtil", "Ungranted Startup permissions size: " + list.size());

		return list.toArray(new String[list.size()]);
	}
}
