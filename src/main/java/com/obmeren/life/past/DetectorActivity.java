/*
 * Runs a press-and-hold scan on a fingerprint image and ends by showing a randomly chosen picture
 * that can be shared or replaced by scanning again. Touching the image starts a roughly
 * three-second counter to 100%. When the counter finishes, it starts a four-second spinner phase,
 * and that phase reveals the picture and the share and retry buttons. The timers, buttons and
 * touch handler share the percent, index and counter fields. The banner ad follows the activity
 * lifecycle, and a preloaded interstitial is scheduled after some results.
 */
package com.obmeren.life.past;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class DetectorActivity extends Activity implements View.OnTouchListener {   
	
	ProgressDialog pd;
	Vibrator myVib;
	CountDownTimer timer,timerFind;
	/**
	 * Position in mImageIds of the picture now shown. The find timer sets it and the share button
	 * reads it, so before any scan it is 0.
	 */
	int index=0;
	
	Bitmap bmp;
	
	  Button   send;		
	  Button   refresh;	
	  TextView progress; 
      TextView info; 
	  ImageView avatar;
	  ImageView fingerPrint;
	  /**
	   * Pool of result pictures; the find timer picks one uniformly with nextInt(length).
	   */
	  private Integer[] mImageIds = {
				 R.drawable.squirell,
				 R.drawable.lion,
				 R.drawable.elephant,
				 R.drawable.badger,
				 R.drawable.hedgehog,
				 R.drawable.eagle,
				 R.drawable.koala,
				 R.drawable.huski,
				 R.drawable.bear,
				 R.drawable.turtle,
				 R.drawable.elk,
				 R.drawable.apple,
				 R.drawable.hammer,
				 R.drawable.sparrow,
				 R.drawable.parrot,
				 R.drawable.fox,
				 R.drawable.rabbit,
				 R.drawable.bulb,
				 R.drawable.hamster,
				 R.drawable.crow,
				 R.drawable.swan,
				 R.drawable.chameleon,
				 R.drawable.rhino,
				 R.drawable.oak,
				 R.drawable.lizard,
				 R.drawable.ladybird
				 
	  };

	  Random rand;
	  /**
	   * Scan progress shown as a percentage; ACTION_DOWN resets it and the scan timer raises it by
	   * one per tick, never past 100.
	   */
	  int percent=0;
		
		/**
		 * Number of completed scans; it decides when interstitials are scheduled.
		 */
		int counter=0;
		/**
		 * Set once the second result has been handled, so that interstitial check runs only one
		 * time.
		 */
		boolean appWall=false;
		/**
		 * Same once-only guard for the fourth result.
		 */
		boolean over=false;
		private AdView mAdView;
		
		@Override
		public void onPause() {
			if (mAdView != null) {
				mAdView.pause();
			}
			super.onPause();
			
		}

		@Override
		public void onResume() {
			super.onResume();
			if (mAdView != null) {
				mAdView.resume();
			}
		}

		@Override
		public void onDestroy() {
			if (mAdView != null) {
				mAdView.destroy();
			}
			// Both timers are created in onCreate, so they are non-null here; cancelling stops
			// pending callbacks from touching views after destruction.
			timer.cancel();
			timerFind.cancel();
			super.onDestroy();
		}
		
		  InterstitialAd mInterstitialAd;
		  
		  /**
		   * Called at creation and again whenever an interstitial is closed, so a fresh ad is
		   * loading before the next show attempt.
		   */
		  private void requestNewInterstitial() {
		        AdRequest adRequest = new AdRequest.Builder().build();
		         
		        mInterstitialAd.loadAd(adRequest);
		    }
	/**
	 * Initializes the UI and Vibrator.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		rand= new Random();
		AppRater.app_launched(this);
		
		mAdView = (AdView) findViewById(R.id.ad_view);

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder()
		    .build();

		// Start loading the ad in the background.
		mAdView.loadAd(adRequest);
		
		// Prepare the Interstitial Ad Before Loading
		  mInterstitialAd = new InterstitialAd(this);
		  // Insert the Ad Unit ID
		  mInterstitialAd.setAdUnitId(getString(R.string.interstisial_ad_unit_id));
		   
		  mInterstitialAd.setAdListener(new AdListener() {
		        @Override
		        public void onAdClosed() {
		        	requestNewInterstitial();
		        }
		    });
		  requestNewInterstitial();
		   
		myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);	
		
		// 3060 ms at 30 ms per tick gives about 102 ticks, enough for percent to climb from 0 to
		// 100 while the cap holds it there.
		timer= new  CountDownTimer(3060, 30) {
			 
			@Override
			public void onTick(long millisUntilFinished) {
				if (percent<100){percent++;}
				// Gives short vibration pulses as the counter passes 25, 50 and 75.
				if (percent==0 || percent==25 || percent==50 || percent==75){myVib.vibrate(100);}
				progress.setText(getString(R.string.scanning)+" "+String.valueOf(percent)+"%");				
			}
			
			@Override
			public void onFinish() {
				progress.setVisibility(View.GONE);
		     	// The scan is finished: the spinner appears and the second timer takes over the
		     	// sequence.
		     	pd.show();
				info.setVisibility(View.GONE);
				timerFind.start();
			}
		};
		
		
		// Spinner phase of 4000 ms, vibrating 200 ms on each 500 ms tick, roughly every half
		// second.
		timerFind= new CountDownTimer(4000, 500) {
				 
				@Override
				public void onTick(long millisUntilFinished) {
					myVib.vibrate(200);
				}
				
				@Override
				public void onFinish() {
					pd.cancel();
					info.setVisibility(View.GONE);
					fingerPrint.setVisibility(View.GONE);
					avatar.setVisibility(View.VISIBLE);
					refresh.setVisibility(View.VISIBLE);
					send.setVisibility(View.VISIBLE);
					//random avatar
					index=rand.nextInt(mImageIds.length);
					avatar.setImageResource(mImageIds[index]);
					
					counter++;
					
					// On the second result (counter 2), an interstitial is shown 3 seconds later
					// if one has loaded. appWall is set even when no ad is ready, so this chance
					// is not retried. The same pattern fires once more at counter 4 below.
					if (counter>1 && appWall==false){
						if(mInterstitialAd.isLoaded())
						{
							CountDownTimer interstitialTimer = new CountDownTimer(3000,1000) {
						        @Override
						        public void onTick(long millisUntilFinished) {
						        }

						        @Override
						        public void onFinish() {
						        	  mInterstitialAd.show();
						        }
						    };
						    interstitialTimer.start();
						}
					appWall = true;
					}
					
					if (counter>3 && over==false){
						if(mInterstitialAd.isLoaded())
						{
							CountDownTimer interstitialTimer = new CountDownTimer(3000,1000) {
						        @Override
						        public void onTick(long millisUntilFinished) {
						        }

						        @Override
						        public void onFinish() {
						        	  mInterstitialAd.show();
						        }
						    };
						    interstitialTimer.start();
						}
						
						over = true;
					}
					
				}
			};
		
	  progress = (TextView) findViewById(R.id.progress);
	  info = (TextView) findViewById(R.id.info);
		
	  pd =new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(getString(R.string.analyzing));
		pd.setCancelable(false);
		
		 		
		avatar = (ImageView) findViewById(R.id.avatar);
		fingerPrint = (ImageView) findViewById(R.id.finger);
		
		// Scanning is driven only by touches on this image, handled in onTouch.
		fingerPrint.setOnTouchListener(this);
		
		send = (Button) findViewById(R.id.send);

		
		send
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
												
						
						try {
							// Decodes the picture currently shown (mImageIds[index]) so the file
							// that is shared matches the screen.
							Bitmap bmp = BitmapFactory.decodeResource(
									getResources(), mImageIds[index]);
							
							String sdCardDirectory = Environment
									.getExternalStorageDirectory()
									.toString();
							
							File image = new File(sdCardDirectory,
									"/previouslife.jpg");
							
							FileOutputStream outStream = null;
							
							outStream = new FileOutputStream(image);
							
							bmp.compress(Bitmap.CompressFormat.PNG,
									100,
									outStream);

							outStream.close();
							
							// The chooser starts only if writing the file succeeded. On an I/O
							// error the exception is printed and nothing is shared.
							Intent sendIntent = new Intent(
									Intent.ACTION_SEND);
							sendIntent
									.setType("image/jpeg");
							sendIntent.putExtra(
									android.content.Intent.EXTRA_STREAM,
									Uri.fromFile(new File(
											sdCardDirectory,
											"/previouslife.jpg")));
							
							startActivity(Intent
									.createChooser(
											sendIntent,
											getString(R.string.share_via)));
						} catch (FileNotFoundException e) {
							
							e.printStackTrace();
						} catch (IOException e) {
							
							e.printStackTrace();
						}
						
					}
				});

		
		refresh = (Button) findViewById(R.id.refresh);
		refresh
				.setOnClickListener(new android.view.View.OnClickListener() {

					public void onClick(View v) {
						
						// Puts the screen back in its pre-scan state so the fingerprint can be
						// pressed again. counter is left alone, so ad scheduling carries across
						// rounds.
						refresh.setVisibility(View.GONE);
						send.setVisibility(View.GONE);
						avatar.setVisibility(View.GONE);
						fingerPrint.setVisibility(View.VISIBLE);
						info.setVisibility(View.VISIBLE);
					}
				});

	}
				
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		 int action = event.getAction();
		 // The mask removes the pointer index bits, so secondary-finger events match the POINTER
		 // cases. Those cases do nothing, so only the first finger's press and release count.
		 switch (action & MotionEvent.ACTION_MASK)
			{
			
			case MotionEvent.ACTION_DOWN:
				
				// Each press restarts the count from 0 instead of resuming where an earlier press
				// stopped.
				percent=0;
				timer.start();
				progress.setVisibility(View.VISIBLE);
				info.setVisibility(View.GONE);
			break;
			
			case MotionEvent.ACTION_POINTER_DOWN:
				
			break;
		
			case MotionEvent.ACTION_POINTER_UP:
			
			break;
			
			// Releasing before the scan timer finishes cancels it and discards the progress.
			// Releasing after it finished does not stop the find timer that has already started.
			case MotionEvent.ACTION_UP:
				progress.setVisibility(View.GONE);
				info.setVisibility(View.VISIBLE);
				timer.cancel();	
			break;
		
			case MotionEvent.ACTION_CANCEL:
			
			break;
			}
			
		// Returning true consumes ACTION_DOWN, which keeps the later ACTION_UP coming to this
		// listener.
		return true;
	}

  }
