package welrenex;

/**
 * Events of a shown Partner ad (compile-only).
 */
public interface PartnerAdEvents {

	interface PartnerAdListener {
		void onVideoStarted();

		void onVideoCompleted(boolean skipped);

		void onAdDismissed();

		void onAdClicked();
	}
}
