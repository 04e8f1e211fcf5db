/*
 * TGS request whose constructor stores the server and realm principals, config and
 * pre-authentication bytes. buildRequest fills an Authenticator from a TGT credential and builds
 * and encodes the request body. It then computes a keyed checksum over that body with the TGT
 * session key, stores it in the authenticator's hostAddresses and returns the authenticator.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.internal.encryption.ChecksumType;
import net.renvatec.kerberos.type.KdcOption;
import net.renvatec.kerberos.type.KerberosMessageType;

public final class KrbTgsReq extends KdcReqBase {
	private PrincipalName serverName;
	
	/**
	 * The ticket argument becomes the server name returned by getPrincipalName, and tgt becomes
	 * the realm principal.
	 */
	public KrbTgsReq(PrincipalName ticket, PrincipalName tgt, 
			KerberosConfig configHelper, byte[] data) throws IOException, ChannelException {
			super(KerberosMessageType.KRB_TGS_REQ.getValue());
			
			this.preAuthData = data;
			this.config = configHelper;
			this.serverName = ticket;
			this.realmPrincipal = tgt;
		}

	@Override
	public final PrincipalName getPrincipalName() {
		return this.serverName;
	}
	
	public Authenticator buildRequest(TgtCredential tgt, PaKeyInfo[] preauthKeys) throws ChannelException, IOException {
		Authenticator kdcRequest = new Authenticator();
		
		kdcRequest.vno = 5;
		kdcRequest.client = tgt.client;
		kdcRequest.clientRealm = tgt.client.realm;
		// ctime is the current time, while cusec and seqNumber are fixed at 0.
		kdcRequest.ctime = PreAuthList.now();
		kdcRequest.cusec = 0;
		// The TGT session key also serves as the authenticator's subkey.
		kdcRequest.subKey = tgt.sessionInfo.sessionKey;
		kdcRequest.seqNumber = 0;
		
		PreAuthList renewTill = null;
		
		KerberosConfig cfg = this.config;
		// The TGT's renewTill goes to buildBody only when RENEW or RENEWABLE is among the
		// configured options; otherwise null is passed.
		if (cfg.kdcOptions.contains(KdcOption.RENEW) || cfg.kdcOptions.contains(KdcOption.RENEWABLE)) {
			renewTill = tgt.sessionInfo.renewTill;
		}
		
		buildBody(false, renewTill, preauthKeys);
		byte[] reqBodyBytes = this.requestBody.encode(this.messageType);
		
		System.out.println("==== KdcTgsRequest makeAuthenticator() reqBodyBytes len = " + reqBodyBytes.length + "\n" + AsciiCodec.toHex(reqBodyBytes));

		// The checksum type follows the preferred encryption type in the config.
		ChecksumType cksumType = RequiredChecksumType.checksumTypeFor(this.config.getPreferredEncryptionType());
		
		System.out.println("==== KdcTgsRequest makeAuthenticator() cksumType = " + cksumType.getName());
		
		KeyUsage kdcReqCksumKu = KeyUsage.TGS_REQ_AUTH_CKSUM;
		
		// The checksum covers the encoded request body and is keyed with the TGT session key under
		// the TGS-REQ authenticator checksum usage.
		HostAddresses hostAddres1 = RequiredChecksumType.calculateChecksum(reqBodyBytes, cksumType, tgt.sessionInfo.sessionKey, kdcReqCksumKu);
		
		System.out.println("==== KdcTgsRequest makeAuthenticator() tgt sessionKey bytes len = " + tgt.sessionInfo.sessionKey.keyValue.length);
		
		kdcRequest.hostAddresses = hostAddres1;
		// These encoded bytes feed only the length log below; the method returns the object.
		byte[] asReqBytes = kdcRequest.encode();
		
		System.out.println("==== KdcTgsRequest makeAuthenticator() plainAuthenticator asn1 len = " + asReqBytes.length);
		
		return kdcRequest;
	}
}
