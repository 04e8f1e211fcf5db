/*
 * Turns a terminal byte stream into plain text on an OutputStream. process appends each chunk to a
 * cache, and toText then scans the unread bytes from start to end. Runs of non-control bytes are
 * written unchanged, tab becomes four spaces, CR becomes CR LF, other C0 controls are dropped, and
 * escape sequences are skipped. An escape sequence cut off at the end of a chunk is left unread,
 * so start stays on its ESC and the next call resumes there.
 */
package com.privitra.websocket.ssh;

import java.io.IOException;
import java.io.OutputStream;

import net.renvatec.utils.DataView;

public class SSH2Text
{
	/**
	 * Holds the unread bytes in [start, end); start moves forward as toText consumes them.
	 */
	private byte[] cache = new byte[4096];

	private int start = 0;
	private int end = 0;

	private OutputStream os;
	private DataView data;
	private boolean needMore = false;

	private ControlSequenceIntroducer csi = new ControlSequenceIntroducer();

	public SSH2Text(OutputStream os)
	{
		this.os = os;
		data = new DataView(cache);
	}

	public void close() throws IOException
	{
		if (os != null)
		{
			os.close();
		}
	}

	public void process(byte[] buffer, int offset, int len) throws IOException
	{
		int left = cache.length - end;
		if (left >= len)
		{
			System.arraycopy(buffer, offset, cache, end, len);
			end += len;
		}
		else
		{/// 如果不够用则扩容
			// Keeps only the unread bytes. For example, with a 4096-byte cache, start 4000, end
			// 4090 and len 100, remaining is 90 and need is 190, so the 90 bytes move to index 0
			// and the chunk fills 90..190 without growing the array.
			int remaining = Math.max(end - start, 0);
			int needBytes = remaining + len;
			if (needBytes > cache.length)
			{
				byte[] newArray = new byte[needBytes];
				System.arraycopy(cache, start, newArray, 0, remaining);
				cache = newArray;
			}
			else
			{
				System.arraycopy(cache, start, cache, 0, remaining);

			}
			start = 0;
			end = remaining;
			System.arraycopy(buffer, offset, cache, end, len);
			end += len;
		}
		toText();
		os.flush();
	}

	protected void toText() throws IOException
	{

		// Resetting with the current cache picks up an array that process replaced when growing.
		data.reset(cache, start, end - start);
		needMore = false;

		while (data.has(1))
		{
			int c = data.getByte();

			if (c <= 0x1f)
			{
				// C0 Control
				if (c != 0x1b)
				{
					processC0Control(c);
					continue;
				}
			}
			else if (c >= 0x80 && c <= 0x9f)
			{
				// In a UTF-8 stream this byte may continue a character, so it is written as text.
				processC1Control(c, data);
			}

			if (c == 27)
			{
				if (processEscape(data))
				{
					continue;
				}
				break;
			}

			// Steps back so getString writes this byte along with the rest of its run.
			data.skipBack(1);
			getString(data);
			if (needMore)
			{
				break;
			}
		}
		start = data.getPosition();
		if (start > end)
		{
			System.out.println("xxxxxxxxx");
		}
	}

	private void getString(DataView data) throws IOException
	{

		int start = data.getPosition();
		int position = start;
		int end = data.getEnd(); // 需要处理的字节序列总长度
		byte[] byteArray = data.getData();
		while (position < end)
		{
			int c = byteArray[position++] & 0x00ff;
			if (c <= 0x1f)
			{// C0
				position--;
				break;
			}
		}
		data.setPosition(position);
		if (position > start)
		{
			os.write(byteArray, start, position - start);
		}

	}

	private void processC1Control(int c, DataView data)
	{
	}

	private boolean processEscape(DataView data)
	{
		if (!data.has(1))
		{
			// A lone trailing ESC is pushed back so it is read again once more data arrives.
			data.skipBack(1);
			needMore = true;
			return false;
		}
		int c = data.getByte();
		switch (c)
		{
		case 0x5b: // [
			return processControlSequence(data);
		case 0x28:
			// Designate G0 Character Set
			if (!data.has(1))
			{
				data.skipBack(2);
				return false;
			}
			data.getByte();
			break;
		case 0x29:
			// Designate G1 Character Set
			if (!data.has(1))
			{
				data.skipBack(2);
				return false;
			}
			data.getByte();
			break;
		}

		// Any other byte after ESC is consumed together with the ESC and produces no output.
		return true;

	}

	private boolean processControlSequence(DataView data)
	{

		int start = data.getPosition();
		if (!csi.parse(data))
		{
			// start - 2 points back at the ESC, so the whole incomplete sequence stays unread.
			data.setPosition(start - 2);
			return false;
		}
		return true;
	}

	private void processC0Control(int c) throws IOException
	{

		switch (c)
		{
		case 0x09:// HT
			os.write("    ".getBytes());
			break;
		case 0x0d:// CR
			os.write("\r\n".getBytes());
			break;
		}
	}

}
