package welrenex;

/**
 * Controller of a loaded AdMob ad: takes the presenter's listener (compile-only).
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
