package welrenex;

/**
 * Has no methods. Callers tell outcomes apart by subtype, such as EmptyAdResponse or RefreshedAd.
 */
public interface AdResponse {
	
	// Marker type for the result of an ad request.
	
}
