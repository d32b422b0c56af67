package welrenex;

/**
 * Events of a shown Chartboost ad.
 */
public interface ChartboostAdEvents {

	interface ChartboostAdListener {
		void onVideoStarted();

		void onVideoCompleted(boolean skipped);

		void onAdDismissed();

		void onAdClicked();
	}
}
