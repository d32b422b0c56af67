package welrenex;

import android.app.Activity;

/**
 * A loaded Mediation ad as the interstitial presenter shows it (no loader creates one).
 */
public interface MediationLoadedAd extends RefreshedAd {

	MediationAdController getController();

	void show(Activity activity);
}
