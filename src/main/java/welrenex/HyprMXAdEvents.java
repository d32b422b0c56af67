package welrenex;

/**
 * Events of a shown HyprMX ad (compile-only).
 */
public interface HyprMXAdEvents {

	interface HyprMXAdListener {
		void onVideoCompleted(boolean skipped);

		void onAdDismissed();
	}
}
