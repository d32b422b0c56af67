package welrenex;

/**
 * Events of a shown Branded ad.
 */
public interface BrandedAdEvents {

	interface BrandedAdListener {
		void onVideoStarted();

		void onVideoCompleted(boolean skipped);

		void onAdDismissed();

		void onAdClicked();
	}
}
