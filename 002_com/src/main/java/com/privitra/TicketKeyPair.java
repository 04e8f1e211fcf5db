/*
 * Plain holder of two public fields, a KeyData and a HostAddresses.
 */
package com.privitra;

public final class TicketKeyPair
{
  public KeyData key;
  public HostAddresses ticket;
}
