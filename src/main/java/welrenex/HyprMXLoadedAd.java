package welrenex;

import android.app.Activity;

/**
 * A loaded HyprMX ad as the interstitial presenter shows it (no loader creates one).
 */
public interface HyprMXLoadedAd extends RefreshedAd {

	HyprMXAdController getController();

	void show(Activity activity);
}
