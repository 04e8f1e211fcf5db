/*
 * Holds a client time and optional microseconds, and encodes them as a SEQUENCE of a constructed
 * [0] wrapping a GeneralizedTime, plus a constructed [1] wrapping an INTEGER. The [1] part is
 * written only when microseconds is non-null. The long constructor leaves it null, so pausec is
 * omitted until resetMicroseconds sets it to 0.
 */
package com.privitra;

import java.io.IOException;
import java.util.Date;

public final class PaEncTimestamp {
	private Date time;
	private Integer microseconds;

	public PaEncTimestamp() {
		super();
	}

	/**
	 * n is milliseconds since the epoch, handed to Date. The byte only selects the private
	 * overload.
	 */
	public PaEncTimestamp(final long n) {
		this(n, (byte) 0);
	}

	private PaEncTimestamp(final long n, final byte b) {
		super();
		this.time = new Date(n);
		this.microseconds = null;
	}

	public final void resetMicroseconds() {
		this.microseconds = 0;
	}

	@Override
	public final Object clone() {
		final PaEncTimestamp time;
		(time = new PaEncTimestamp()).time = new Date(this.time.getTime());
		time.microseconds = this.microseconds;
		return time;
	}

	// PA_ENC_TIMESTAMP ::= SEQUENCE {
	// 		patimestamp[0] KerberosTime, -- client's time
	// 		pausec[1] Microseconds OPTIONAL
	// }
	public final byte[] encode() throws IOException {
		// time must be set, which the no-argument constructor does not do; otherwise encoding the
		// GeneralizedTime has no Date to write.
		final DerOutputStream out = new DerOutputStream();
		final DerOutputStream timeOut = new DerOutputStream();

		timeOut.putGeneralizedTime(this.time);

		out.putTagged(DerValue.createTag((byte) -128, true, (byte) 0), timeOut);

		if(this.microseconds != null) {
			final DerOutputStream usecOut = new DerOutputStream();

			usecOut.putInteger(this.microseconds.intValue());

			out.putTagged(DerValue.createTag((byte) -128, true, (byte) 1), usecOut);
		}

		final DerOutputStream sequenceOut = new DerOutputStream();
		sequenceOut.putTagged((byte) 48, out);
		return sequenceOut.toByteArray();
	}
}
