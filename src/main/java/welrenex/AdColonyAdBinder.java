/*
 * Attaches one listener to the AdColony interstitial and turns its callbacks into app events. Each
 * event is posted to the dispatcher's executor instead of running on the thread that delivered the
 * callback.
 */
package welrenex;

import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.welrenex.android.AdEventsListener;

/**
 * Forwards a loaded AdColony interstitial's show events to the app's listener, on the executor:
 * opened as video started and closed as dismissed (each once), every click as a click.
 */
public class AdColonyAdBinder {

	private final AdColonyLoadedAd ad;
	private final ContextHolder dispatcher;
	private final AdEventsListener adListener;

	public AdColonyAdBinder(AdColonyLoadedAd ad, ContextHolder dispatcher, AdEventsListener adListener) {
		this.ad = ad;
		this.dispatcher = dispatcher;
		this.adListener = adListener;
	}

	public void bind() {
		ad.getInterstitial().setListener(new AdColonyInterstitialListener() {

			// These flags belong to one bind; a repeated onOpened or onClosed on this listener is
			// ignored, while calling bind again creates a new listener with fresh flags.
			boolean startedSent;

			boolean dismissedSent;

			// No app event is sent for a fill.
			@Override
			public void onRequestFilled(AdColonyInterstitial interstitial) {
			}

			@Override
			public void onOpened(AdColonyInterstitial interstitial) {
				if (startedSent) return;
				startedSent = true;
				dispatcher.getExecutor().execute(new Runnable() {

					@Override
					public void run() {
						adListener.videoStarted();
					}
				});
			}

			@Override
			public void onClicked(AdColonyInterstitial interstitial) {
				// Clicks have no flag, so each repeat posts another adClicked.
				dispatcher.getExecutor().execute(new Runnable() {

					@Override
					public void run() {
						adListener.adClicked();
					}
				});
			}

			@Override
			public void onClosed(AdColonyInterstitial interstitial) {
				if (dismissedSent) return;
				dismissedSent = true;
				dispatcher.getExecutor().execute(new Runnable() {

					@Override
					public void run() {
						adListener.adDismissed();
					}
				});
			}
		});
	}

}
