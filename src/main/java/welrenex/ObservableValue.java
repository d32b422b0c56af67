/*
 * A value read and written through get and set; either call may throw GdprException.
 */
package welrenex;

public interface ObservableValue<T> {

	T get() throws GdprException;

	void set(T value) throws GdprException;

}
