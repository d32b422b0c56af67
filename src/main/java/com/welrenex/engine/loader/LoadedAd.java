package com.welrenex.engine.loader;

import welrenex.AdConfig;
import welrenex.AdError;
import welrenex.RefreshedAd;

/**
 * The waterfall's winning result: the loaded ad, its source's config and the spec id it loaded for.
 */
public class LoadedAd extends AdError {

	private final RefreshedAd refreshedAd;
	private final AdConfig config;
	private final Integer specId;

	public LoadedAd(RefreshedAd refreshedAd, AdConfig config, Integer specId) {
		this.refreshedAd = refreshedAd;
		this.config = config;
		this.specId = specId;
	}

	public RefreshedAd getRefreshedAd() {
		return refreshedAd;
	}

}
