/*
 * Writes byte arrays to a stream on its own thread, in the order they arrive. enqueue() appends
 * under the queue's lock and wakes the consumer. run() takes one item at a time and writes and
 * flushes it outside the lock. pendingCount and lastActivity let isStalled() spot a consumer that
 * has stopped making progress. shutdown() clears running and wakes the thread so it exits.
 */
package com.privitra;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OutputQueue implements Runnable {

	volatile boolean running = true;

	protected BufferedOutputStream out;

	ArrayDeque<byte[]> queue = new ArrayDeque<byte[]>();

	private final static Logger logger = Logger.getLogger(OutputQueue.class
			.getName());

	private volatile int pendingCount = 0;

	private volatile long lastActivity = 0;

	public OutputQueue(BufferedOutputStream outStream) {
		out = outStream;
	}

	public final void enqueue(byte[] data) {
		if (!running)
			return;

		synchronized (queue) {
			queue.addLast(data);
			pendingCount++;
			queue.notifyAll();
		}

	}

	// many items pending and nothing written for more than 5 seconds
	public final boolean isStalled() {
		// For example, 41 items pending with the last write 6000 ms ago counts as stalled; 40
		// items pending never does.
		if (pendingCount > 40
				&& (System.currentTimeMillis() - lastActivity) > 5000)
			return true;
		return false;
	}

	@Override
	public void run() {

		running = true;
		lastActivity = System.currentTimeMillis();
		while (running) {
			byte[] item = null;
			synchronized (queue) {
				if (running) {
					if (queue.isEmpty())
						try {
							// When the queue is empty, wait up to 60 s or until enqueue or
							// shutdown notifies, then loop to recheck running.
							queue.wait(60 * 1000);
						} catch (InterruptedException e1) {

						}
					else
						item = queue.pollFirst();

				}
			}

			if (item != null && running) {
				try {
					writeOut(item);
					out.flush();
					pendingCount--;
					if (pendingCount < 0)
						pendingCount = 0;
					lastActivity = System.currentTimeMillis();
				} catch (Throwable e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
					// Any write failure stops the consumer for good, and later enqueue calls are
					// ignored.
					running = false;
					break;
				}
			}

		}

		queue.clear();

	}

	public final void shutdown() {

		running = false;
		if (queue != null) {
			synchronized (queue) {
				queue.notifyAll();
			}
		}
		queue.clear();

	}

	protected void writeOut(byte[] item) throws IOException {
		out.write(item);

	}

}
