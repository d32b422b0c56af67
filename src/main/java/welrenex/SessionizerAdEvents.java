package welrenex;

/**
 * Events of a shown Sessionizer ad.
 */
public interface SessionizerAdEvents {

	interface SessionizerListener {
		void onVideoStarted();

		void onVideoCompleted(boolean skipped);

		void onAdDismissed();

		void onAdClicked();
	}
}
