/*
 * Encodes a pre-authentication request as a SEQUENCE of the version (tag 0), paType set to
 * PA_PK_AS_REQ (tag 1) and the client principal (tag 2); decode has an empty body.
 */
package com.privitra;

import java.io.IOException;
import java.math.BigInteger;

import net.renvatec.kerberos.type.KerberosPreAuthenticationType;

public final class PaPkAsRequest extends PaData {
	private PrincipalName clientCert;
	
	public PaPkAsRequest(PrincipalName clientCert) {
		this.paType = KerberosPreAuthenticationType.PA_PK_AS_REQ.getValue();
		this.clientCert = clientCert;
	}
	
	public final byte[] encode() throws IOException {
		DerWriter writer = new DerWriter();
		// The inherited version is written as an INTEGER inside tag 0, whatever value it currently
		// holds.
		writer.writeInteger(BigInteger.valueOf(this.version));
		
		DerWriter constructor = new DerWriter();
		constructor.writeTagged(
			DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)0),
			writer);
		
		DerWriter writer2 = new DerWriter();
		writer2.writeInteger(BigInteger.valueOf(this.paType));
		
		constructor.writeTagged(
			DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)1),
			writer2);
		
		// clientCert must be non-null. Its ASN.1 form is written as already-encoded bytes through
		// writeTaggedBytes rather than through a nested writer.
		constructor.writeTaggedBytes(
			DerTagging.makeTag(/*tagClass*/(byte)0x80, /*isConstructed*/true, /*tagValue*/(byte)2),
			this.clientCert.toAsn1().encode());
		
		DerWriter writer3 = new DerWriter();
		writer3.writeTagged(/*tag*/(byte)0x30, constructor);
		
		return writer3.toByteArray();
	}

	@Override
	public final void decode(byte[] bytes) throws ChannelException, IOException {
		// do nothing		
	}
}
