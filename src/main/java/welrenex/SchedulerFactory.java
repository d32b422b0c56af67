package welrenex;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Makes an executor that runs its tasks in order, at most maxParallel at a time, on another.
 */
public class SchedulerFactory {

	public static Executor create(final ExecutorService runner, ExecutorService unused, final int maxParallel) {
		return new Executor() {
			private final Queue<Runnable> queue = new ArrayDeque<Runnable>();
			private int running;

			@Override
			public synchronized void execute(Runnable task) {
				queue.add(task);
				next();
			}

			private synchronized void next() {
				while (running < maxParallel && !queue.isEmpty()) {
					final Runnable task = queue.poll();
					running++;
					runner.execute(new Runnable() {
						@Override
						public void run() {
							try {
								task.run();
							} finally {
								done();
							}
						}
					});
				}
			}

			private synchronized void done() {
				running--;
				next();
			}
		};
	}

}
