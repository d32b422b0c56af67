package com.chartboost.sdk;

import android.app.Activity;

/** Stand-in for the Chartboost SDK's Chartboost: activity lifecycle hooks (no-ops); back is never consumed. */
public class Chartboost {
	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static boolean onBackPressed() {
		return false;
	}
}
