/*
 * Every setter ignores its arguments and only returns this, so asset modes, minimum sizes, feed
 * and mode settings never reach the request.
 */
package com.fyber.inneractive.sdk.external;

/** Stand-in for the Fyber SDK's InneractiveAdRequestWithNative: a request with native asset rules. */
public class InneractiveAdRequestWithNative extends InneractiveAdRequest {
	public enum NativeAssetMode { REQUIRED, OPTIONAL }

	public enum Mode { NATIVE_AD_ALL }

	public InneractiveAdRequestWithNative(String spotId) {
		super(spotId);
	}

	public InneractiveAdRequestWithNative setIsInFeed(boolean inFeed) {
		return this;
	}

	public InneractiveAdRequestWithNative setTitleAssetMode(NativeAssetMode mode) {
		return this;
	}

	public InneractiveAdRequestWithNative setActionAssetMode(NativeAssetMode mode) {
		return this;
	}

	public InneractiveAdRequestWithNative setIconAssetMode(NativeAssetMode mode) {
		return this;
	}

	public InneractiveAdRequestWithNative setDescriptionAssetMode(NativeAssetMode mode) {
		return this;
	}

	public InneractiveAdRequestWithNative setMainAssetMinSize(int width, int height) {
		return this;
	}

	public InneractiveAdRequestWithNative setIconMinSize(int width, int height) {
		return this;
	}

	public InneractiveAdRequestWithNative setMode(Mode mode) {
		return this;
	}
}
