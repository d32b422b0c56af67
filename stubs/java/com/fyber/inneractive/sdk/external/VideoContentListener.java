package com.fyber.inneractive.sdk.external;

/** Stand-in for the Fyber SDK's VideoContentListener: video playback events. */
public interface VideoContentListener {
	void onProgress(int totalDuration, int position);
	void onCompleted();
	void onPlayerError();
}
