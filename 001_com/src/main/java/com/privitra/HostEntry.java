/*
 * Mutable host and port pair; TicketParser sorts entries and may overwrite host.
 */
package com.privitra;

public final class HostEntry
{
  public String host;
  public int port;

  public HostEntry(String host, int port)
  {
    this.host = host;
    this.port = port;
  }
}
