/*
 * Robolectric tests of DetectorActivity's fingerprint-scan flow. Holding a finger on the
 * fingerprint view raises a percentage with vibrations, and a full scan opens an analyzing dialog.
 * After that, a random picture appears with share and scan-again buttons. Before each test the
 * activity starts from the package's launch intent with its vibrator mocked. touch() sends raw
 * touch events to the fingerprint view, and wait() moves the main looper's clock forward so timed
 * callbacks fire in order.
 */
package com.obmeren.life.past;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DetectorActivityTest {

	Intent launch;
	/**
	 * The controller is kept so a test can run lifecycle steps such as pause, stop and destroy.
	 */
	ActivityController<DetectorActivity> controller;
	DetectorActivity activity;

	@Before
	public void launch() {
		launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.obmeren.life.past");
		controller = Robolectric.buildActivity(DetectorActivity.class, launch).setup();
		activity = controller.get();
		// The mock is swapped in after setup, so later vibrate calls reach it and can be verified.
		activity.myVib = mock(Vibrator.class);
	}

	@Test
	public void launchShowsFingerprintInstructionAndBanner() {
		// Confirms that the launcher intent opens DetectorActivity.
		assertEquals(DetectorActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
		assertEquals(View.VISIBLE, activity.fingerPrint.getVisibility());
		assertEquals("Hold your finger on the screen", activity.info.getText().toString());
		assertEquals(View.VISIBLE, activity.info.getVisibility());
		// Everything except the fingerprint, the instruction and the banner starts hidden.
		for (View v : new View[] { activity.progress, activity.avatar, activity.send, activity.refresh }) {
			assertEquals(View.GONE, v.getVisibility());
		}
	}

	@Test
	public void scanCountsToHundredAndVibratesAtQuarters() {
		touch(MotionEvent.ACTION_DOWN);
		wait(1500);
		assertEquals(View.VISIBLE, activity.progress.getVisibility());
		assertEquals(View.GONE, activity.info.getVisibility());
		// The expected values imply about 30 ms per percent, so 1500 ms gives roughly 50; the 45
		// to 55 range allows for timer steps.
		assertTrue(activity.progress.getText().toString().matches("Scanning (4[5-9]|5[0-5])%"));
		wait(1530);
		assertEquals("Scanning 100%", activity.progress.getText().toString());
		// Exactly three short 100 ms vibrations are expected by 100%, one for each quarter passed.
		verify(activity.myVib, times(3)).vibrate(100);
	}

	@Test
	public void liftingEarlyStopsTheScanAndATouchStartsAgain() {
		touch(MotionEvent.ACTION_DOWN);
		wait(1000);
		touch(MotionEvent.ACTION_UP);
		assertEquals(View.GONE, activity.progress.getVisibility());
		assertEquals(View.VISIBLE, activity.info.getVisibility());
		// Waiting past a full scan and analysis shows that lifting cancelled the pending timers:
		// no dialog and no picture.
		wait(8000);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.GONE, activity.avatar.getVisibility());

		touch(MotionEvent.ACTION_DOWN);
		wait(100);
		// A new touch starts again from zero, so after 100 ms only 1 to 4 percent is shown.
		assertTrue(activity.progress.getText().toString().matches("Scanning [1-4]%"));
	}

	@Test
	public void leavingDuringTheScanStopsItsTimers() {
		touch(MotionEvent.ACTION_DOWN);
		wait(1000);
		// Tearing down mid-scan must cancel scheduled work; the 200 ms vibration comes only with a
		// result, so its absence shows nothing fired.
		controller.pause().stop().destroy();
		wait(8000);
		assertNull(ShadowDialog.getLatestDialog());
		verify(activity.myVib, never()).vibrate(200);
	}

	@Test
	public void fullScanAnalyzesThenShowsARandomPicture() {
		touch(MotionEvent.ACTION_DOWN);
		// 3100 ms is just past 100%, when the analyzing dialog should be open.
		wait(3100);
		Dialog pd = ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		assertEquals("Analyzing…", shadowOf(activity.pd).getMessage().toString());
		// Another 4000 ms lets analysis finish; the 200 ms vibration marks the result.
		wait(4000);
		verify(activity.myVib, atLeastOnce()).vibrate(200);
		assertFalse(pd.isShowing());
		assertEquals(View.GONE, activity.fingerPrint.getVisibility());
		assertEquals(View.VISIBLE, activity.avatar.getVisibility());
		assertEquals(View.VISIBLE, activity.send.getVisibility());
		assertEquals(View.VISIBLE, activity.refresh.getVisibility());
		int shown = shadowOf(activity.avatar.getDrawable()).getCreatedFromResId();
		assertEquals("drawable", activity.getResources().getResourceTypeName(shown));
		// The picture must be some drawable resource other than the fingerprint image.
		assertTrue(shown != R.drawable.fingerprint_hi);
	}

	@Test
	public void interstitialShowsOnSecondAndFourthResult() {
		// The spy counts show and loadAd calls, and assigning it back makes the activity use it;
		// any load done during setup went to the original and is not counted.
		InterstitialAd ad = spy(activity.mInterstitialAd);
		activity.mInterstitialAd = ad;
		scanToResult();
		activity.refresh.performClick();
		scanToResult();
		wait(3000);
		// Only the second result has shown the ad, and one reload is counted.
		verify(ad, times(1)).show();
		verify(ad, times(1)).loadAd(any(AdRequest.class));
		activity.refresh.performClick();
		scanToResult();
		wait(3000);
		// After the third result there is still one show, so ads appear on every second result.
		verify(ad, times(1)).show();
		activity.refresh.performClick();
		scanToResult();
		wait(3000);
		verify(ad, times(2)).show();
		verify(ad, times(2)).loadAd(any(AdRequest.class));
	}

	@Test
	public void shareSendsTheShownPicture() {
		scanToResult();
		activity.send.performClick();
		// The shared picture must already be written to this external-storage file.
		File image = new File(Environment.getExternalStorageDirectory(), "previouslife.jpg");
		assertTrue(image.length() > 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the real send intent, which carries the file URI as its stream.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void scanAgainShowsTheFingerprintAndScansAnew() {
		scanToResult();
		activity.refresh.performClick();
		for (View v : new View[] { activity.avatar, activity.send, activity.refresh }) {
			assertEquals(View.GONE, v.getVisibility());
		}
		assertEquals(View.VISIBLE, activity.fingerPrint.getVisibility());
		assertEquals(View.VISIBLE, activity.info.getVisibility());
		scanToResult();
		assertEquals(View.VISIBLE, activity.avatar.getVisibility());
	}

	/**
	 * Runs one whole cycle: hold past 100%, lift, then wait out analysis. Lifting after 100% does
	 * not cancel the analysis that has already started.
	 */
	private void scanToResult() {
		touch(MotionEvent.ACTION_DOWN);
		wait(3100);
		touch(MotionEvent.ACTION_UP);
		wait(4000);
	}

	private void touch(int action) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, at point 10,10 inside the view, with no meta
		// state.
		activity.fingerPrint.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	private static void wait(int ms) {
		// Moves the main looper's clock forward by ms and runs every task due in that span.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}
}
