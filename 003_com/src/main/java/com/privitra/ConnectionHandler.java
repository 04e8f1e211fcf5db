package com.privitra;

import com.privitra.http.RequestHeader;
import com.privitra.socket.ProtocolListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Wraps the socket streams so every read and write records its time, and the connection is marked
 * broken on end of input or on a failed read or write.
 */
public abstract class ConnectionHandler implements Runnable {

	public BufferedInputStream input;

	public BufferedOutputStream output;
	
	public RequestHeader requestHeader;
	
	public ProtocolListener listener;
	
	public boolean running;
	
	public String clientAddress;
	
	/** Times of the last bytes read from and written to the client. */
	private volatile long lastReceived, lastSent;

	/** Set once a read hit the end of input or a read or write failed. */
	private volatile boolean broken;

	/** Set by useThread(): output then goes through its queue. */
	private volatile QueuedWriter writer;

	public ConnectionHandler(InputStream in, OutputStream out) {
		// Only the bulk read is overridden; BufferedInputStream fills its buffer through it, so
		// single-byte reads are tracked too.
		input = new BufferedInputStream(new FilterInputStream(in) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				try {
					int n = super.read(b, off, len);
					if (n == -1) {
						end();
					} else {
						lastReceived = System.currentTimeMillis();
					}
					return n;
				} catch (IOException e) {
					end();
					throw e;
				}
			}
		});
		output = new BufferedOutputStream(new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				try {
					// Writes the whole range to out in one call instead of FilterOutputStream's
					// byte-by-byte default.
					out.write(b, off, len);
					lastSent = System.currentTimeMillis();
				} catch (IOException e) {
					broken = true;
					throw e;
				}
			}
		});
	}

	/**
	 * Also stops the writer thread, so queued output is not sent to a client that is gone.
	 */
	private void end() {
		broken = true;
		QueuedWriter w = writer;
		if (w != null) {
			w.stop();
		}
	}

	public long lastReceivedTime() {
		return lastReceived;
	}

	public long lastSentTime() {
		return lastSent;
	}

	/** False once the client is gone or the writer thread has died. */
	public boolean isHealthy() {
		QueuedWriter w = writer;
		return !broken && (w == null || w.running);
	}

	/** True when nothing waits in the queue to be written. */
	public boolean isEmpty() {
		QueuedWriter w = writer;
		return w == null || w.queue.isEmpty();
	}

	public boolean isUsingThread() {
		return writer != null;
	}

	/**
	 * From now on, what is written and flushed to output is queued and written by a thread of its own.
	 */
	public synchronized void useThread() {
		if (writer != null) {
			return;
		}
		// The queue writes to the previous buffered output; the field is replaced, so callers from
		// now on enqueue copies.
		final QueuedWriter w = new QueuedWriter(output);
		output = new BufferedOutputStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// A stopped or overloaded queue stops the writer and fails the write instead of
				// blocking.
				if (!w.running || w.isOverloaded()) {
					w.stop();
					throw new IOException("OutputTask is closed.");
				}
				w.enqueue(Arrays.copyOfRange(b, off, off + len));
			}
		});
		Thread t = new Thread(w, "OutputTask");
		t.setDaemon(true);
		t.start();
		// Set only after the writer thread has started.
		writer = w;
	}

	@Override
	public void run() {		
		process();
	}
	
	public abstract void process();
	
	public abstract void release();
}
