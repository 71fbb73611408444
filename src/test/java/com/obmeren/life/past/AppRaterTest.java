/*
 * Robolectric tests check the rating prompt that appears after DetectorActivity launches. used()
 * seeds the apprater preferences with a launch count and a first-launch time that many ms in the
 * past. Each launch() builds a fresh activity. prompt() returns the latest alert dialog only while
 * it is showing, and click() presses a dialog button and then drains the main looper.
 */
package com.obmeren.life.past;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

	@Test
	public void promptsAfterEnoughLaunchesAndRateOpensTheStoreOnce() {
		// With first launch 4 days back, only the count decides; seeded at 0, launches 1 to 6 stay
		// below 7.
		used(0, TimeUnit.DAYS.toMillis(4));
		for (int i = 1; i < 7; i++) {
			launch();
			assertNull(prompt());
		}
		// The seventh launch reaches the count and must prompt.
		DetectorActivity activity = launch();
		AlertDialog dialog = prompt();
		assertNotNull(dialog);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.obmeren.life.past", store.getDataString());
		// Rate saved the never-again flag, so a further launch shows nothing.
		launch();
		assertNull(prompt());
	}

	@Test
	public void rateWithoutAStoreAppKeepsTheAppRunning() {
		// With checkActivities on, startActivity throws when no activity resolves the intent,
		// which drives the ActivityNotFoundException path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Count 7 plus 4 days means the next launch makes the count 8 and prompts at once.
		used(7, TimeUnit.DAYS.toMillis(4));
		DetectorActivity activity = launch();
		click(prompt(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void noPromptBeforeTheDaysHavePassed() {
		// Count 20 alone would qualify, but 2 days is under the 3-day limit.
		used(20, TimeUnit.DAYS.toMillis(2));
		launch();
		assertNull(prompt());
	}

	@Test
	public void remindLaterPromptsAgainAndNoThanksNever() {
		used(7, TimeUnit.DAYS.toMillis(4));
		launch();
		// Remind later saves nothing, so the next launch prompts again; No thanks then ends it.
		click(prompt(), AlertDialog.BUTTON_NEUTRAL);
		launch();
		click(prompt(), AlertDialog.BUTTON_NEGATIVE);
		launch();
		assertNull(prompt());
	}

	private static void used(long launches, long since) {
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
				.putLong("launch_count", launches)
				.putLong("date_firstlaunch", System.currentTimeMillis() - since)
				.commit();
	}

	private static DetectorActivity launch() {
		return Robolectric.buildActivity(DetectorActivity.class).setup().get();
	}

	private static AlertDialog prompt() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog closed by a button stays the latest dialog, so isShowing tells a new prompt
		// from an old closed one.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Drains queued main-thread work so the button's listener has run before the test asserts.
		ShadowLooper.idleMainLooper();
	}
}
