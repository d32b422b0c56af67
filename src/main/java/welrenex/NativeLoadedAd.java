package welrenex;

import android.app.Activity;

/**
 * A loaded native ad the interstitial presenter shows itself through its controller's events.
 */
public interface NativeLoadedAd extends RefreshedAd {

	NativeAdController getController();

	void show(Activity activity);

}
