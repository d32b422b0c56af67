package welrenex;

/**
 * Controller of a loaded Branded ad: takes the presenter's listener.
 */
public interface BrandedAdController {

	void setListener(BrandedAdEvents.BrandedAdListener listener);
}
