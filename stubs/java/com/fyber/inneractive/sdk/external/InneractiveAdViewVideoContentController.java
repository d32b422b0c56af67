package com.fyber.inneractive.sdk.external;

/** Stand-in for the Fyber SDK's InneractiveAdViewVideoContentController: holds the video listener. */
public class InneractiveAdViewVideoContentController {
	volatile VideoContentListener listener;

	public void setEventsListener(VideoContentListener listener) {
		this.listener = listener;
	}
}
