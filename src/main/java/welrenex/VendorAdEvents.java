package welrenex;

/**
 * Events of a shown Vendor ad (compile-only).
 */
public interface VendorAdEvents {

	interface VendorAdListener {
		void onVideoStarted();

		void onVideoCompleted(boolean skipped);

		void onAdDismissed();

		void onAdClicked();
	}
}
