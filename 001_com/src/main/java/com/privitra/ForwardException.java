package com.privitra;

/**
 * Raised when data forwarded over a virtual channel to the credential callbacks can't be handled.
 */
public class ForwardException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ForwardException(String message)
	{
		super(message);
	}
}
