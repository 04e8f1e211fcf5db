/*
 * Base for a connection handler that runs one request per thread. run() marks the instance
 * running, calls the subclass's handleRequest(), then shuts down any output thread. Subclasses
 * send bytes through write(). Before useThread() those bytes go straight to the stream; after it,
 * they go to an OutputQueue thread, and flushOutput() then does nothing. The running flag is
 * shared by run(), stop(), write() and isHealthy(), and encrypt/decrypt share one key for the
 * whole process.
 */
package com.privitra;

import com.privitra.http.RequestHeader;
import com.privitra.protocol.GetValue;
import com.privitra.protocol.Protocol;
import com.privitra.protocol.ProtocolListener;
import com.privitra.protocol.Timeoutable;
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
	protected boolean useSsl;

	protected RequestHeader header;

	protected BufferedInputStream input;

	protected BufferedOutputStream output;

	protected String clientIp;

	protected ProtocolListener listener;

	protected boolean basicAuth;

	protected volatile boolean running;

	protected final static Logger logger = Logger
			.getLogger(AbstractProtocol.class.getName());
	
	/**
	 * Random 16-byte key filled once when the class loads. Text encrypted here can only be
	 * decrypted by the same running JVM, and after a restart older ciphertext cannot be read.
	 */
	private static byte[] key = new byte[16];
	
	static {
		SecureRandom r = new SecureRandom();
		r.nextBytes(key);
	}

	public AbstractProtocol(BufferedInputStream inStream,
			BufferedOutputStream outStream) {
		this.input = inStream;
		this.output = outStream;
	}

	@Override
	public void setListener(ProtocolListener listener) {
		this.listener = listener;

	}

	@Override
	public void setBasicAuth(boolean value) {
		this.basicAuth = value;
	}

	public abstract void handleRequest();

	@Override
	public void stop() {
		// Clearing running first makes later write() calls return without sending anything. The
		// stream is then closed and nulled, and an error on close is ignored.
		running = false;
		if (outputTask != null && outputTask.running)
			outputTask.shutdown();
		try {
			if (output != null) {
				output.close();
				output = null;
			}
		} catch (IOException e) {

		}
	}

	@Override
	public void run() {
		running = true;
		handleRequest();
		running = false;
		if (outputTask != null)
			outputTask.shutdown();
		if (timeoutable != null)
			timeoutable = null;
	}

	@Override
	public final void setSSL(boolean value) {
		useSsl = value;
	}

	@Override
	public final void setClientIp(String ip) {
		clientIp = ip;
	}

	public static String encrypt(String plainText)
			throws InvalidKeyException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException {
		return AES.encrypt(plainText,key);
	}

	public static String decrypt(String cipherText) throws InvalidKeyException,
			InvalidAlgorithmParameterException,
			UnsupportedEncodingException, IllegalBlockSizeException,
			BadPaddingException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		return AES.decrypt(cipherText,key);
	}

	private volatile OutputQueue outputTask;

	Timeoutable timeoutable;

	/**
	 * Starts the queue thread at most once. It shares the instance lock with write(), so switching
	 * from direct to queued writes cannot happen in the middle of a write.
	 */
	public synchronized void useThread() {
		if (outputTask == null) {
			OutputQueue task = new OutputQueue(output);
			Thread thread = new Thread(task);
			thread.setName("OutputTask");
			thread.start();
			outputTask = task;
		}
	}

	/**
	 * Bytes are dropped silently while not running. If the queue reports a stall, it is shut down
	 * and the caller gets an IOException; otherwise the bytes are queued and written later on the
	 * queue thread.
	 */
	protected final synchronized void write(byte[] b) throws IOException {
		if (!running)
			return;

		if (outputTask == null) {
			output.write(b);
		} else if (outputTask.isStalled()) {
			outputTask.shutdown();
			logger.warning("OutputTask is closed.");
			throw new IOException("OutputTask is closed.");

		} else {
			outputTask.enqueue(b);
		}
	}

	/**
	 * With a queue the flush is skipped, because the queue thread flushes after each item it
	 * writes.
	 */
	protected final void flushOutput() throws IOException {
		if (outputTask == null)
			output.flush();
	}

	public boolean isUsingThread() {
		if (outputTask != null)
			return true;
		return false;
	}

	/**
	 * Healthy means running and, if a queue thread was started, that this thread has not stopped.
	 */
	public boolean isHealthy() {
		if (!running)
			return false;
		else if (outputTask != null) {
			if (!outputTask.running) {
				return false;
			}
		}

		return true;
	}

	public boolean isEmpty() {
		if (outputTask == null)
			return true;
		else
			return outputTask.queue.isEmpty();

	}

	@Override
	public void setArgs(GetValue args) {
		// The argument must be a RequestHeader; any other GetValue implementation causes a
		// ClassCastException.
		this.header=(RequestHeader)args;
		
	}

	@Override
	public GetValue getArgs() {
		return header;
	}
	
	
}
