package welrenex;

/**
 * {@link ActivityHolder} under one more of the names the interstitial ad hands the activity to.
 */
public class ActivityTracker extends ActivityHolder {
}
