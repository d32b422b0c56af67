package welrenex;

/**
 * Estimates a value's size as its serialized length (1024 if it cannot be serialized).
 */
public class SizeEstimator {

	private final ObjectSerializer serializer = new ObjectSerializer();

	public long estimate(Object value) {
		try {
			return serializer.serialize(value).length;
		} catch (Exception e) {
			return 1024;
		}
	}

}
