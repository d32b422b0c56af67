package com.welrenex.android.configuration;

/**
 * Ad formats a source can be asked for.
 */
public enum AdSpec {
	STATIC_BANNER, STATIC_MED_RECT, STATIC_INTERSTITIAL, VIDEO, VIDEO_TABLET
}
