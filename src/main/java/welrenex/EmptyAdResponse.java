package welrenex;

/**
 * Has no members. Callers return it as an empty anonymous class.
 */
public interface EmptyAdResponse extends AdResponse {
	
	// Returned when no ad could be provided.
	
}
