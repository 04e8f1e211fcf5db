/*
 * Consumes one control sequence body, meaning the bytes after ESC [, from a DataView. It reads an
 * optional marker or control byte, any parameter bytes 0x30–0x3f, any intermediate bytes
 * 0x20–0x2f, and then the byte that ends them. It returns false if input runs out before that
 * final byte.
 */
package com.privitra.websocket.ssh;

import net.renvatec.utils.DataView;

public class ControlSequenceIntroducer
{

	public boolean parse(DataView data)
	{

		if (!data.has(1))
		{
			return false;
		}
		int c = data.getByte();
		/* Private */
		if (c >= 0x3c && c <= 0x3f)
		{
			if (!data.has(1))
			{
				return false;
			}
			c = data.getByte();
		}
		else if (c <= 0x1f || (c >= 0x80 && c <= 0x9f))
		{
			// C0 , C1
			if (!data.has(1))
			{
				return false;
			}
			c = data.getByte();
		}

		// Parameter bytes
		while (c >= 0x30 && c <= 0x3f)
		{
			if (!data.has(1))
			{
				return false;
			}
			c = data.getByte();
		}

		// Intermediate bytes
		while (c >= 0x20 && c <= 0x2F)
		{
			if (!data.has(1))
			{
				return false;
			}
			c = data.getByte();
		}

		// Example: "1;2H" reads 1, ; and 2 as parameters, consumes H as the final byte, and
		// returns true.
		return true;

	}
}
