/*
 * Wraps a CacheLayer and keeps its read and write errors away from callers: a failed get is logged
 * and reported as a miss, and a failed put is logged and dropped.
 */
package welrenex;

/**
 * Turns a layer's read and write failures into misses (logged); clear failures pass on.
 */
public class CacheAdapter<K, V> implements SpecCache<K, V> {

	private static final LogcatLogger LOG = LoggerFactory.getLogger(CacheAdapter.class);

	private final CacheLayer<K, V> layer;

	public CacheAdapter(CacheLayer<K, V> layer) {
		this.layer = layer;
	}

	@Override
	public V get(K key) {
		// Catching Exception covers both the declared GdprException and runtime failures such as a
		// marshaller's bad cast, so a broken entry always reads as absent.
		try {
			return layer.get(key);
		} catch (Exception e) {
			LOG.error("Cache read failed: " + key, e);
			return null;
		}
	}

	@Override
	public void put(K key, V value) {
		try {
			layer.put(key, value);
		} catch (Exception e) {
			LOG.error("Cache write failed: " + key, e);
		}
	}

	/**
	 * Unlike get and put, a failure here reaches the caller.
	 */
	@Override
	public void clear() throws GdprException {
		layer.clear();
	}

}
