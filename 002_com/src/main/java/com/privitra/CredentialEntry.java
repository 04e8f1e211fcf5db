package com.privitra;

/**
 * A credential entry made of principal, realm, name type, time and count.
 */
public final class CredentialEntry
{
  public Ticket principal;
  public PrincipalName realm;
  public int nameType;
  public PreAuthList time;
  public int count;

  public CredentialEntry()
  {
  }

  public CredentialEntry(Ticket paramKrbTicket, PrincipalName paramKrbName, PreAuthList paramPreAuthList, int paramInt)
  {
    this.principal = paramKrbTicket;
    this.realm = paramKrbName;
    // nameType is always set to 0, whatever the arguments are.
    this.nameType = 0;
    this.time = paramPreAuthList;
    this.count = paramInt;
  }

  public final CredentialEntry copy()
  {
    CredentialEntry localCredentialEntry = new CredentialEntry();
    // principal and time are copied, but realm is shared with the source.
    localCredentialEntry.principal = this.principal.copy();
    localCredentialEntry.realm = this.realm;
    localCredentialEntry.nameType = this.nameType;
    localCredentialEntry.time = new PreAuthList(this.time.items);
    localCredentialEntry.count = this.count;
    return localCredentialEntry;
  }

  @Override
  public final Object clone()
    throws CloneNotSupportedException
  {
    return copy();
  }
}
