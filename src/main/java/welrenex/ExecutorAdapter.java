/*
 * Narrows an ExecutorService to the plain Executor interface, handing each task to the service's
 * execute.
 */
package welrenex;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * An Executor view of an ExecutorService.
 */
public class ExecutorAdapter implements Executor {

	private final ExecutorService service;

	public ExecutorAdapter(ExecutorService service) {
		this.service = service;
	}

	@Override
	public void execute(Runnable task) {
		service.execute(task);
	}

}
