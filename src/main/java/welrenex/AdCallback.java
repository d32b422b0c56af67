package welrenex;

/**
 * One-method callback: takes a P, gives back an R.
 */
public interface AdCallback<R, P> {

	R call(P p);

}
