package com.fyber.inneractive.sdk.external;

import android.content.Context;

/**
 * Stand-in for the Fyber SDK's InneractiveAdManager: init with an app id configures the SDK until
 * destroy; consent.
 */
public final class InneractiveAdManager {
	private InneractiveAdManager() {}

	static volatile String appId;

	public static void initialize(Context context, String appId) {
		InneractiveAdManager.appId = appId;
	}

	public static void destroy() {
		appId = null;
	}

	public static void setGdprConsent(boolean consent) {}
}
