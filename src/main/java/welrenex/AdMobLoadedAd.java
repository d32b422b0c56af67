package welrenex;

import android.app.Activity;

/**
 * A loaded AdMob ad as the interstitial presenter shows it (no loader creates one).
 */
public interface AdMobLoadedAd extends RefreshedAd {

	AdMobController getController();

	void show(Activity activity);
}
