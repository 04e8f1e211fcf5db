package com.privitra;

public final class ClipboardContent
{
  public String user;
  public String domain;
  public byte hash[];

  public ClipboardContent()
  {
  }

  public ClipboardContent(String user, String domain)
  {
    this.user = user;
    this.domain = domain;
  }

  /**
   * User and domain joined by ';', for example "bob;corp".
   */
  public final String toKey() { return this.user + ';' + this.domain; }

}
