package com.privitra;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A time or salt field of the Kerberos messages kept as its text: the ctime of an Authenticator
 * and the times of KRB-ERROR as KerberosTime ("YYYYMMDDHHMMSSZ"), the salt of ETYPE-INFO.
 */
public final class PreAuthList {
	public final String text;

	public PreAuthList(String text) {
		this.text = text;
	}

	/** The current time as a KerberosTime. */
	public static PreAuthList now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new PreAuthList(f.format(new Date()));
	}

	/** The DER GeneralizedTime element. */
	public final byte[] encode() {
		DerWriter w = new DerWriter();
		w.writeTagged((byte) 0x18, text.getBytes(StandardCharsets.US_ASCII));
		return w.toByteArray();
	}

	public final byte[] toDer() {
		return encode();
	}

	@Override
	public final String toString() {
		return text;
	}
}
