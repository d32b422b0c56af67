/*
 * Presents a store of one value type as a cache of another, passing every write through marshal
 * and every read through unmarshal.
 */
package welrenex;

/**
 * A cache over a store of another value type, converting through a marshaller.
 */
public class CacheLayer<K, V> implements SpecCache<K, V> {

	private final SpecCache<K, Object> store;
	private final CacheMarshaller<V> marshaller;

	@SuppressWarnings("unchecked")
	public CacheLayer(SpecCache<K, ?> store, CacheMarshaller<V> marshaller) {
		// This unchecked cast relies on the marshaller producing values the store accepts.
		this.store = (SpecCache<K, Object>) store;
		this.marshaller = marshaller;
	}

	@Override
	public V get(K key) throws GdprException {
		// A miss gives null from the store; with the base marshaller that null passes through
		// unchanged.
		return marshaller.unmarshal(store.get(key));
	}

	@Override
	public void put(K key, V value) throws GdprException {
		store.put(key, marshaller.marshal(value));
	}

	@Override
	public void clear() throws GdprException {
		store.clear();
	}

}
