package net.renvatec.secure.crypto;

/**
 * Thrown when encrypting, decrypting or signing the data of a secured connection fails.
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}
}
