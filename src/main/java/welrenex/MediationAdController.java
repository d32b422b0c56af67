package welrenex;

/**
 * Controller of a loaded Mediation ad: takes the presenter's listener.
 */
public interface MediationAdController {

	void setListener(MediationAdEvents.MediationAdListener listener);
}
