/*
 * Builds a screen with a 150-pixel-high banner and drives one interstitial that is shown as soon
 * as it loads. onCreate attaches both ad objects to this activity before asking either to load,
 * and onDestroy detaches them before the activity is torn down. Printer writes each listener event
 * to standard output, tagged with its ad's name.
 */
package com.welrenex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexBannerView;
import com.welrenex.android.WelreNexInterstitialAdManager;

/**
 * A host app's screen: a banner on top, and an interstitial shown as soon as it has loaded. Each
 * listener event is printed.
 */
public class ExampleActivity extends Activity {

	private WelreNexBannerView banner;
	private WelreNexInterstitialAdManager interstitials;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		banner = new WelreNexBannerView(this);
		layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150));
		setContentView(layout);

		// The anonymous listener reads the interstitials field, which is assigned by the time
		// adLoaded can fire, because loadInterstitial is only called further down.
		interstitials = new WelreNexInterstitialAdManager(this, "example-interstitial", new Printer("interstitial") {
			@Override
			public void adLoaded() {
				// Calling super keeps the printed line before the show request.
				super.adLoaded();
				interstitials.showInterstitial();
			}
		});
		// Both ad objects are attached before any load starts.
		interstitials.onAttached(this);
		banner.onAttached(this);
		banner.loadAd("example-banner", 30, new Printer("banner"));
		interstitials.loadInterstitial();
	}

	@Override
	protected void onDestroy() {
		// Detaching comes before super.onDestroy, while the activity is still whole.
		interstitials.onDetached();
		banner.onDetached();
		super.onDestroy();
	}

	static class Printer implements AdEventsListener {
		private final String name;

		Printer(String name) {
			this.name = name;
		}

		private void print(String event) {
			System.out.println("example " + name + ": " + event);
		}

		@Override
		public void adLoaded() {
			print("adLoaded");
		}

		@Override
		public void adFailedToLoad() {
			print("adFailedToLoad");
		}

		@Override
		public void adImpression() {
			print("adImpression");
		}

		@Override
		public void adClicked() {
			print("adClicked");
		}

		@Override
		public void adDismissed() {
			print("adDismissed");
		}

		@Override
		public void videoStarted() {
			print("videoStarted");
		}

		@Override
		public void videoCompleted(boolean skipped) {
			print("videoCompleted skipped=" + skipped);
		}
	}

}
