package welrenex;

/**
 * The current value of a source, e.g. the AdConfig a provider is bound to.
 */
public interface ValueSource<T> {

	T getCurrent();

}
