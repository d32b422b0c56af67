package welrenex;

/**
 * Log tag of the interstitial ad.
 */
public class InterstitialAdLogTag {
}
