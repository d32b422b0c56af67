package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's TJPlacement: requestContent fills when connected and the name is
 * non-empty (request success, then content ready), else reports a request failure; showContent
 * uses the content up and reports show, video start, video complete, then dismiss.
 */
public class TJPlacement {
	private final String name;
	private final TJPlacementListener listener;
	private TJPlacementVideoListener videoListener;
	private volatile boolean available;
	private volatile boolean ready;

	public TJPlacement(String name, TJPlacementListener listener) {
		this.name = name;
		this.listener = listener;
	}

	public void setVideoListener(TJPlacementVideoListener videoListener) {
		this.videoListener = videoListener;
	}

	public void requestContent() {
		if (Tapjoy.isConnected() && name != null && !name.isEmpty()) {
			Tapjoy.post(() -> {
				available = true;
				listener.onRequestSuccess(this);
			});
			Tapjoy.post(() -> {
				ready = true;
				listener.onContentReady(this);
			});
		} else {
			Tapjoy.post(() -> listener.onRequestFailure(this, new TJError(0, "not connected or no placement name")));
		}
	}

	public boolean isContentAvailable() {
		return available;
	}

	public boolean isContentReady() {
		return ready;
	}

	public void showContent() {
		if (!ready) {
			Tapjoy.post(() -> videoListener.onVideoError(this, "no content"));
			return;
		}
		available = ready = false;
		Tapjoy.post(() -> listener.onContentShow(this));
		Tapjoy.post(() -> videoListener.onVideoStart(this));
		Tapjoy.post(() -> videoListener.onVideoComplete(this));
		Tapjoy.post(() -> listener.onContentDismiss(this));
	}
}
