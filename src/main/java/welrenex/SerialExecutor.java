/*
 * Runs tasks in series over a backing executor. execute wraps each task so that, when it ends or
 * throws, next hands the following queued wrapper to the backing executor. Only a submission made
 * while idle starts the chain. active holds the wrapper currently handed over; both methods
 * synchronize on this, so queue and active change together. The shutdown methods do nothing and
 * always report not shut down.
 */
package welrenex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Runs its tasks one at a time, in order, on another executor. Shutting it down is left to the
 * owner of that executor.
 */
public class SerialExecutor extends AbstractExecutorService {

	private final Executor executor;
	private final Queue<Runnable> queue = new ArrayDeque<Runnable>();
	private Runnable active;

	public SerialExecutor(Executor executor) {
		this.executor = executor;
	}

	@Override
	public synchronized void execute(final Runnable task) {
		queue.add(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} finally {
					// Calling next in finally keeps the chain moving when the task throws; without
					// it the queue would stall.
					next();
				}
			}
		});
		// If a wrapper is already running, its finally block will reach this one.
		if (active == null) {
			next();
		}
	}

	private synchronized void next() {
		active = queue.poll();
		if (active != null) {
			executor.execute(active);
		}
	}

	@Override
	public void shutdown() {
	}

	@Override
	public List<Runnable> shutdownNow() {
		return new ArrayList<Runnable>();
	}

	@Override
	public boolean isShutdown() {
		return false;
	}

	@Override
	public boolean isTerminated() {
		return false;
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) {
		return false;
	}

}
