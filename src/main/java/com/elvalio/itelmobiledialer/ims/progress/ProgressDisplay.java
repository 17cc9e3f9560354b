/*
 * Caches the latest progress text and the bound TextView for each id, so a view bound after some
 * updates shows the last value, or 0% if there is none. All public methods lock on the class, and
 * view updates are posted to a main-thread handler.
 */
package com.elvalio.itelmobiledialer.ims.progress;

import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.MainThreadPoster;

import java.util.HashMap;

public final class ProgressDisplay
{
	private static HashMap<String, String> progressValues = new HashMap<>();
	private static HashMap<String, TextView> views = new HashMap<>();

	public static synchronized void bindView(TextView view, String id)
	{
		// Binding an id again replaces the earlier view, which then stops getting updates.
		views.put(id, view);
		
		if (progressValues.containsKey(id))
			view.setText(progressValues.get(id));
		else
			view.setText("0%");
	}
	
	public static synchronized void updateProgress(String id, String progress)
	{
		progressValues.put(id, progress);
		
		final TextView view = views.get(id);
		if (view != null)
			MainThreadPoster.getInstance().handler.post(() -> setViewText(view, progress));
	}
	
	private static void setViewText(TextView view, String text)
	{
		view.setText(text);
	}
	
	public static synchronized void reset()
	{
		progressValues.clear();
		views.clear();
	}
}
