/*
 * Plain public-field holder pairing a Kerberos key with a credentials ticket.
 */
package com.privitra;

public class CredentialPair
{
	public KerberosKey key;
	public CredentialsTicket ticket;

	public CredentialPair(KerberosKey key, CredentialsTicket ticket)
	{
		this.key = key;
		this.ticket = ticket;
	}
}
