package com.privitra.tools.file;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A daemon thread that runs its tasks periodically, each at its own period. A task added without a
 * period runs every DEFAULT_PERIOD milliseconds. The thread is started by the caller (start()).
 */
public class PeriodTask extends Thread {

	/** The period of tasks added without one (file monitors and the like). */
	public static final long DEFAULT_PERIOD = 5000;

	private static final Logger logger = Logger.getLogger("Tasks");

	private static final class Entry {
		final TaskInterface task;
		final long period;
		long next;

		Entry(TaskInterface task, long period) {
			this.task = task;
			this.period = period;
			this.next = System.currentTimeMillis() + period;
		}
	}

	private final List<Entry> entries = new ArrayList<Entry>();

	public PeriodTask(String name) {
		super(name);
		setDaemon(true);
	}

	public void addTask(TaskInterface task) {
		addTask(task, DEFAULT_PERIOD);
	}

	public void addTask(TaskInterface task, long period) {
		synchronized (entries) {
			entries.add(new Entry(task, Math.max(1, period)));
			entries.notifyAll();
		}
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			List<Entry> due = new ArrayList<Entry>();
			synchronized (entries) {
				long now = System.currentTimeMillis();
				long wait = DEFAULT_PERIOD;
				for (Entry e : entries) {
					if (e.next <= now) {
						due.add(e);
						e.next = now + e.period;
					}
					wait = Math.min(wait, Math.max(1, e.next - now));
				}
				if (due.isEmpty()) {
					try {
						entries.wait(wait);
					} catch (InterruptedException e) {
						return;
					}
					continue;
				}
			}
			for (Entry e : due) {
				try {
					e.task.execute();
				} catch (RuntimeException ex) {
					logger.log(Level.SEVERE, ex.getMessage(), ex);
				}
			}
		}
	}
}
