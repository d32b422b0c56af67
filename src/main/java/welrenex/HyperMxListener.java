/*
 * Wraps another HyprMX listener and forwards each of its four offer callbacks to it unchanged. The
 * static helper hands an activity's result to HyprMXHelper, with the given wrapper as the listener
 * that is passed along.
 */
package welrenex;

import android.app.Activity;
import android.content.Intent;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.api.data.Offer;

/**
 * HyprMX offer listener held by InterstitialActivity: passes each offer result to the wrapped listener.
 */
public class HyperMxListener implements HyprMXHelper.HyprMXListener {
	private final HyprMXHelper.HyprMXListener delegate;

	public HyperMxListener(HyprMXHelper.HyprMXListener delegate) {
		this.delegate = delegate;
	}

	/**
	 * Meant to be called from an activity's result handling; every argument is passed straight to
	 * HyprMXHelper.processActivityResult.
	 */
	public static void handleActivityResult(Activity a, int requestCode, int resultCode, Intent data, HyperMxListener l) {
		HyprMXHelper.processActivityResult(a, requestCode, resultCode, data, l);
	}

	@Override
	public void onOfferCompleted(Offer offer) {
		delegate.onOfferCompleted(offer);
	}

	@Override
	public void onOfferCancelled(Offer offer) {
		delegate.onOfferCancelled(offer);
	}

	@Override
	public void onNoContentAvailable() {
		delegate.onNoContentAvailable();
	}

	@Override
	public void onUserOptedOut() {
		delegate.onUserOptedOut();
	}
}
