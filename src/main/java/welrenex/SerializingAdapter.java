/*
 * Stores cache values as ObjectSerializer output and reads them back, turning any serializer
 * failure into a GdprException. A null stored value reads back as null without touching the
 * serializer.
 */
package welrenex;

/**
 * Keeps values as serialized bytes.
 */
public class SerializingAdapter<V> extends CacheMarshaller<V> {

	private final ObjectSerializer serializer;

	public SerializingAdapter(ObjectSerializer serializer) {
		this.serializer = serializer;
	}

	@Override
	public Object marshal(V value) throws GdprException {
		try {
			return serializer.serialize(value);
		} catch (Exception e) {
			throw new GdprException("Cannot serialize", e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public V unmarshal(Object stored) throws GdprException {
		if (stored == null) {
			return null;
		}
		try {
			// A stored value that is not a byte array throws ClassCastException, which is wrapped
			// like any other failure.
			return (V) serializer.deserialize((byte[]) stored);
		} catch (Exception e) {
			throw new GdprException("Cannot deserialize", e);
		}
	}

}
