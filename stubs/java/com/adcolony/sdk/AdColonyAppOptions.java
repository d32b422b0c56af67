package com.adcolony.sdk;

/** Stand-in for the AdColony SDK's AdColonyAppOptions: privacy options passed to configure. */
public class AdColonyAppOptions {
	public AdColonyAppOptions setOption(String key, boolean value) {
		return this;
	}
}
