/*
 * Host-environment helpers covering a network check, an app name lookup and an app-named folder
 * under external storage.
 */
package com.elvalio.revechatsdk.Utility;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.elvalio.revechatsdk.AppResources;

import java.io.File;

public final class AppUtils {
	/**
	 * Returns false both when there is no active network and when it is not connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		final ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Makes a folder named after the app at the external storage root, logging any exception. It
	 * returns that path with a trailing slash even if mkdir failed.
	 */
	public static String getStorageDirectory(final Context context) {
		String appName = getAppName(context);
		try {
			File directory = new File(Environment.getExternalStorageDirectory()
					+ "/" + appName);
			directory.mkdir();
		} catch (Exception e) {
			AppLogger.logWarning("Utils", e);
		}

		String storageDirectory = Environment.getExternalStorageDirectory()
				+ "/" + appName + "/";
		AppLogger.logDebug("Utils", storageDirectory);
		return storageDirectory;
	}

	/**
	 * Looks up the host package's "app_name" string by name. A missing resource gives id 0,
	 * getText then throws, and the SDK's revechatsdk_app_name is used instead.
	 */
	public static String getAppName(final Context context) {
		String appName;
		try {
			Resources resources = context.getResources();
			int appNameId = resources.getIdentifier("app_name", "string",
					context.getPackageName());
			appName = resources.getText(appNameId).toString();
		} catch (Exception e) {
			AppLogger.logWarning("Utils", e);
			appName = context.getString(AppResources.Strings.revechatsdk_app_name);
		}

		AppLogger.logDebug("Utils", "appName=" + appName);
		return appName;
	}
}
