/*
 * Lets ad views be added to a container, and exposes its root and native object.
 */
package welrenex;

public interface AdContainer {

	void addAdView(AdView view, AdLayoutParams params);

	AdView containerRoot();

	Object nativeContainer();

}
