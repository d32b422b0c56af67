/*
 * The kind of ad a presenter reports, also passed to lifecycle callbacks.
 */
package welrenex;

public enum AdType {
	BANNER, INTERSTITIAL, NATIVE
}
