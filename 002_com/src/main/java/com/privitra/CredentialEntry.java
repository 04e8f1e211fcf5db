/*
 * Mutable record that pairs a principal and a realm with a PreAuthList time value and a count.
 * copy makes a new principal and time, but the realm instance is shared with the original.
 */
package com.privitra;

public final class CredentialEntry
{
  public PrincipalName principal;
  public Realm realm;
  public int nameType;
  public PreAuthList time;
  public int count;

  public CredentialEntry()
  {
  }

  public CredentialEntry(PrincipalName principal, Realm realm, PreAuthList time, int count)
  {
    this.principal = principal;
    this.realm = realm;
    // nameType always starts at 0, whatever the principal is.
    this.nameType = 0;
    this.time = time;
    this.count = count;
  }

  public final CredentialEntry copy()
  {
    CredentialEntry copy = new CredentialEntry();
    // Both principal and time must be non-null, or copy throws NullPointerException.
    copy.principal = this.principal.copy();
    copy.realm = this.realm;
    copy.nameType = this.nameType;
    copy.time = new PreAuthList(this.time.text);
    copy.count = this.count;
    return copy;
  }

  @Override
  public final Object clone()
    throws CloneNotSupportedException
  {
    // Delegates to copy, which never throws CloneNotSupportedException.
    return copy();
  }
}
