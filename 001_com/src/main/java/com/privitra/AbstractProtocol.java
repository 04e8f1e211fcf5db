/*
 * Base for a connection protocol that receives a buffered input and output pair, is set up through
 * its setters, then runs on its own thread: run marks it running, calls the subclass's serve, and
 * afterwards stops any output thread. Subclasses send through sendBytes, which writes straight to
 * the stream or, after useThread, queues buffers for a QueuedWriter thread. The running flag is
 * cleared by stop or when serve returns, and it gates every send and drives isHealthy. A random
 * AES key, made once per process, backs encryptText and decryptText.
 */
package com.privitra;

import com.privitra.http.RequestHeader;
import com.privitra.protocol.GetValue;
import com.privitra.protocol.Protocol;
import com.privitra.protocol.ProtocolListener;
import com.privitra.tools.AES;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class AbstractProtocol implements Protocol, Runnable {

	private boolean ssl;
	protected RequestHeader header;
	protected BufferedInputStream input;
	protected BufferedOutputStream output;
	protected String clientIp;
	protected ProtocolListener listener;

	protected boolean basicAuth;

	/**
	 * Volatile because stop may run on a different thread from run; once false, sendBytes drops
	 * data without error.
	 */
	protected volatile boolean running;

	public AbstractProtocol(BufferedInputStream in, BufferedOutputStream out) {
		this.input = in;
		this.output = out;
	}

	@Override
	public void setListener(ProtocolListener listener) {
		this.listener = listener;
	}

	@Override
	public void setBasicAuth(boolean basicAuth) {
		this.basicAuth = basicAuth;
	}

	protected final static Logger logger = Logger.getLogger(AbstractProtocol.class.getName());

	public abstract void serve();

	/**
	 * Marks this protocol as stopped, stops the output task and closes the output stream.
	 */
	@Override
	public void stop() {
		// Cleared first so later sendBytes calls drop their data instead of writing to the stream
		// closed below; nulling output makes a second stop skip the close.
		running = false;
		if (outputTask != null) {
			if (outputTask.running) {
				outputTask.stop();
			}
		}
		try {
			if (output != null) {
				output.close();
				output = null;
			}
		} catch (IOException ignored) {
		}
	}

	@Override
	public void run() {
		running = true;
		serve();
		running = false;
		if (outputTask != null) {
			outputTask.stop();
		}
	}

	@Override
	public final void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	@Override
	public final void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	/**
	 * Made fresh in each process, so text from encryptText only decrypts with decryptText in the
	 * same running process.
	 */
	private static byte[] key = new byte[16];
	static {
		// random key generated once per process
		new SecureRandom().nextBytes(key);
	}

	public static String encryptText(String src) throws InvalidKeyException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException {
		return AES.encrypt(src, key);
	}

	public static String decryptText(String src) throws InvalidKeyException, InvalidAlgorithmParameterException,
			UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		return AES.decrypt(src, key);
	}

	/**
	 * If null, will use default socket buffer to send result.<br/>
	 * If set, will use a thread&blocking-queue to hold and send result in an asynchronous way.
	 * 
	 */
	private volatile QueuedWriter outputTask;

	/**
	 * Should only be called once.
	 */
	public synchronized void useThread() {
		// The null check keeps repeated calls from starting another writer thread.
		if (outputTask == null) {
			QueuedWriter task = new QueuedWriter(output);
			Thread t = new Thread(task);
			t.setName("OutputTask");
			t.start();
			this.outputTask = task;
		}
	}

	protected final synchronized void sendBytes(byte[] buffer) throws IOException {
		if (running) {
			if (outputTask == null) {
				output.write(buffer);
			} else {
				// An overloaded queue ends the writer: it is stopped and the caller gets an
				// IOException instead of the buffer being queued.
				if (outputTask.isOverloaded()) {
					outputTask.stop();
					logger.warning("OutputTask is closed.");
					throw new IOException("OutputTask is closed.");
				}
				outputTask.enqueue(buffer);
			}
		}
	}

	protected final void flushOutput() throws IOException {
		// With a writer thread, flushing is left to that thread, so this does nothing.
		if (outputTask == null) {
			output.flush();
		}
	}

	/**
	 * To check kind of this object.
	 */
	public boolean isUsingThread() {
		if (outputTask != null) {
			return true;
		}
		return false;
	}

	public boolean isHealthy() {
		// Unhealthy once stopped or once serve has returned, and also when a writer thread exists
		// but no longer runs.
		if (running) {// closed by calling stop()
			if (outputTask != null) {
				if (!outputTask.running) {
					return false;
				}
			}
			return true;
		} else
			return false;

	}

	/**
	 * @return If not use outputThread, return true. if use and its queue.
	 */
	public boolean isEmpty() {
		if (outputTask == null) {
			return true;
		} else {
			// True only when the writer's queue has nothing left to send.
			return outputTask.queue.isEmpty();
		}
	}

	/**
	 * @see com.privitra.protocol.Protocol#setArgs(com.privitra.protocol.GetValue)
	 */
	@Override
	public void setArgs(GetValue args) {
		// The cast throws ClassCastException for any GetValue that is not a RequestHeader.
		this.header = (RequestHeader) args;
	}

	/**
	 * @see com.privitra.protocol.Protocol#getArgs()
	 */
	@Override
	public GetValue getArgs() {
		return header;
	}

}
