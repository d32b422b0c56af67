package welrenex;

/**
 * A loaded Chartboost ad as the interstitial presenter shows it (no loader creates one).
 */
public interface ChartboostLoadedAd extends RefreshedAd {

	ChartboostAdController getController();
}
