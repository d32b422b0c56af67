package com.hyprmx.android.sdk;

import android.app.Activity;
import android.content.Intent;

import com.hyprmx.android.sdk.api.data.Offer;

/** Stand-in for the HyprMX SDK's HyprMXHelper: the offer listener and the activity-result hook (no offers, so a no-op). */
public class HyprMXHelper {
	public interface HyprMXListener {
		void onOfferCompleted(Offer offer);
		void onOfferCancelled(Offer offer);
		void onNoContentAvailable();
		void onUserOptedOut();
	}

	public static void processActivityResult(Activity activity, int requestCode, int resultCode, Intent data, HyprMXListener listener) {
	}
}
