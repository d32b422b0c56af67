/*
 * Measures wall-clock milliseconds since construction or the last start(); the volatile start time
 * lets any thread read it.
 */
package welrenex;

/**
 * Stopwatch: milliseconds since start().
 */
public class EventTracker {

	private volatile long started = System.currentTimeMillis();

	public void start() {
		started = System.currentTimeMillis();
	}

	public long elapsed() {
		return System.currentTimeMillis() - started;
	}

}
