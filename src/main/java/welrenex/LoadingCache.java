package welrenex;

/**
 * A loader behind a cache: answers from the store, else loads (one load at a time) and stores the
 * value. The third cache is taken but not consulted.
 */
public class LoadingCache<K, V> implements Loader<K, V> {

	private final Loader<K, V> loader;
	private final SpecCache<K, V> store;

	public LoadingCache(Loader<K, V> loader, SpecCache<K, V> store, SpecCache<K, V> unused) {
		this.loader = loader;
		this.store = store;
	}

	@Override
	public boolean isValidUrl(K key) {
		return loader.isValidUrl(key);
	}

	@Override
	public V loadSchema(K key) throws GdprException {
		V value = store.get(key);
		if (value != null) {
			return value;
		}
		synchronized (this) {
			value = store.get(key);
			if (value == null) {
				value = loader.loadSchema(key);
				if (value != null) {
					store.put(key, value);
				}
			}
			return value;
		}
	}

}
