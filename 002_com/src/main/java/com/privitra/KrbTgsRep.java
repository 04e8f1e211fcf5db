/*
 * TGS reply that decrypts its encrypted data with a key and parses the plaintext into encPart.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.type.KerberosMessageType;

public final class KrbTgsRep extends KdcRepBase {
	public KrbTgsRep() {
		super(KerberosMessageType.KRB_TGS_REP.getValue());
	}
	
	public EncTgsRepPart encPart;
	
	public final void decryptEncPart(KeyData key) throws ChannelException, IOException {
		if (this.encData == null)
			return;
		
		byte[] decryptData;
		// Decryption is first tried with the session-key usage. On ChannelException it retries
		// with the subkey usage, and a second failure propagates to the caller.
		try {
			decryptData = Decryptor.decrypt(this.encData, key, KeyUsage.TGS_REP_ENCPART_SESSKEY);
		} catch (ChannelException unused) {
			decryptData = Decryptor.decrypt(this.encData, key, KeyUsage.TGS_REP_ENCPART_SUBKEY);
		}
		
		EncTgsRepPart output = new EncTgsRepPart();
		this.encPart = output;
		output.decode(decryptData);
	}
}
