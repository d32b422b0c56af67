package welrenex;

/**
 * Events of a shown Fullscreen ad.
 */
public interface FullscreenAdEvents {

	interface FullscreenAdListener {
		void onVideoStarted();

		void onVideoCompleted(boolean skipped);

		void onAdDismissed();

		void onAdClicked();
	}
}
