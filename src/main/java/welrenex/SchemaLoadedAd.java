package welrenex;

/**
 * An in-house ad as the presenter and banner view take it: the renderer's events become property
 * changes (start VIDEO_STARTED, completion VIDEO_DONE, dismissal before completion VIDEO_SKIPPED,
 * the creative's close ON_DISMISSED, first click AD_CLICKED); impression shows the renderer's view,
 * dismissal tells the renderer's listener (once) and, for an interstitial, sets ON_DISMISSED. A
 * failure after ready becomes ON_DISMISSED, after the impression when it comes before it.
 */
class SchemaLoadedAd implements RefreshedAd, AdEventListener, AdListener, AdLifecycleCallbacks {

	private final BaseAdRenderer renderer;
	private final DeviceInfo deviceInfo;
	private final PropertyStates propertyStates;
	private final LoadedParams loadedParams = new LoadedParams(System.currentTimeMillis(), this);
	private AdView adView;
	private AdListener listener;
	private boolean ready, failed, shown, done, clicked, dismissed;

	SchemaLoadedAd(BaseAdRenderer renderer, DeviceInfo deviceInfo) {
		this.renderer = renderer;
		this.deviceInfo = deviceInfo;
		propertyStates = new PropertyStates(renderer.getOptions());
	}

	/**
	 * Waits up to the given time for ready or failed; true when ready.
	 */
	synchronized boolean awaitReady(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (long left = millis; !ready && !failed && left > 0; left = end - System.currentTimeMillis()) {
			wait(left);
		}
		return ready;
	}

	@Override
	public synchronized void onAdReady(AdView adView, AdListener listener) {
		this.adView = adView;
		this.listener = listener;
		ready = true;
		notifyAll();
	}

	@Override
	public void onAdFailed(AdException e) {
		synchronized (this) {
			if (!ready || !shown) {
				failed = true;
				notifyAll();
				return;
			}
		}
		propertyStates.setProperty("ON_DISMISSED", "true");
	}

	@Override
	public void onAdStarted() {
		propertyStates.setProperty("VIDEO_STARTED", "true");
	}

	@Override
	public void onAdClosed() {
		propertyStates.setProperty("ON_DISMISSED", "true");
	}

	@Override
	public void onAdMuteChanged(boolean muted) {
		synchronized (this) {
			if (muted && done) {
				return;
			}
			done = done || !muted;
		}
		propertyStates.setProperty(muted ? "VIDEO_SKIPPED" : "VIDEO_DONE", "true");
	}

	@Override
	public void onAdClicked() {
		synchronized (this) {
			if (clicked) {
				return;
			}
			clicked = true;
		}
		propertyStates.setProperty("AD_CLICKED", "true");
	}

	@Override
	public void onShown() {
		listener.onShown();
	}

	@Override
	public void onDismissed() {
		synchronized (this) {
			if (dismissed) {
				return;
			}
			dismissed = true;
		}
		listener.onDismissed();
	}

	@Override
	public void onDisplay(AdType adType) {
	}

	@Override
	public void onImpression(AdType adType) {
		deviceInfo.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				synchronized (SchemaLoadedAd.this) {
					shown = true;
				}
				if (failed) {
					propertyStates.setProperty("ON_DISMISSED", "true");
				} else {
					renderer.adViewShown();
				}
			}
		});
	}

	@Override
	public void onDismiss(AdType adType) {
		if (adType == AdType.INTERSTITIAL) {
			propertyStates.setProperty("ON_DISMISSED", "true");
		}
		deviceInfo.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				onDismissed();
			}
		});
	}

	@Override
	public LoadedParams getLoadedParams() {
		return loadedParams;
	}

	@Override
	public boolean expires() {
		return !renderer.getOptions().containsKey("NOT_EXPIRING_AD");
	}

	@Override
	public AdView adView() {
		return adView;
	}

	@Override
	public PropertyStates getPropertyStates() {
		return propertyStates;
	}

	@Override
	public AdListener getListener() {
		return this;
	}

}
