/*
 * Holds runnables until drain is called, then hands those and every later one straight to the
 * executor.
 */
package welrenex;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

public class DeferredExecutor {
	
	private final Executor executor;
	/**
	 * A set, so the same runnable queued twice runs once, and queued runnables run in no fixed
	 * order.
	 */
	private final Set<Runnable> pending = new HashSet<Runnable>();
	private boolean ready;
	
	public DeferredExecutor(Executor executor) {
		
		this.executor = executor;
		
	}
	
	public synchronized void enqueue(Runnable runnable) {
		
		if (!ready) {
			
			pending.add(runnable);
			
		} else {
			
			executor.execute(runnable);
			
		}
		
	}
	
	public synchronized void drain() {

		ready = true;
		
		for (Runnable runnable: pending) {
			
			executor.execute(runnable);
			
		}
		
		pending.clear();
		
	}
	
	public boolean isReady() {
		
		return ready;
		
	}

}
