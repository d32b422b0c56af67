package welrenex;

/**
 * A loader that hands every call to the loader it wraps.
 */
public abstract class BaseCacheManager<K, V> implements Loader<K, V> {

	private final Loader<K, V> loader;

	protected BaseCacheManager(Loader<K, V> loader) {
		this.loader = loader;
	}

	@Override
	public boolean isValidUrl(K key) {
		return loader.isValidUrl(key);
	}

	@Override
	public V loadSchema(K key) throws GdprException {
		return loader.loadSchema(key);
	}

}
