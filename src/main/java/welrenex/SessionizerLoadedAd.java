package welrenex;

import android.app.Activity;

/**
 * A loaded Sessionizer ad as the interstitial presenter shows it (no loader creates one).
 */
public interface SessionizerLoadedAd extends RefreshedAd {

	SessionizerAdController getController();

	void show(Activity activity);
}
