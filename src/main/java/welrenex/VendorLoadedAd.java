package welrenex;

import android.app.Activity;

/**
 * A loaded Vendor ad as the interstitial presenter shows it (no loader creates one).
 */
public interface VendorLoadedAd extends RefreshedAd {

	VendorAdController getController();

	void show(Activity activity);
}
