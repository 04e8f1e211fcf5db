package com.privitra.protocol.mssrvs;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * TIME_OF_DAY_INFO (MS-SRVS 2.2.4.105): the server's clock, as twelve 32-bit values.
 */
public class TimeOfDayInfo {

	private long elapsedt;
	private long msecs;
	private long hours;
	private long mins;
	private long secs;
	private long hunds;
	private int timezone;
	private long tinterval;
	private long day;
	private long month;
	private long year;
	private long weekday;

	public void deserialize(DataView reader) {
		reader.alignRead(4);
		elapsedt = reader.readInt32();
		msecs = reader.readInt32();
		hours = reader.readInt32();
		mins = reader.readInt32();
		secs = reader.readInt32();
		hunds = reader.readInt32();
		timezone = (int) reader.readInt32();
		tinterval = reader.readInt32();
		day = reader.readInt32();
		month = reader.readInt32();
		year = reader.readInt32();
		weekday = reader.readInt32();
	}

	@Override
	public String toString() {
		return String.format("%04d-%02d-%02d %02d:%02d:%02d.%02d (weekday %d, msecs %d, tz %d, tinterval %d)", year,
				month, day, hours, mins, secs, hunds, weekday, msecs, timezone, tinterval);
	}
}
