package welrenex;

/**
 * Handle of an ad's view.
 */
public interface AdView {

	AdView root();

	Object nativeView();

	Object getView();

}
