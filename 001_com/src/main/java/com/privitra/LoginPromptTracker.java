package com.privitra;

public final class LoginPromptTracker {
	StringBuilder buffer = new StringBuilder();
	
	/**
	 * Holds the last non-empty line; the empty line between CR and LF never overwrites it.
	 */
	String lastLine = "";
	
	public boolean usernameSent = false;
	public boolean passwordSent = false;
	
	public final void append(byte[] data)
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
				
				if(buffer.length() > 0)
				{
					// A partial line stays in buffer across calls and continues with the next
					// data.
					lastLine = buffer.toString();
					buffer.setLength(0);
				}
			}
			else
			{
				buffer.append((char) data[index]);
				index ++;
			}
		}
	}
}
