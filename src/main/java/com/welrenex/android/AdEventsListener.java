package com.welrenex.android;

/**
 * The host app's callbacks for one ad.
 */
public interface AdEventsListener {

	void adLoaded();

	void adFailedToLoad();

	void adImpression();

	void adClicked();

	void adDismissed();

	void videoStarted();

	void videoCompleted(boolean skipped);

}
