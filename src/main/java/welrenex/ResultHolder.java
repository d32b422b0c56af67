package welrenex;

/**
 * A mutable value; callers may wait and notify on it.
 */
public class ResultHolder<T> implements ObservableValue<T> {

	private T value;

	@Override
	public synchronized T get() {
		return value;
	}

	@Override
	public synchronized void set(T value) {
		this.value = value;
	}

}
