/*
 * Checked exception carrying only a message, declared by parse methods.
 */
package com.privitra;

public final class ChannelException extends Exception
{
	public ChannelException(String message)
	{
		super(message);
	}
}
