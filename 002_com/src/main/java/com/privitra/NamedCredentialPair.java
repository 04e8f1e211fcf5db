package com.privitra;

/**
 * A credential pair that also keeps its principal ticket.
 */
public final class NamedCredentialPair extends CredentialPair
{
  public Ticket principal;

  public NamedCredentialPair(KerberosKey paramKerberosKeyImpl, Ticket paramKrbTicket, NamedCredentialsTicket paramCredentialsTicket)
  {
    super(paramKerberosKeyImpl, paramCredentialsTicket);
    this.principal = paramKrbTicket;
  }
}
