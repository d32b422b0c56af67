package welrenex;

/**
 * Loads the value for a key, e.g. a schema for its URL or an ad provider for its config.
 */
public interface Loader<K, V> {

	boolean isValidUrl(K key);

	V loadSchema(K key) throws GdprException;

}
