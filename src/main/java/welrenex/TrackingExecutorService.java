package welrenex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a shared executor and keeps track of its own; shutting it down cancels only
 * those, never the shared executor.
 */
public class TrackingExecutorService extends AbstractExecutorService {

	private final ExecutorService delegate;
	private final Set<Future<?>> tasks = Collections.synchronizedSet(new HashSet<Future<?>>());
	private volatile boolean shutdown;

	public TrackingExecutorService(ExecutorService delegate) {
		this.delegate = delegate;
	}

	@Override
	public void execute(final Runnable command) {
		if (shutdown) {
			throw new java.util.concurrent.RejectedExecutionException("shut down");
		}
		final Future<?>[] self = new Future<?>[1];
		synchronized (self) {
			self[0] = delegate.submit(new Runnable() {
				@Override
				public void run() {
					try {
						command.run();
					} finally {
						synchronized (self) {
							tasks.remove(self[0]);
						}
					}
				}
			});
			tasks.add(self[0]);
		}
	}

	@Override
	public void shutdown() {
		shutdown = true;
	}

	@Override
	public List<Runnable> shutdownNow() {
		shutdown = true;
		synchronized (tasks) {
			for (Future<?> f : tasks) {
				f.cancel(true);
			}
			tasks.clear();
		}
		return new ArrayList<Runnable>();
	}

	@Override
	public boolean isShutdown() {
		return shutdown;
	}

	@Override
	public boolean isTerminated() {
		return shutdown && tasks.isEmpty();
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		long end = System.currentTimeMillis() + unit.toMillis(timeout);
		while (!isTerminated() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return isTerminated();
	}

}
