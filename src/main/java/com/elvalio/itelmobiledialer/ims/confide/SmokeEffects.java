/*
 * Keeps two static key lists: one for keys given to queue, one for keys whose smoke burst has
 * started, so each key bursts at most once while the process lives. Neither list is ever cleared,
 * and queuing a key does not change what playSmoke does.
 */
package com.elvalio.itelmobiledialer.ims.confide;

import android.app.Activity;
import android.view.View;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ChatWindowHelper;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.AlphaModifier;
import com.plattysoft.leonids.modifiers.ScaleModifier;

import java.util.ArrayList;

public final class SmokeEffects
{
	private static ArrayList<String> queued = new ArrayList<>();
	private static ArrayList<String> played = new ArrayList<>();

	public static boolean isPlayed(String key)
	{
		return played.contains(key);
	}

	public static void playSmoke(final String key, View view)
	{
		view.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The check and the add both run inside the posted task on the UI thread, so two
				// posts for one key still give one burst. The key is marked even when no activity
				// is current, so that burst never plays later.
				if (played.contains(key))
					return;
				
				played.add(key);
				
				Activity activity = (Activity) ChatWindowHelper.getCurrentContext();
				if (activity != null)
				{
					ParticleSystem particleSystem = new ParticleSystem(activity, 10, R.drawable.smoke_graphite_and_all, 2900);
					particleSystem.setRotationSpeed(0.025f);
					particleSystem.setAcceleration(0.000010f, 30);
					particleSystem.setInitialRotationRange(0, 360);
					particleSystem.addModifier(new AlphaModifier(1000, 2900));
					particleSystem.addModifier(new ScaleModifier(2f, 1000));
					particleSystem.oneShot(view, 10);
				}
			}
		});
	}

	public static void queue(String key)
	{
		queued.add(key);
	}

	public static boolean isQueued(String key)
	{
		return queued.contains(key);
	}
}
