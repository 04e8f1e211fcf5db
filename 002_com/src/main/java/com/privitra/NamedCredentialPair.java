/*
 * CredentialPair whose ticket must be a NamedCredentialsTicket, plus a principal name.
 */
package com.privitra;

public final class NamedCredentialPair extends CredentialPair
{
  public PrincipalName principal;

  public NamedCredentialPair(KerberosKey key, PrincipalName principal, NamedCredentialsTicket ticket)
  {
    super(key, ticket);
    this.principal = principal;
  }
}
