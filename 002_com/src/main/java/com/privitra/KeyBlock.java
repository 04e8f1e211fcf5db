package com.privitra;

public final class KeyBlock
{
	public CredentialEntry key;
	
	public KeyBlock()
	{
	}
	
	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		KeyBlock copy = new KeyBlock();
		copy.key = this.key.copy();
		return copy;
	}
}
