package welrenex;

import android.app.Activity;

/**
 * A loaded Branded ad as the interstitial presenter shows it (no loader creates one).
 */
public interface BrandedLoadedAd extends RefreshedAd {

	BrandedAdController getController();

	void show(Activity activity);
}
