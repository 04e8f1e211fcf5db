/*
 * Empty abstract base type with no members, so it defines no behaviour of its own.
 */
package com.privitra;

public abstract class RemoteEventBase
{
}
