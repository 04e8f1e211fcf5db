/*
 * Formats java.util.logging records as a timestamp, a CRLF, then "LEVEL: message" and another
 * CRLF. When the record carries a throwable, a blank line and its full stack trace follow. The raw
 * message is appended, so any parameter placeholders are left as they are.
 */
package com.privitra;

import com.privitra.tools.DateUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public final class LogFormatter extends Formatter
{
	public LogFormatter()
	{
	}

	/**
	 * Reused by every format call instead of allocating a calendar per record.
	 */
	private Calendar calendar = new GregorianCalendar();

	@Override public final String format(LogRecord record)
	{
		StringBuilder out = new StringBuilder(1000);
		DateUtil.formatTime(out, record.getMillis(), calendar);
		out.append("\r\n").append(record.getLevel()).append(": ");
		out.append(record.getMessage());
		out.append("\r\n");
		if (record.getThrown() != null) {
			StringWriter swr = new StringWriter();
			PrintWriter wr = new PrintWriter(swr);
			wr.println();
			record.getThrown().printStackTrace(wr);
			wr.close();
			out.append(swr.toString());
		}
		return out.toString();
	}
}
