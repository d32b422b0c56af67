package welrenex;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Runs its tasks one at a time, in order, on another executor.
 */
public class SerialExecutor implements Executor {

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
					next();
				}
			}
		});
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

}
