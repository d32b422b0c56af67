package welrenex;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Makes an executor that runs its tasks in order, one at a time, on another.
 */
public class SchedulerFactory {

	public static Executor create(final ExecutorService runner, ExecutorService unused, final int maxParallel) {
		return new SerialExecutor(runner);
	}

}
