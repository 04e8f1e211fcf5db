/*
 * Mutable box for one int, so callers can update it by reference.
 */
package com.privitra;

public final class CounterHolder
{
  public int value;
}
