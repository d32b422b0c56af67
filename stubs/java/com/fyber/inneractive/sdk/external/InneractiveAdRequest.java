package com.fyber.inneractive.sdk.external;

/** Stand-in for the Fyber SDK's InneractiveAdRequest: the spot id plus targeting. */
public class InneractiveAdRequest {
	final String spotId;

	public InneractiveAdRequest(String spotId) {
		this.spotId = spotId;
	}

	public void setUserParams(InneractiveUserConfig userParams) {}

	public void setKeywords(String keywords) {}
}
