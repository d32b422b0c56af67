package welrenex;

/**
 * Lets an ad's view react when it is shown (expanded) and when it is dismissed (replaced).
 */
public interface AdListener {

	void onShown();

	void onDismissed();

}
