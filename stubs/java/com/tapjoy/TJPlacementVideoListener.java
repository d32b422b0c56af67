package com.tapjoy;

/** Stand-in for the Tapjoy SDK's TJPlacementVideoListener. */
public interface TJPlacementVideoListener {
	void onVideoStart(TJPlacement placement);
	void onVideoError(TJPlacement placement, String message);
	void onVideoComplete(TJPlacement placement);
}
