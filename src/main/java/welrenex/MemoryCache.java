package welrenex;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-memory LRU cache; with a size estimator, the least recently used entries go once the
 * estimated total passes the limit. Without one it is unbounded.
 */
public class MemoryCache<K, V> implements SpecCache<K, V> {

	private final LinkedHashMap<K, V> entries = new LinkedHashMap<K, V>(16, 0.75f, true);
	private final Map<K, Long> sizes = new LinkedHashMap<K, Long>();
	private final SizeEstimator estimator;
	private final long maxSize;
	private long size;

	public MemoryCache() {
		this(null, Long.MAX_VALUE);
	}

	public MemoryCache(SizeEstimator estimator, long maxSize) {
		this.estimator = estimator;
		this.maxSize = maxSize;
	}

	@Override
	public synchronized V get(K key) {
		return entries.get(key);
	}

	@Override
	public synchronized void put(K key, V value) {
		entries.put(key, value);
		if (estimator == null) {
			return;
		}
		Long old = sizes.put(key, estimator.estimate(value));
		size += sizes.get(key) - (old == null ? 0 : old);
		for (Iterator<K> eldest = entries.keySet().iterator(); size > maxSize && eldest.hasNext();) {
			size -= sizes.remove(eldest.next());
			eldest.remove();
		}
	}

	@Override
	public synchronized void clear() {
		entries.clear();
		sizes.clear();
		size = 0;
	}

}
