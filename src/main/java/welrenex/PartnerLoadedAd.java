package welrenex;

import android.app.Activity;

/**
 * A loaded Partner ad as the interstitial presenter shows it (no loader creates one).
 */
public interface PartnerLoadedAd extends RefreshedAd {

	PartnerAdController getController();

	void show(Activity activity);
}
