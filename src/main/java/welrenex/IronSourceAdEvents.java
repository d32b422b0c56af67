package welrenex;

/**
 * Events of a shown IronSource ad.
 */
public interface IronSourceAdEvents {

	interface IronSourceListener {
		void onVideoStarted();

		void onVideoCompleted(boolean skipped);

		void onAdDismissed();

		void onAdClicked();
	}
}
