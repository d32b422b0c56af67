/*
 * Given to VideoPlayer as a callback that ignores its call and returns null; the stored
 * CacheVideoTask is not read.
 */
package welrenex;

class NoOpCallback implements AdCallback<Void, Void> {

	final CacheVideoTask cacheTask;

	NoOpCallback(final CacheVideoTask cacheTask) {
		super();
		this.cacheTask = cacheTask;
	}

	@Override
	public Void call(final Void t) {
		return null;
	}
}
