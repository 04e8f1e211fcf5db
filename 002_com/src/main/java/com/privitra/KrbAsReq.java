/*
 * AS request that stores the client principal, realm principal and realm name, config, key and
 * pre-authentication bytes. getPrincipalName returns the client name.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.kerberos.type.KerberosMessageType;

public final class KrbAsReq extends KdcReqBase {
	private PrincipalName clientName;
	private String realm;
	private KeyData asKey;
	
	public KrbAsReq(PrincipalName clientName, PrincipalName realm, String realmName, 
		KerberosConfig configHelper, KeyData asKey, byte[] pkData) throws IOException, ChannelException {
		super(KerberosMessageType.KRB_AS_REQ.getValue());
		
		this.preAuthData = pkData;
		this.config = configHelper;
		this.clientName = clientName;
		this.realmPrincipal = realm;
		this.realm = realmName;
		this.asKey = asKey;
	}

	@Override
	public final PrincipalName getPrincipalName() {
		return this.clientName;
	}
}
