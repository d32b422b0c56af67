package welrenex;

/**
 * Controller of a loaded Partner ad: takes the presenter's listener.
 */
public interface PartnerAdController {

	void setListener(PartnerAdEvents.PartnerAdListener listener);
}
