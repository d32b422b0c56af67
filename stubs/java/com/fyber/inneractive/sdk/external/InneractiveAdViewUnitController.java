package com.fyber.inneractive.sdk.external;

import android.view.ViewGroup;

/** Stand-in for the Fyber SDK's InneractiveAdViewUnitController: bindView posts the impression. */
public class InneractiveAdViewUnitController extends InneractiveUnitController {
	private volatile InneractiveAdViewEventsListener listener;

	public void setEventsListener(InneractiveAdViewEventsListener listener) {
		this.listener = listener;
	}

	public void bindView(ViewGroup parent) {
		InneractiveAdSpot.post(() -> listener.onAdImpression(spot));
	}
}
