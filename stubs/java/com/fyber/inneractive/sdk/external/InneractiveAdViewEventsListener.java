/*
 * Of these callbacks, only onAdImpression is ever called, posted by bindView.
 */
package com.fyber.inneractive.sdk.external;

/** Stand-in for the Fyber SDK's InneractiveAdViewEventsListener: banner events. */
public interface InneractiveAdViewEventsListener {
	void onAdImpression(InneractiveAdSpot spot);
	void onAdClicked(InneractiveAdSpot spot);
	void onAdWillCloseInternalBrowser(InneractiveAdSpot spot);
	void onAdWillOpenExternalApp(InneractiveAdSpot spot);
	void onAdExpanded(InneractiveAdSpot spot);
	void onAdResized(InneractiveAdSpot spot);
	void onAdCollapsed(InneractiveAdSpot spot);
}
