package com.fyber.inneractive.sdk.external;

import android.content.Context;

/** Stand-in for the Fyber SDK's InneractiveAdManager: init and consent, which requests do not wait for. */
public final class InneractiveAdManager {
	private InneractiveAdManager() {}

	public static void initialize(Context context, String appId) {}

	public static void destroy() {}

	public static void setGdprConsent(boolean consent) {}
}
