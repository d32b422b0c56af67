package welrenex;

/**
 * Events of a shown Partner ad.
 */
public interface PartnerAdEvents {

	interface PartnerAdListener {
		void onVideoStarted();

		void onVideoCompleted(boolean skipped);

		void onAdDismissed();

		void onAdClicked();
	}
}
