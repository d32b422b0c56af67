package com.welrenex.android;

/**
 * Whether the user gave GDPR consent.
 */
public enum GDPRConsent {
	CONSENTED, DOES_NOT_CONSENT
}
