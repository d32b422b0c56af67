package welrenex;

/**
 * Events of a shown Vendor ad.
 */
public interface VendorAdEvents {

	interface VendorAdListener {
		void onVideoStarted();

		void onVideoCompleted(boolean skipped);

		void onAdDismissed();

		void onAdClicked();
	}
}
