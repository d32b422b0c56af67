package com.fyber.inneractive.sdk.external;

import android.app.Activity;

/**
 * Stand-in for the Fyber SDK's InneractiveFullscreenUnitController: show posts the impression, the
 * video's completion (if a content controller was added), then the dismissal.
 */
public class InneractiveFullscreenUnitController extends InneractiveUnitController {
	private volatile InneractiveAdViewVideoContentController content;
	private volatile InneractiveFullscreenAdEventsListener listener;

	public void addContentController(InneractiveAdViewVideoContentController content) {
		this.content = content;
	}

	public void setEventsListener(InneractiveFullscreenAdEventsListener listener) {
		this.listener = listener;
	}

	public void show(Activity activity) {
		InneractiveAdSpot.post(() -> listener.onAdImpression(spot));
		InneractiveAdSpot.post(() -> {
			if (content != null && content.listener != null) content.listener.onCompleted();
		});
		InneractiveAdSpot.post(() -> listener.onAdDismissed(spot));
	}
}
