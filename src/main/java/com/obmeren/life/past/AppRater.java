/*
 * Counts app launches in private preferences and shows a rate dialog once both a launch threshold
 * and a days threshold are met. Each call to app_launched adds one to the stored count, stores the
 * first-launch time only on the first call, and then checks both limits. Rate and No thanks set a
 * flag that stops every later prompt, while Remind later writes nothing, so the next launch that
 * qualifies prompts again.
 */
package com.obmeren.life.past;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the launches and, once the app has been used long enough, asks the user to rate it.
 */
public class AppRater {
	
	/**
	 * Both limits must hold before a prompt: at least 7 launches, and at least 3 days since the
	 * first recorded launch.
	 */
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;
	
	public static void app_launched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) { return; }
		
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		// The default is the current time, so the first call stores now and later calls keep the
		// stored value.
		long firstLaunch = prefs.getLong("date_firstlaunch", System.currentTimeMillis());
		prefs.edit()
				.putLong("launch_count", launchCount)
				.putLong("date_firstlaunch", firstLaunch)
				.commit();
		
		// The 24L makes the product long arithmetic, so 3 days is 259,200,000 ms; the 7th launch
		// four days after the first passes both checks.
		if (launchCount < LAUNCHES_UNTIL_PROMPT
				|| System.currentTimeMillis() < firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			return;
		}
		
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.rate) + " " + context.getString(R.string.app_name))
				.setMessage(context.getString(R.string.if_you_enjoy, context.getString(R.string.app_name)))
				.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The flag is saved before the activity starts, so the prompt stops even
						// if nothing can open the market URI.
						prefs.edit().putBoolean("dontshowagain", true).commit();
						try {
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + context.getPackageName())));
						} catch (ActivityNotFoundException e) {
							// A missing handler is only logged, so the click does not crash the
							// app.
							e.printStackTrace();
						}
					}
				})
				.setNeutralButton(R.string.remind_later, null)
				.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).commit();
					}
				})
				.show();
	}
}
