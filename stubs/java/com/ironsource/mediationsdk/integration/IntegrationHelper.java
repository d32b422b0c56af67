package com.ironsource.mediationsdk.integration;

import android.app.Activity;

/** Stand-in for the IronSource SDK's IntegrationHelper: validation is a no-op. */
public class IntegrationHelper {
	public static void validateIntegration(Activity activity) {
	}
}
