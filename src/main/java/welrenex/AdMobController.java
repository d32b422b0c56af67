package welrenex;

/**
 * Controller of a loaded AdMob ad: takes the presenter's listener.
 */
public interface AdMobController {

	void setListener(AdMobListener listener);

	interface AdMobListener {
		void onVideoStarted();

		void onVideoCompleted(boolean skipped);

		void onAdDismissed();

		void onAdClicked();
	}
}
