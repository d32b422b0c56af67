package welrenex;

/**
 * Events of a shown Fallback ad (compile-only).
 */
public interface FallbackAdEvents {

	interface FallbackAdListener {
		void onVideoStarted();

		void onVideoCompleted(boolean skipped);

		void onAdDismissed();
	}
}
