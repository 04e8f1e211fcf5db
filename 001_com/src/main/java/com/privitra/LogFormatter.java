/*
 * Formats each log record as a timestamp line, then a level-and-message line ending in CRLF, then,
 * when a throwable is attached, a blank line and its stack trace.
 */
package com.privitra;

import com.privitra.tools.DateUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public final class LogFormatter extends Formatter {

	private Calendar calendar = new GregorianCalendar();

	@Override
	public final String format(LogRecord rec) {
		StringBuilder buf = new StringBuilder(1000);
		DateUtil.formatTime(buf, rec.getMillis(), calendar);
		// getMessage returns the raw text, so any record parameters are not substituted.
		buf.append("\r\n" + rec.getLevel() + ": ");
		buf.append(rec.getMessage());
		buf.append("\r\n");

		if (rec.getThrown() != null) {
			StringWriter string = new StringWriter();
			PrintWriter print = new PrintWriter(string);
			print.println();
			rec.getThrown().printStackTrace(print);
			print.close();
			buf.append(string.toString());
		}
		return buf.toString();
	}

}
