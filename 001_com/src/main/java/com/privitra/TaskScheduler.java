package com.privitra;

import com.privitra.tools.file.TaskInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs tasks periodically on a daemon thread; a task can be removed again.
 */
public final class TaskScheduler {

	private static final Logger logger = Logger.getLogger(TaskScheduler.class.getName());

	private static final TaskScheduler instance = new TaskScheduler();

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "TaskScheduler");
		t.setDaemon(true);
		return t;
	});

	private final Map<TaskInterface, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();

	private TaskScheduler() {
	}

	public static TaskScheduler getInstance() {
		return instance;
	}

	/** Runs the task every period milliseconds, the first time after one period. */
	public void addTask(final TaskInterface task, long period) {
		ScheduledFuture<?> f = executor.scheduleAtFixedRate(() -> {
			try {
				task.execute();
			} catch (RuntimeException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}, period, period, TimeUnit.MILLISECONDS);
		ScheduledFuture<?> old = tasks.put(task, f);
		if (old != null) {
			old.cancel(false);
		}
	}

	/** Stops the task; returns it, or null if it was not scheduled. */
	public TaskInterface removeTask(TaskInterface task) {
		ScheduledFuture<?> f = tasks.remove(task);
		if (f == null) {
			return null;
		}
		f.cancel(false);
		return task;
	}
}
