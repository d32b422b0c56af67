package welrenex;

/**
 * Events of a shown Sessionizer ad (compile-only).
 */
public interface SessionizerAdEvents {

	interface SessionizerListener {
		void onVideoStarted();

		void onVideoCompleted(boolean skipped);

		void onAdDismissed();

		void onAdClicked();
	}
}
