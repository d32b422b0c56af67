package welrenex;

import android.app.Activity;

/**
 * A loaded Fullscreen ad as the interstitial presenter shows it (no loader creates one).
 */
public interface FullscreenLoadedAd extends RefreshedAd {

	FullscreenAdController getController();

	void show(Activity activity);
}
