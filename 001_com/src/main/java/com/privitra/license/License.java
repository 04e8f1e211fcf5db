/*
 * Holds the terms of a product license and converts them to and from a compact binary form.
 * toStream and from write and read the fields in one fixed order, followed by a counted list of
 * string pairs, so a new field must be added to both methods at the same position. Optional data
 * such as the license ID, emergency (burst) counts, end of support and edition name live in the
 * extras map. arg2 carries the edition code and arg4 the license type. The used-days and
 * used-number counters are set from outside, appear only in toString and toJson, and are not
 * serialized.
 */
package com.privitra.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class License implements Cloneable {
	public static final int TYPE_SUBSCRIPTION = 0;
	public static final int TYPE_PERPETUAL = 1;
	public static final int TYPE_SERVICE = 2;
	public static final int TYPE_USER = 3;

	public static final String EXTRA_RESELLER = "via";
	public static final String EXTRA_END_SUPPORT = "end_support";
	public static final String EXTRA_VERSION = "version";

	public static final String LICENSE_ID = "license_id";
	public static final String EMERGENCY_LICENSE_NUMBER = "emergency_lic_num";
	public static final String EMERGENCY_LICENSE_DAYS = "emergency_lic_days";

	private static final String DEFAULT_LICENSOR = "Remote Spark Corp.";

	/**
	 * licensee, licensor and host are written with writeUTF, so they must not be null when
	 * toStream runs.
	 */
	public String licensee = "";
	public String licensor = DEFAULT_LICENSOR;
	/**
	 * toStream dereferences both dates. daysleft, toJson and a non-evaluation toString use expire,
	 * and isExpired uses valid, so they must be set before these are called.
	 */
	public Date expire;
	public Date valid;
	/**
	 * Number of licenses; getLicenseNumber returns it, and the constructors take it as numbers.
	 */
	public int arg1;
	public int arg2;
	/**
	 * Shown as "tag" by toString and as "sn" by toJson.
	 */
	public int arg3;

	/* 0:SubLicense 1.Perpetual license */
	public int arg4;
	public boolean evaluation;
	public boolean bindingMac;
	public boolean bindingHost;
	public boolean bindingIp;

	/**
	 * toStream stores these byte arrays length-prefixed, so an empty array is written as length 0
	 * with no bytes.
	 */
	public byte[] mac = new byte[0];
	public String host = "";
	public byte[] ip = new byte[0];

	private Map<String, String> extras = new HashMap<String, String>();
	/**
	 * Volatile, so a value set by one thread is seen by another thread reading toString or toJson.
	 */
	private volatile int usedEmergencyDays;
	private volatile int usedLicenseNumber;

	public License() {
		super();
	}

	/**
	 * The expire text must match yyyy-MM-dd; valid is the moment of construction, and the type is
	 * subscription.
	 */
	public License(String licensee, String format, int numbers) throws ParseException {
		super();
		this.licensee = licensee;
		this.licensor = DEFAULT_LICENSOR;
		this.expire = new SimpleDateFormat("yyyy-MM-dd").parse(format);
		this.arg1 = numbers;
		this.valid = new Date();
		this.arg4 = TYPE_SUBSCRIPTION;
	}

	public License(String licensee, final String format, final int numbers, final String valid) throws ParseException {
		super();
		this.licensee = licensee;
		this.licensor = DEFAULT_LICENSOR;
		this.expire = new SimpleDateFormat("yyyy-MM-dd").parse(format);
		this.arg1 = numbers;
		this.valid = new SimpleDateFormat("yyyy-MM-dd").parse(valid);
		this.arg4 = TYPE_SUBSCRIPTION;
	}

	public License(String licensee, String licensor, String format, int numbers) throws ParseException {
		super();
		this.licensee = licensee;
		this.licensor = licensor;
		this.expire = new SimpleDateFormat("yyyy-MM-dd").parse(format);
		this.arg1 = numbers;
		this.valid = new Date();
		this.arg4 = TYPE_SUBSCRIPTION;
	}

	public License(final String licensee, final String licensor, final Date expire, final int arg1, final Date valid) {
		super();
		this.licensee = licensee;
		this.licensor = licensor;
		this.expire = expire;
		this.arg1 = arg1;
		this.valid = valid;
		this.arg4 = TYPE_SUBSCRIPTION;
	}

	public final int getLicenseNumber() {
		return arg1;
	}

	/**
	 * Resolution order: an end_support extra of exactly ten characters is parsed as yyyy-MM-dd,
	 * and a failed parse yields null. Otherwise a perpetual license gets one year after valid, and
	 * any other license gets its expire date.
	 */
	public final Date endOfSupport() {
		final String query = extras.get(EXTRA_END_SUPPORT);
		if (query != null && query.length() == 10) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd").parse(query);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else if (isPerpetual()) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(valid);
			calendar.add(Calendar.YEAR, 1);
			return calendar.getTime();
		} else {
			return expire;
		}
		return null;
	}

	/**
	 * First generates a license ID when none exists: 32 hex characters from a random UUID with the
	 * dashes removed. An existing ID is kept, so repeated calls only overwrite the number and the
	 * days.
	 */
	public final void addEmergencyLicenseInfo(final int number, final int days) {
		if (getLicenseID() == null) {
			putExtra(LICENSE_ID, UUID.randomUUID().toString().replaceAll("-", ""));
		}
		putExtra(EMERGENCY_LICENSE_NUMBER, Integer.toString(number));
		putExtra(EMERGENCY_LICENSE_DAYS, Integer.toString(days));
	}

	public final String getLicenseID() {
		return extras.get(LICENSE_ID);
	}

	public final boolean hasEmergencyLicense() {
		return extras.get(EMERGENCY_LICENSE_NUMBER) != null && extras.get(EMERGENCY_LICENSE_DAYS) != null;
	}

	public final int getEmergencyLicenseNumber() {
		final String query = extras.get(EMERGENCY_LICENSE_NUMBER);
		if (query != null) {
			try {
				return Integer.parseInt(query);
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	/**
	 * The stored day count is returned plus two, so "30" yields 32. A missing or unparsable value
	 * yields 0, without the extra two.
	 */
	public final int getEmergencyLicenseDays() {
		final String query = extras.get(EMERGENCY_LICENSE_DAYS);
		if (query != null) {
			try {
				return Integer.parseInt(query) + 2;
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	public final String getExtra(final String key) {
		return extras.get(key);
	}

	public final void putExtra(final String key, final String value) {
		extras.put(key, value);
	}

	/**
	 * Order: licensee, licensor, expire and valid as epoch milliseconds, arg1 to arg4, the four
	 * flags, then mac, host and ip, each array as an int length followed by its bytes, then the
	 * extras count and each key and value. Null keys or values are written as empty strings.
	 */
	public final void toStream(OutputStream out) throws IOException {
		final DataOutputStream dout = new DataOutputStream(out);
		dout.writeUTF(licensee);
		dout.writeUTF(licensor);
		dout.writeLong(expire.getTime());
		dout.writeLong(valid.getTime());
		dout.writeInt(arg1);
		dout.writeInt(arg2);
		dout.writeInt(arg3);
		dout.writeInt(arg4);
		dout.writeBoolean(evaluation);
		dout.writeBoolean(bindingMac);
		dout.writeBoolean(bindingHost);
		dout.writeBoolean(bindingIp);
		dout.writeInt(mac.length);
		dout.write(mac);
		dout.writeUTF(host);
		dout.writeInt(ip.length);
		dout.write(ip);

		dout.writeInt(extras.size());
		for (Map.Entry<String, String> entry : extras.entrySet()) {
			dout.writeUTF(checkNull(entry.getKey()));
			dout.writeUTF(checkNull(entry.getValue()));
		}
	}

	public final byte[] toByteArray() throws IOException {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		toStream(bout);
		bout.close();
		return bout.toByteArray();
	}

	@Override
	public final String toString() {
		return "licensee:" + licensee + " licensor:" + licensor + " expire=" + (evaluation ? "" : expire.toString()) + " valid:" + (evaluation ? ""
				: valid.toString()) + " count=" + arg1 + " bindingMac=" + bindingMac + " tag=" + arg3 + " burstNumber:" + getEmergencyLicenseNumber() + " burstDays:" + getEmergencyLicenseDays() + " burstDaysUsed:" + usedEmergencyDays + " licenseNumberUsed:" + usedLicenseNumber;
	}

	private static final String checkNull(String value) {
		if (value == null) {
			return "";
		}
		return value;
	}

	/**
	 * Must mirror toStream field for field. The extras map is replaced, not merged, so keys set
	 * before the call are dropped. A negative count or length throws IOException, and a truncated
	 * stream throws EOFException from the readers.
	 */
	public final void from(InputStream in) throws IOException {
		final DataInputStream din = new DataInputStream(in);
		licensee = din.readUTF();
		licensor = din.readUTF();
		expire = new Date(din.readLong());
		valid = new Date(din.readLong());
		arg1 = din.readInt();
		arg2 = din.readInt();
		arg3 = din.readInt();
		arg4 = din.readInt();
		evaluation = din.readBoolean();
		bindingMac = din.readBoolean();
		bindingHost = din.readBoolean();
		bindingIp = din.readBoolean();
		mac = readBytes(din);
		host = din.readUTF();
		ip = readBytes(din);

		final int size = din.readInt();
		if (size < 0) {
			throw new IOException("Invalid number of extras: " + size);
		}
		extras = new HashMap<String, String>();
		for (int i = 0; i < size; i++) {
			extras.put(din.readUTF(), din.readUTF());
		}
	}

	/**
	 * Reads in chunks of at most 1024 bytes and starts with a buffer of at most 1024, so a large
	 * length read from the stream causes no large allocation up front. For length 2500 the reads
	 * ask for 1024, 1024 and 452 bytes, and the loop handles reads that return fewer bytes.
	 */
	private static byte[] readBytes(final DataInputStream din) throws IOException {
		final int length = din.readInt();
		if (length < 0) {
			throw new IOException("Invalid length: " + length);
		}
		final ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(length, 1024));
		final byte[] buffer = new byte[1024];
		int remaining = length;
		while (remaining > 0) {
			final int n = din.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			bout.write(buffer, 0, n);
			remaining -= n;
		}
		return bout.toByteArray();
	}

	public final void from(byte[] value) throws IOException {
		final ByteArrayInputStream bais = new ByteArrayInputStream(value);
		from(bais);
		bais.close();
	}

	/**
	 * Expired when daysleft is zero or less, or when valid lies more than one week (604,800,000
	 * ms, which still fits an int) ahead of now.
	 */
	public final boolean isExpired() {
		return daysleft() <= 0 || valid.after(new Date(System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 7 /* 1 week */));
	}

	/**
	 * @return the rounded number of days until expiry, 100 for evaluation licenses
	 */
	public final int daysleft() {
		if (evaluation) {
			return 100;
		}

		// Remaining days as a fraction plus 1.5 (6 * 1.0f / 4), then truncated toward zero by the
		// cast. 3.2 days left gives 4, 0.4 gives 1, and -1.2 gives 0, which isExpired already
		// counts as expired.
		return (int) ((expire.getTime() - new Date().getTime()) / (1000.0 * 60 * 60 * 24) + 6 * 1.0f / 4);
	}

	/**
	 * TYPE_PERPETUAL gives true and TYPE_SERVICE gives false without looking at the date; any
	 * other type is decided by the expiry-date check below.
	 */
	public final boolean isPerpetual() {
		if (arg4 == TYPE_PERPETUAL) {
			return true;
		}

		if (arg4 == TYPE_SERVICE) {
			return false;
		}

		Calendar gc = Calendar.getInstance();
		gc.setTime(expire);
		if (gc.get(Calendar.YEAR) == 2222 && gc.get(Calendar.MONTH) == 12 && gc.get(Calendar.DAY_OF_MONTH) == 12) {
			return true;
		}
		return false;
	}

	public final boolean isUser() {
		if (arg4 == TYPE_USER) {
			return true;
		}

		return false;
	}

	/**
	 * Object.clone copies fields only, so the clone shares the mac and ip arrays and the extras
	 * map with the original.
	 */
	@Override
	public final Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Builds the JSON text by string concatenation. The burst fields appear only when the
	 * emergency number is above zero, and the callback field only when cb is non-empty.
	 */
	public final String toJson(final String cb) {
		String msg = "{";
		msg += "\"total\":" + arg1 + ",\"expire\":\"" + expire.toString() + "\", \"licensor\": \"" + licensor + "\", \"licensee\": \"" + licensee + "\", \"sn\":" + arg3 + ",\"licenseNumberUsed\":" + usedLicenseNumber;

		final int burst = getEmergencyLicenseNumber();
		if (burst > 0) {
			msg += ",\"burstNumber\":" + burst + ",\"burstDays\":" + getEmergencyLicenseDays() + ",\"burstDaysUsed\":" + usedEmergencyDays;
		}

		if (cb != null && cb.length() > 0) {
			msg += ", \"callback\": \"" + cb + "\"";
		}

		msg += "}";
		return msg;
	}

	public final void setUsedEmergencyDays(final int used) {
		this.usedEmergencyDays = used;
	}

	public final void setUsedLicenseNumber(final int used) {
		this.usedLicenseNumber = used;
	}

	public final int getUsedLicenseNumber() {
		return usedLicenseNumber;
	}

	/**
	 * PERSONAL only writes the extra and leaves arg2 as it was.
	 */
	public final void setVersion(final Version version) {
		putExtra(EXTRA_VERSION, version.toString());

		switch (version) {
			case PROFESSIONAL:
				arg2 = VERSION_PROFESSIONAL;
				break;

			case ENTERPRISE:
				arg2 = VERSION_ENTERPRISE;
				break;

			default:
				break;
		}
	}

	/**
	 * Rewrites the version extra from arg2, so the extra matches what getVersion reports.
	 */
	public final void verifyVersion() {
		Version version;
		switch (arg2) {
			case VERSION_ENTERPRISE:
				version = Version.ENTERPRISE;
				break;

			case VERSION_PROFESSIONAL:
				version = Version.PROFESSIONAL;
				break;

			default:
				version = Version.PERSONAL;
				break;
		}
		putExtra(EXTRA_VERSION, version.toString());
	}

	/**
	 * Any arg2 other than the two version codes reads as PERSONAL.
	 */
	public final Version getVersion() {
		Version version;
		switch (arg2) {
			case VERSION_ENTERPRISE:
				version = Version.ENTERPRISE;
				break;

			case VERSION_PROFESSIONAL:
				version = Version.PROFESSIONAL;
				break;

			default:
				version = Version.PERSONAL;
				break;
		}
		return version;
	}

	/**
	 * arg2 is 0 in a new License, which equals VERSION_ENTERPRISE, so getVersion reports
	 * ENTERPRISE until arg2 is set to another value.
	 */
	public static final int VERSION_PROFESSIONAL = 586558;
	public static final int VERSION_ENTERPRISE = 0;

	public enum Version {
		PERSONAL, PROFESSIONAL, ENTERPRISE;

		@Override
		public final String toString() {
			switch (this) {
				case PERSONAL:
					return "PERSONAL";

				case PROFESSIONAL:
					return "PROFESSIONAL";

				case ENTERPRISE:
					return "ENTERPRISE";
				default:
					return "Unknown";
			}
		}
	}
}
