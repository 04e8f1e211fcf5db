package com.privitra;

import com.privitra.http.RequestHeader;
import com.privitra.protocol.GetValue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Older name of the socket protocol base: AbstractProtocol with the request header under the
 * name request, an open flag that stop() clears, and the cookie encryption under encrypt.
 */
public abstract class CookieCrypto extends AbstractProtocol {

	protected RequestHeader request;
	protected volatile boolean open;

	public CookieCrypto(BufferedInputStream in, BufferedOutputStream out) {
		super(in, out);
	}

	public static String encrypt(String src) throws InvalidKeyException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException {
		return encryptText(src);
	}

	@Override
	public void setArgs(GetValue args) {
		super.setArgs(args);
		this.request = header;
	}

	@Override
	public void stop() {
		open = false;
		super.stop();
	}
}
