package welrenex;

/**
 * Where a measured video plays relative to the content.
 */
public enum Position {
	STANDALONE
}
