package com.fyber.inneractive.sdk.external;

/** Stand-in for the Fyber SDK's InneractiveErrorCode: why a request failed. */
public enum InneractiveErrorCode {
	INVALID_INPUT
}
