package com.privitra;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * KerberosTime of RFC 4120 5.2.3: a GeneralizedTime in UTC, whole seconds ("YYYYMMDDHHMMSSZ").
 */
public final class KerberosTime {
	/** Milliseconds since the epoch. */
	public final long time;

	public KerberosTime(long time) {
		this.time = time;
	}

	/** From the GeneralizedTime text; fractions of a second, if present, are dropped. */
	public KerberosTime(String text) {
		String s = text.endsWith("Z") ? text.substring(0, text.length() - 1) : text;
		if (s.indexOf('.') > 0) {
			s = s.substring(0, s.indexOf('.'));
		}
		try {
			this.time = format().parse(s + "Z").getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a KerberosTime: " + text, e);
		}
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	/** The DER GeneralizedTime element. */
	public final byte[] encode() {
		DerWriter w = new DerWriter();
		w.writeTime(new Date(time));
		return w.toByteArray();
	}

	@Override
	public final String toString() {
		return format().format(new Date(time));
	}
}
