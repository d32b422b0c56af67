package welrenex;

/**
 * Who reports a measured ad's events.
 */
public enum OmOwner {
	NATIVE
}
