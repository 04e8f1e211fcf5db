package com.privitra;

/**
 * KDC-REQ of RFC 4120 5.4.1 (AS-REQ, TGS-REQ): message type, the pre-authentication data, the
 * client's settings and the principal the request is about.
 */
public abstract class KdcReqBase {
	public final int messageType;
	protected byte[] preAuthData;
	protected KerberosConfig config;
	protected PrincipalName realmPrincipal;

	protected KdcReqBase(int messageType) {
		this.messageType = messageType;
	}

	/** The client (AS-REQ) or service (TGS-REQ) principal. */
	public abstract PrincipalName getPrincipalName();
}
