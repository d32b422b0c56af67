package com.welrenex.android;

/**
 * Whether GDPR applies to the user.
 */
public enum GDPR {
	DOES_NOT_APPLY, APPLIES
}
