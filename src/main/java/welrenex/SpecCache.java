package welrenex;

/**
 * A keyed cache layer; get returns null on a miss.
 */
public interface SpecCache<K, V> {

	V get(K key) throws GdprException;

	void put(K key, V value) throws GdprException;

	void clear() throws GdprException;

}
