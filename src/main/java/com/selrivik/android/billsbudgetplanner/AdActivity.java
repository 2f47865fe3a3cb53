/*
 * Shows one full-screen interstitial ad and closes itself once the ad is clicked, dismissed, fails
 * to show or fails to load. onCreate drops the title bar, checks for a network, starts the Mobile
 * Ads SDK and requests the ad. The load callback stores the ad, attaches the full-screen callbacks
 * and shows it right away. Any exception during this setup finishes the activity.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdActivity extends Activity {
	
	InterstitialAd interstitialAds = null;
	/**
	 * Makes sure the no-title request is made once per instance, before any content is set. An
	 * exception from the request is ignored.
	 */
	boolean isNoTitleCalled = false;
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        try {
		if (!isNoTitleCalled) {
			try {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e) {
			}
			isNoTitleCalled = true;
		}
		
		 // With no active network, the activity is asked to finish.
		 if (!isNetworkAvailable()) {
	            Log.i("TAG", "No Network..");
	            finish();
	        }
			MobileAds.initialize(getBaseContext(),new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
	
				}
			});
		InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
				// The ad is kept in a field so the callbacks can release it. Both the dismiss path
				// and the show-failure path set it back to null before finishing.
				interstitialAds = interstitialAd;
				interstitialAds.setFullScreenContentCallback(new FullScreenContentCallback(){
					@Override
					public void onAdClicked() {
						// Called when a click is recorded for an ad.
						Log.d("TAG", "Ad was clicked.");
						// A click finishes this activity, just as dismissal does.
						finish();
					}
					@Override
					public void onAdDismissedFullScreenContent() {
						// Called when ad is dismissed.
						Log.d("TAG", "Ad dismissed fullscreen content.");
						interstitialAds = null;
						finish();
					}
					@Override
					public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
						// Called when ad fails to show.
						Log.e("TAG", "Ad failed to show fullscreen content.");
						interstitialAds = null;
						finish();
					}
					@Override
					public void onAdImpression() {
						// Called when an impression is recorded for an ad.
						Log.d("TAG", "Ad recorded an impression.");
					}
					@Override
					public void onAdShowedFullScreenContent() {
						// Called when ad is shown.
						Log.d("TAG", "Ad showed fullscreen content.");
					}
				});
				Log.i("TAG", "onAdLoaded");
				if (interstitialAd != null) {
					interstitialAds.show(AdActivity.this);
					}
			}
	
			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
				// Handle the error
				Log.d("TAG", loadAdError.toString());
				interstitialAds = null;
				finish();
			}

		});

		
        } catch (Exception i) {
        	i.printStackTrace();
        	// Otherwise the activity stays open until the ad callbacks above finish it.
        	finish();
        }
    }
	
	
	  /**
	   * Counts a network as available when one is active and either connected or connecting.
	   * getActiveNetworkInfo returns null when no network is active.
	   */
	  private boolean isNetworkAvailable() {
      ConnectivityManager connectivityManager
              = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
  }
	
	
}
