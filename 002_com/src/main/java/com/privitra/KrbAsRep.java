/*
 * AS reply that decrypts its encrypted data with the given key under the AS-REP usage and parses
 * the plaintext into encPart.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.type.KerberosMessageType;

public final class KrbAsRep extends KdcRepBase {
	public KrbAsRep() {
		super(KerberosMessageType.KRB_AS_REP.getValue());
	}
	
	public EncAsRepPart encPart;
	
	public final void decryptEncPart(KeyData asKey) throws ChannelException, IOException {
		// With no encrypted data, encPart keeps its earlier value.
		if (this.encData == null)
			return;
		
		KeyUsage usage = KeyUsage.AS_REP_ENCPART;
		byte[] usePart = Decryptor.decrypt(this.encData, asKey, usage);
		
		// If the low five tag bits equal 26, the first byte is decremented so the tag number
		// becomes 25 before parsing; for example, 0x7A becomes 0x79.
		if ((usePart[0] & 0x1F) == 26) {
			usePart[0] = (byte) (usePart[0] - 1);
		}
		EncAsRepPart encAsRepPart = new EncAsRepPart();
		this.encPart = encAsRepPart;
		encAsRepPart.decode(usePart);
	}
}
