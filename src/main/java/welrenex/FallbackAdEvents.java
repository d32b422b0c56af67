package welrenex;

/**
 * Events of a shown Fallback ad.
 */
public interface FallbackAdEvents {

	interface FallbackAdListener {
		void onVideoStarted();

		void onVideoCompleted(boolean skipped);

		void onAdDismissed();
	}
}
