/*
 * Receives an ad's lifecycle events: ready or failed, then started, closed, mute changed and
 * clicked.
 */
package welrenex;

public interface AdEventListener { 
	void onAdReady(AdView adView, AdListener adListener);
	void onAdFailed(AdException e);

	void onAdStarted();
	void onAdClosed();
	void onAdMuteChanged(boolean muted);
	void onAdClicked();
}
