package welrenex;

/**
 * Events of a shown HyprMX ad.
 */
public interface HyprMXAdEvents {

	interface HyprMXAdListener {
		void onVideoCompleted(boolean skipped);

		void onAdDismissed();
	}
}
