package welrenex;

/**
 * Events of a shown Mediation ad.
 */
public interface MediationAdEvents {

	interface MediationAdListener {
		void onVideoStarted();

		void onVideoCompleted(boolean skipped);

		void onAdDismissed();

		void onAdClicked();
	}
}
