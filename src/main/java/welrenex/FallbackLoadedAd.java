package welrenex;

import android.app.Activity;

/**
 * A loaded Fallback ad as the interstitial presenter shows it (no loader creates one).
 */
public interface FallbackLoadedAd extends RefreshedAd {

	FallbackAdController getController();

	void show(Activity activity);
}
