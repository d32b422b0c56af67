package welrenex;

/**
 * Controller of a loaded Vendor ad: takes the presenter's listener.
 */
public interface VendorAdController {

	void setListener(VendorAdEvents.VendorAdListener listener);
}
