/*
 * Date helpers that work in milliseconds. They cover millisecond constants, applying relative
 * periods such as "5m" to a date, and building dates. They format times as "Mon dd, yyyy HH:mm:ss"
 * in local time or GMT and compare a date with today. They also convert to and from yyyyMMdd,
 * format elapsed durations, and convert between Java epoch milliseconds and Windows 100-nanosecond
 * ticks. Everything is static except the yyyyMMdd pair, which uses a per-instance
 * SimpleDateFormat; that class is not thread-safe, so one instance should not be used from several
 * threads without synchronization.
 */
package com.privitra.tools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtil {
    
    /**
     * Millisecond counts held as int: DAY is 86,400,000, but int products such as DAY * 25 exceed
     * Integer.MAX_VALUE and overflow.
     */
    public static final int SECOND = 1000;
    public static final int  MINUTE = 60000;
    public static final int TWO_MINTES = MINUTE*2;
    public static final int FIVE_MINTES = MINUTE *5;
    public static final int TEN_MINTES = MINUTE*10;
    public static final int  HOUR = MINUTE *60;
    public static final int  DAY = HOUR * 24;
    public static final TimeZone TIMEZOME_GMT = TimeZone.getTimeZone("GMT");
    
    /**
     * 
     * @param str
     *            time period string E.g. : 5m or 1y or 1h
     * @param date
     * @return
     * @throws IllegalArgumentException
     *             if inputs are not valid.
     */
    public static Date parseTimePeriod(final String str, final Date date) throws IllegalArgumentException {
        // The last character is the unit and the rest is a signed integer: "5m" adds five minutes
        // and "-2d" goes two days back. "M" (months) differs from "m" (minutes), while "h" and "H"
        // both mean hours. An empty string throws IllegalArgumentException, and "m" alone fails
        // parseInt with NumberFormatException, which is also an IllegalArgumentException.
        int len = str.length();
        if(len <= 0) {
            throw new IllegalArgumentException(str);
        }
        char mod = str.charAt(len - 1);
        int value = Integer.parseInt(str.substring(0, len - 1));
        
        // Uses the default time zone, so day and month arithmetic follows local calendar rules.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        
        switch(mod) {
            case 's':
                cal.add(Calendar.SECOND, value);
                break;
            case 'm':
                cal.add(Calendar.MINUTE, value);
                break;
            case 'y':
                cal.add(Calendar.YEAR, value);
                break;
            case 'h':
            case 'H':
                cal.add(Calendar.HOUR_OF_DAY, value);
                break;
            case 'd':
                cal.add(Calendar.DATE, value);
                break;
            case 'M':
                cal.add(Calendar.MONTH, value);
                break;
            default:
                throw new IllegalArgumentException(str);
        }
        
        return cal.getTime();
    }
    
    public static Date date(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // The month argument is 1-based and is shifted to Calendar's 0-based field. The time
        // becomes 00:00:01, but set does not clear the millisecond field, so the current instant's
        // milliseconds are kept.
        cal.set(year, month - 1, day, 0, 0, 1);
        return cal.getTime();
    }
    
    public static String formatTime(long time) {
        // Capacity 21 matches "Jan 05, yyyy HH:mm:ss": 4 + 2 + 2 + 4 + 1 + 2 + 1 + 2 + 1 + 2
        // characters.
        StringBuilder sb = new StringBuilder(21);
        Calendar cal = new GregorianCalendar();
        
        formatTime(sb, time, cal);
        
        return sb.toString();
    }
    
    public static String formatGMTTime(long time) {
        StringBuilder sb = new StringBuilder(21);
        
        Calendar cal = new GregorianCalendar();
        cal.setTimeZone(DateUtil.TIMEZOME_GMT);
        
        formatTime(sb, time, cal);
        // The " GMT" suffix goes past the initial capacity, so the builder grows.
        sb.append(" GMT");
        
        return sb.toString();
    }
    
    public static void formatTime(StringBuilder sb, long time, Calendar cal) {
        
        final int day;
        final int year;
        final int hour;
        final int minute;
        final int second;
        
        // Locking on cal keeps the set and the field reads together when callers share one
        // Calendar between threads.
        synchronized(cal) {
            cal.setTimeInMillis(time);
            day = cal.get(Calendar.DAY_OF_MONTH);
            year = cal.get(Calendar.YEAR);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
            second = cal.get(Calendar.SECOND);
        }

        // Calendar months run 0 to 11 and index straight into MONTH.
        int month = cal.get(Calendar.MONTH);
        
        // Each MONTH entry carries its trailing space, so no separator is appended here.
        sb.append(MONTH[month]);
        
        if(day < 10) {
            sb.append('0');
        }
        
        sb.append(day);
        
        sb.append(", ");
        sb.append(year);
        
        // Pads hours below 10 to two digits while also writing the space that separates them from
        // the year.
        if(hour < 10) {
            sb.append(" 0");
        } else {
            sb.append(' ');
        }
        
        sb.append(hour);

        sb.append(':');
        
        if(minute < 10) {
            sb.append('0');
        }
        
        sb.append(minute);
        
        sb.append(':');
        
        if(second < 10) {
            sb.append('0');
        }
        
        sb.append(second);
    }
    
    public static final String[] MONTH = 
        new String[] {"Jan ", "Feb ", "Mar ", "Apr ", "May ", "Jun ", "Jul ", 
            "Aug ", "Sep ", "Oct ", "Nov ", "Dec "};
    
    /**
     * True if <code>date</code> has the same year and day of year as the
     * current time.
     */
    public static boolean isToday(Date date) {
        if(date == null) {
            return false;
        }
        
        // Both calendars use the default zone, so "today" means the local day.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date);
        
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }
    
    /**
     * Date format that shows only date (day, month and year) without any
     * seperation charachters.
     * <p>
     * E.g. Sep 17, 2008 is formatted into 20080917;
     */
    private DateFormat dayOnlyFormat = new SimpleDateFormat("yyyyMMdd");
    
    /**
     * 
     * @param date
     * @return date converted to string of format yyyyMMdd.
     */
    public String convertToStr(Date date) {
        if(date == null) {
            return null;
        }
        
        return dayOnlyFormat.format(date);
    }
    
    public Date convertFromStr(String dateStr) {
        try {
            // Unparseable input returns null instead of throwing.
            return dayOnlyFormat.parse(dateStr);
        } catch(ParseException e) {
            return null;
        }
    }    
    
    /**
     * 
     * @param diff
     *            in millisecond
     */
    public static String formatHourMinute(long diff) {
        
        long hour;
        long min;
        
        // Results are truncated: 5,400,000 ms gives "1h30m". Exactly HOUR is not greater than
        // HOUR, so 3,600,000 ms takes the else branch and gives "60m".
        if(diff > HOUR) {
            hour = (diff) / HOUR;
            min = (diff - (hour * HOUR)) / MINUTE;
            return hour + "h" + min + "m";
        } else {
            min = (diff) / MINUTE;
            return min + "m";
        }
    }
    
    /**
     * 
     * @param millSec
     *            milli second elapsed since January 1, 1970 UTC
     * @return number of 100-nanosecond intervals since January 1, 1601 UTC
     */
    public static long convertToWin32EpochTime(long millSec) {
        // Milliseconds are first cut to whole seconds (1500 ms becomes 1 s). Then the offset in
        // seconds between the two epochs is added, and the sum is scaled by 10,000,000 ticks per
        // second. For example, 0 ms gives 116444736000000000.
        return (millSec / 1000 + 11644473600L) * 10000000L;
    }
    
    /**
     * Converts Win32 Epoch Time to Java time format which is milliseconds since
     * January 1, 1970 UTC.
     */
    public static long win32EpochTimeToMillis(long win32NanoSec){
        // Inverse of convertToWin32EpochTime; anything below one second is truncated, so a round
        // trip loses sub-second milliseconds.
        return (win32NanoSec / 10000000L - 11644473600L) * 1000;
    }
}
