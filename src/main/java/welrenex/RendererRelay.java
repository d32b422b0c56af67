/*
 * Sits between one renderer and the caller's listener: load stores the listener and loads the
 * inner renderer with the relay as its listener, so every renderer event passes through here.
 * Ready and failed first complete the RenderCallback; clicks from any of the three click
 * interfaces become onAdClicked.
 */
package welrenex;

import java.util.Map;

/**
 * Stands between a renderer and its listener: reports the renderer's clicks as onAdClicked and
 * completes the render callback once the ad is ready or has failed.
 */
class RendererRelay extends AbstractRenderEngine implements AdEventListener, ClickCallback, ClickListener, AppLeaveListener {

	private final RenderCallback callback;
	/**
	 * Set by RenderEngineFactory right after construction; load and adViewShown need it set.
	 */
	BaseAdRenderer inner;
	/**
	 * volatile so the listener stored in load is seen by events that arrive on other threads.
	 */
	private volatile AdEventListener listener;

	RendererRelay(Map<String, String> properties, RenderCallback callback) {
		super(properties);
		this.callback = callback;
	}

	@Override
	public void load(AdEventListener listener) {
		this.listener = listener;
		// The listener is stored before loading because the renderer may report ready or failure
		// during the load call.
		inner.load(this);
	}

	@Override
	public void adViewShown() {
		inner.adViewShown();
	}

	@Override
	public void onAdReady(AdView adView, AdListener adListener) {
		// onComplete runs before forwarding, so the render callback hears of the end even if the
		// listener throws.
		callback.onComplete();
		listener.onAdReady(adView, adListener);
	}

	@Override
	public void onAdFailed(AdException e) {
		callback.onComplete();
		listener.onAdFailed(e);
	}

	@Override
	public void onAdStarted() {
		listener.onAdStarted();
	}

	@Override
	public void onAdClosed() {
		listener.onAdClosed();
	}

	@Override
	public void onAdMuteChanged(boolean muted) {
		listener.onAdMuteChanged(muted);
	}

	@Override
	public void onAdClicked() {
		listener.onAdClicked();
	}

	@Override
	public void onClicked() {
		onAdClicked();
	}

	@Override
	public void onClick() {
		onAdClicked();
	}

	@Override
	public void onLeftApplication() {
		onAdClicked();
	}

}
