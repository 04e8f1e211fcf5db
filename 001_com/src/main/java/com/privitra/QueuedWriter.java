package com.privitra;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes queued chunks to an output stream on its own thread, so that senders don't wait for a
 * slow client.
 */
public class QueuedWriter implements Runnable {

	/** Chunks waiting before the writer counts as overloaded. */
	private static final int MAX_PENDING = 1000;

	private final static Logger logger = Logger.getLogger(QueuedWriter.class.getName());

	volatile boolean running = true;

	protected OutputStream out;

	final ArrayDeque<byte[]> queue = new ArrayDeque<byte[]>();

	public QueuedWriter() {
	}

	public QueuedWriter(OutputStream out) {
		this.out = out;
	}

	public final void enqueue(byte[] data) {
		if (!running) {
			return;
		}
		synchronized (queue) {
			queue.addLast(data);
			queue.notifyAll();
		}
	}

	/** True when the client doesn't take the data as fast as it is sent. */
	public final boolean isOverloaded() {
		synchronized (queue) {
			return queue.size() > MAX_PENDING;
		}
	}

	/** Writes one chunk; the stream is flushed after it. */
	public void writeChunk(byte[] data) throws IOException {
		out.write(data);
	}

	@Override
	public void run() {
		while (running) {
			byte[] item = null;
			synchronized (queue) {
				if (queue.isEmpty()) {
					try {
						queue.wait(60 * 1000);
					} catch (InterruptedException e) {
						break;
					}
					continue;
				}
				item = queue.pollFirst();
			}
			try {
				writeChunk(item);
				out.flush();
			} catch (Throwable e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				running = false;
			}
		}
		synchronized (queue) {
			queue.clear();
		}
	}

	public final void stop() {
		running = false;
		synchronized (queue) {
			queue.notifyAll();
		}
	}

	public final void addLast(byte[] data) {
		enqueue(data);
	}

	public final void exit() {
		stop();
	}

	/** True once the writer has stopped, by a write failure or by stop(). */
	public final boolean isDead() {
		return !running;
	}
}
