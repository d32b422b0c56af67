package welrenex;

/**
 * An in-house renderer: load builds the ad and reports it to the listener; adViewShown is called
 * once the ad's view is on screen.
 */
public interface AdRenderer {

	void load(AdEventListener listener);

	void adViewShown();

}
