/*
 * Parses a SEQUENCE in which tag 0 sets version, tag 1 sets paType and tag 2 holds a nested
 * sequence decoded into keyInfo; other tags are ignored.
 */
package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

public final class PaPkAsReply extends PaData {
	PaKeyInfo keyInfo;

	@Override
	public final void decode(byte[] buf) throws IOException, ChannelException {
		// The cast throws ClassCastException if the bytes parse to something other than a
		// sequence.
		AsnSequence seq = (AsnSequence) AsnSequence.parse(buf);
		Enumeration e = seq.elements();
		
		while (e.hasMoreElements()) {
			Object el = e.nextElement();
			TaggedElement element = TagReader.read(el);
			
			switch (element.tagNo) {
			case 0:
				this.version = AsnInteger.fromTagged(element).getValue().intValue();
				break;
			case 1:
				this.paType = AsnInteger.fromTagged(element).getValue().intValue();
				break;
			case 2:
			{
				AsnNode jw = AsnSequence.fromTagged(element);
				PaKeyInfo keyInfo = new PaKeyInfo();
				this.keyInfo = keyInfo;
				keyInfo.decode(jw);
			}
				break;
			}
		}	
	}
}
