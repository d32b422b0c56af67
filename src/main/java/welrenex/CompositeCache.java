package welrenex;

import java.util.List;

/**
 * Layers in order: get answers from the first layer holding the key (copying it into the earlier
 * layers when promote is set); put and clear go to every layer.
 */
public class CompositeCache<K, V> implements SpecCache<K, V> {

	private final List<SpecCache<K, V>> layers;
	private final boolean promote;

	public CompositeCache(List<SpecCache<K, V>> layers, boolean promote) {
		this.layers = layers;
		this.promote = promote;
	}

	@Override
	public V get(K key) throws GdprException {
		for (int i = 0; i < layers.size(); i++) {
			V value = layers.get(i).get(key);
			if (value != null) {
				for (int j = 0; promote && j < i; j++) {
					layers.get(j).put(key, value);
				}
				return value;
			}
		}
		return null;
	}

	@Override
	public void put(K key, V value) throws GdprException {
		for (SpecCache<K, V> layer : layers) {
			layer.put(key, value);
		}
	}

	@Override
	public void clear() throws GdprException {
		for (SpecCache<K, V> layer : layers) {
			layer.clear();
		}
	}

}
