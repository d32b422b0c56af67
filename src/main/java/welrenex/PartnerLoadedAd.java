package welrenex;

import android.app.Activity;

/**
 * A loaded Partner ad as the interstitial presenter shows it (no loader creates one; compile-only).
 */
public interface PartnerLoadedAd extends LoadedAd2 {

	PartnerAdController getController();

	void show(Activity activity);
}
