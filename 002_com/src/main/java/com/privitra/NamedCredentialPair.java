package com.privitra;

/**
 * A credential pair that also keeps its principal ticket.
 */
public final class NamedCredentialPair extends CredentialPair
{
  public Ticket principal;

  public NamedCredentialPair(KerberosKey key, Ticket principal, NamedCredentialsTicket ticket)
  {
    super(key, ticket);
    this.principal = principal;
  }
}
