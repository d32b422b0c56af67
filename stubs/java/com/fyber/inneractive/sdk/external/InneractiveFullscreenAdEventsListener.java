/*
 * Only onAdImpression and onAdDismissed are called, both posted by show.
 */
package com.fyber.inneractive.sdk.external;

/** Stand-in for the Fyber SDK's InneractiveFullscreenAdEventsListener: fullscreen events. */
public interface InneractiveFullscreenAdEventsListener {
	void onAdImpression(InneractiveAdSpot spot);
	void onAdClicked(InneractiveAdSpot spot);
	void onAdWillOpenExternalApp(InneractiveAdSpot spot);
	void onAdWillCloseInternalBrowser(InneractiveAdSpot spot);
	void onAdDismissed(InneractiveAdSpot spot);
}
