package welrenex;

import android.app.Activity;

/**
 * A loaded native ad the interstitial presenter shows itself through its controller's events.
 */
public interface NativeLoadedAd extends LoadedAd2 {

	NativeAdController getController();

	void show(Activity activity);

}
