package welrenex;

/**
 * Holds the listener type for a native ad's show events.
 */
public final class NativeAdEvents {

	private NativeAdEvents() {
	}

	/** A native ad's show events. */
	public interface NativeAdListener {

		void onAdClicked();

		void onAdFinished(boolean skipped);

		void onAdStarted();

		void onAdDismissed();

	}

}
