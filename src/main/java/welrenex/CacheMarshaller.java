package welrenex;

/**
 * Converts values to and from what a store keeps; this base keeps them as they are.
 */
public class CacheMarshaller<V> {

	public Object marshal(V value) throws GdprException {
		return value;
	}

	@SuppressWarnings("unchecked")
	public V unmarshal(Object stored) throws GdprException {
		return (V) stored;
	}

}
