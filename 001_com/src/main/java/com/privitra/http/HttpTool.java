/*
 * Helpers for HTTP text formats: parsing a query string into a map with URL decoding, two
 * URL-encoding variants, writing and reading the fixed-width date used in HTTP headers, and
 * turning encoded dots in a path back into dots. The queryToMap overloads all delegate to the
 * four-argument version, which decodes each key and value through decode; decode logs bad input on
 * the shared logger before rethrowing. The date formatter and parser share the MONTH table, so its
 * padded entries must stay in step with the parser's fixed character offsets.
 */
package com.privitra.http;

import com.privitra.tools.ArrayUtils;
import com.privitra.tools.DateUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpTool {
  private final static Logger logger = Logger.getLogger(HttpTool.class.getName());
  /**
   * Parse query string to map. 
   * @param queryString parameter string, maybe begin with '?'
   * @param map Existing map, or null.
   * @param beginWithParam Whether the string starts directly with the parameters, so no '?' prefix is stripped.
   * @param onlyIfNotExists Only add entries whose keys are not already in <code>map</code>.
   * @return The parameter <code>map</code> if it is not null, otherwise a new map.
   */
public static Map<String,String> queryToMap(String queryString, 
		Map<String,String> map,
		boolean beginWithParam,
		boolean onlyIfNotExists) {
	// Pairs are collected here first, so a repeated key in the string keeps its last value before
	// anything is merged into the caller's map.
	Map<String,String> queries = new HashMap<String,String>();
	
	// queryString must not be null. Without the flag, everything up to and including the first '?'
	// is dropped, so "/p?a=1" yields "a=1"; a string without '?' is used whole.
	if (!beginWithParam) {
		int idx = queryString.indexOf('?');
		if (idx!=-1) {
			queryString = queryString.substring(idx+1);
		}
	}
    for (String param : queryString.split("&")) {
    	int i = param.indexOf('=');
    	// Segments without '=' are skipped, so "a=1&flag&b=" gives a=1 and b=""; only the first
    	// '=' splits, so a value may itself contain '='.
    	if (i!=-1) {
    		String key = decode(param.substring(0, i));
    		String value = decode(param.substring(i+1));
    		queries.put(key, value);
    	}
    }
    
    if (map!=null) {
    	// putIfAbsent keeps values the caller's map already holds, while putAll below overwrites
    	// them.
    	if (onlyIfNotExists) {
        	for (Map.Entry<String, String> en : queries.entrySet()) {
    			map.putIfAbsent(en.getKey(), en.getValue());
    		}
    	}
    	else {
    		map.putAll(queries);
    	}
    	return map;
    }
    else {
    	return queries;
    }
}
	/**
	 * Parse parameter string to map. 
	 * @param queryString parameter string.
	 * @return Map key/value objects.
	 */
public static Map<String,String> queryToMap(String queryString) {
	return queryToMap(queryString,null,false,false);
}

/** Parses the parameter string into map; existing keys are overwritten. */
public static Map<String,String> queryToMap(String queryString, Map<String,String> map) {
	return queryToMap(queryString,map,false,false);
}

/** Parses the parameter string into map; existing keys are overwritten. */
public static Map<String,String> queryToMap(String queryString, Map<String,String> map, boolean beginWithParam) {
	return queryToMap(queryString,map,beginWithParam,false);
}

public static final String decode(String value) {
	try {
		// URLDecoder turns '+' into a space and %XX escapes into UTF-8 characters; a malformed
		// escape such as "%G1" throws IllegalArgumentException, which the second catch logs
		// together with the input and rethrows.
		return URLDecoder.decode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    	return URLDecoder.decode(value);
    } catch (Exception e) {
    	logger.log(Level.SEVERE, "Invalid: "+value, e);
    	throw e;
    }
}
public static final String encode(String value) {
	try {
        value=  URLEncoder.encode(value,"UTF-8");
    }  catch (UnsupportedEncodingException e) {
    	value= URLEncoder.encode(value);
    }
	// URLEncoder writes a space as '+' and a literal plus as %2B, so this swap only touches
	// spaces: "a b+c" becomes "a%20b%2Bc".
	return value.replace("+", "%20");

}

public static String encodeURIComponent(String str) 
{
    String result = null;

    try
    {
        // After form encoding, spaces become %20 and the characters ! ' ( ) ~ are restored, so
        // "it's (ok)" becomes "it's%20(ok)".
        result = URLEncoder.encode(str, "UTF-8")
                           .replaceAll("\\+", "%20")
                           .replaceAll("\\%21", "!")
                           .replaceAll("\\%27", "'")
                           .replaceAll("\\%28", "(")
                           .replaceAll("\\%29", ")")
                           .replaceAll("\\%7E", "~");
    }

    // This exception should never occur.
    catch (UnsupportedEncodingException e)
    {
        result = str;
    }

    return result;
}

/**
 * Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7, so slot 0 is never
 * used.
 */
private final static String[] DAY_OF_WEEK = new String[]{
	null,"Sun, ","Mon, ","Tue, ","Wed, ","Thu, ","Fri, ","Sat, "};
/**
 * Indexed by the zero-based Calendar.MONTH; the surrounding spaces make each entry match the five
 * characters at offsets 7 to 11 that parseTime looks up.
 */
private final static String[] MONTH = new String[]{
	" Jan ", " Feb ", " Mar ", " Apr ", " May ", " Jun ", " Jul ", " Aug ", " Sep ", " Oct ", " Nov ", " Dec "};

public static String formatTime(long time) 
{
	StringBuilder b = new StringBuilder();
	formatTime(b,time);
	return b.toString();
}
public static void formatTime(StringBuilder b,long time) 
{
	Calendar c = new GregorianCalendar();
	c.setTimeZone(DateUtil.TIMEZOME_GMT);
	c.setTimeInMillis(time);
	
	// Day, hour, minute and second are zero-padded to two digits, so in GMT a time of 0 gives the
	// fixed-width "Thu, 01 Jan 1970 00:00:00 GMT".
	b.append(DAY_OF_WEEK[c.get(Calendar.DAY_OF_WEEK)]);
	int day = c.get(Calendar.DAY_OF_MONTH);
	if (day<10)
		b.append('0');
	b.append(day);
	b.append(MONTH[c.get(Calendar.MONTH)]);
	b.append(c.get(Calendar.YEAR));
	day = c.get(Calendar.HOUR_OF_DAY);
	if (day<10)
		b.append(" 0");
	else b.append(' ');
	b.append(day);
	b.append(':');
	day = c.get(Calendar.MINUTE);
	if (day<10)
		b.append('0');
	b.append(day);
	b.append(':');
	day = c.get(Calendar.SECOND);
	if (day<10)
		b.append('0');
	b.append(day);
	b.append(" GMT");
}

// Expects the format "Sun, 06 Nov 1994 08:49:37 GMT"
public static Date parseTime(String time) 
{
	Calendar calendar = new GregorianCalendar();
	// Offsets for "Sun, 06 Nov 1994 08:49:37 GMT": day 5-6, month 7-11, year 12-15, time 17-24,
	// zone 26-28. The weekday name is never checked, and input shorter than 29 characters throws
	// StringIndexOutOfBoundsException.
	calendar.setTimeZone(TimeZone.getTimeZone(time.substring(26, 29)));
	calendar.set(Calendar.YEAR, Integer.parseInt(time.substring(12,16)));
	int month = ArrayUtils.indexOf(MONTH, time.substring(7, 12),0);
	calendar.set(Calendar.MONTH, month);
	calendar.set(Calendar.DAY_OF_MONTH,Integer.parseInt(time.substring(5, 7)));
	calendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(time.substring(17, 19)));
	calendar.set(Calendar.MINUTE,Integer.parseInt(time.substring(20, 22)));
	calendar.set(Calendar.SECOND,Integer.parseInt(time.substring(23, 25)));
	// The calendar starts at the current instant, so its milliseconds must be cleared or they
	// would leak into the result.
	calendar.set(Calendar.MILLISECOND, 0);
	return calendar.getTime();
}
public static String normalizePath(String path) {
	if (path==null) return null;
	// Only upper-case "%2E" is matched. The double-encoded "%252E" is replaced only when the first
	// pass changed something, so "a%2E%252E" becomes "a.." while "%252E" alone comes back
	// unchanged.
	String rep = path.replace("%2E", ".");
	if (path.equals(rep)) return rep;
	return rep.replace("%252E", ".");

}
}
