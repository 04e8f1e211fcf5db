package com.privitra;

public final class LoginPromptTracker {
	StringBuilder loginBuffer = new StringBuilder();
	
	/**
	 * Holds the last non-empty line; the empty line between CR and LF never overwrites it.
	 */
	String lastLine = "";
	
	public boolean userNameReady = false;
	public boolean connectionClosed = false;
	
	public final void parseData(byte[] data)
	{
		int index = 0;
		int length = data.length;
		while(index < length)
		{
			// skip telnet commands (IAC)
			if((data[index]&0xFF) == 255)
			{
				index ++;

				if(index >= length)
				{
					break;
				}

				// Example: 255,251,1 is skipped whole, moving index from 0 to 3. A command byte of
				// 250 or less also skips the two bytes after it.
				if((data[index]&0xFF) > 250)
				{
					index += 2;
				}
				else
				{
					index += 3;
				}
			}
			else if(data[index] == '\r' || data[index] == '\n')
			{
				index ++;
				
				if(loginBuffer.length() > 0)
				{
					// A partial line stays in loginBuffer across calls and continues with the next
					// data.
					lastLine = loginBuffer.toString();
					loginBuffer.setLength(0);
				}
			}
			else
			{
				loginBuffer.append((char) data[index]);
				index ++;
			}
		}
	}
}
