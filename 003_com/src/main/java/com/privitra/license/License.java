/*
 * Holds the terms of one license (parties, expiry and start dates, numeric fields, evaluation and
 * hardware-binding flags, and free-form extras) and converts them to and from a compact binary
 * form. toStream writes every field in a fixed order with DataOutputStream, and from reads the
 * same order back, so the two methods must change together. toByteArray and from(byte[]) wrap them
 * over in-memory buffers. daysleft, isExpired and isPerpetual derive status from the fields, while
 * toString and toJson render a subset as text. Callers change the public fields directly, and
 * nothing in the class is synchronized.
 */
package com.privitra.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class License implements Cloneable {
    public static final int TYPE_SUBSCRIPTION = 0;
    public static final int TYPE_PERPETUAL = 1;
    public static final int TYPE_SERVICE = 2;

    public static final String RESELLER = "via";

    /**
     * Licensee company or customer.
     */
    public String licensee = "";
    /** Default licensor name. */
    private static final String DEFAULT_LICENSOR = "Sample Vendor Ltd.";
    public String licensor = DEFAULT_LICENSOR;
    /** License expire time. */
    public Date expire;
    /** License valid time. */
    public Date valid;
    /**
     * arg1 is printed as count by toString and emitted as total by toJson; the constructors set it
     * from their int argument.
     */
    public int arg1;
    public int arg2;
    /**
     * Product SN.
     */
    public int arg3;
    /**
     * License type, one of the TYPE_ constants.
     */
    public int arg4;
    /** Whether the license is for evaluation or not */
    public boolean evaluation;
    /**
     * Hardware binding flags.
     */
    public boolean bindingMac;
    public boolean bindingHost;
    public boolean bindingIp;
    /**
     * mac, host and ip start empty rather than null because toStream writes their lengths and
     * contents without a null check.
     */
    public byte[] mac = new byte[0];
    public String host = "";
    public byte[] ip = new byte[0];
    /**
     * Extras are serialized after all fixed fields; from replaces this map entirely, so entries
     * put before a read are lost.
     */
    private Map<String, String> extras = new HashMap<String, String>();

    public License() {
    }

    public License(String licensee, String expire, int arg1) throws ParseException {
        // The date string is parsed as midnight of that day in the default time zone, valid is set
        // to the current time, and the licensor falls back to the default name.
        this(licensee, DEFAULT_LICENSOR, new SimpleDateFormat("yyyy-MM-dd").parse(expire), arg1, new Date());
    }

    /**
     * Same as above, except that valid is parsed from sd in yyyy-MM-dd form instead of being taken
     * from the clock.
     */
    public License(String licensee, String expire, int arg1, String sd) throws ParseException {
        this(licensee, DEFAULT_LICENSOR, new SimpleDateFormat("yyyy-MM-dd").parse(expire), arg1,
                new SimpleDateFormat("yyyy-MM-dd").parse(sd));
    }

    public License(String licensee, String licensor, String expire, int arg1) throws ParseException {
        this(licensee, licensor, new SimpleDateFormat("yyyy-MM-dd").parse(expire), arg1, new Date());
    }

    public License(String licensee, String licensor, Date expire, int arg1, Date valid) {
        this.licensee = licensee;
        this.licensor = licensor;
        this.expire = expire;
        this.arg1 = arg1;
        this.valid = valid;
        // New licenses start as subscriptions, so isPerpetual falls back to the expire year unless
        // arg4 is changed later.
        this.arg4 = TYPE_SUBSCRIPTION;
    }

    public final String getExtra(String name) {
        return extras.get(name);
    }

    public final void putExtra(String name, String value) {
        extras.put(name, value);
    }

    /**
     * expire and valid must be non-null before this call, because the no-arg constructor leaves
     * them null and their getTime is written unconditionally. Each byte array is written as a
     * 4-byte length followed by its bytes, so from can size its buffers.
     */
    public final void toStream(OutputStream outs) throws IOException {
        DataOutputStream dos = new DataOutputStream(outs);
        dos.writeUTF(licensee);
        dos.writeUTF(licensor);
        dos.writeLong(expire.getTime());
        dos.writeLong(valid.getTime());
        dos.writeInt(arg1);
        dos.writeInt(arg2);
        dos.writeInt(arg3);
        dos.writeInt(arg4);
        dos.writeBoolean(evaluation);

        dos.writeBoolean(bindingMac);
        dos.writeBoolean(bindingHost);
        dos.writeBoolean(bindingIp);
        dos.writeInt(mac.length);
        dos.write(mac);
        dos.writeUTF(host);
        dos.writeInt(ip.length);
        dos.write(ip);

        // Entries follow the map's iteration order; a null key or value is written as an empty
        // string, so it reads back as empty rather than null.
        dos.writeInt(extras.size());
        for (Map.Entry<String, String> e : extras.entrySet()) {
            dos.writeUTF(checkNull(e.getKey()));
            dos.writeUTF(checkNull(e.getValue()));
        }
    }

    public final byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        this.toStream(bos);
        bos.close();
        return bos.toByteArray();
    }

    @Override
    public final String toString() {
        // For evaluation licenses both dates are shown empty, matching daysleft, which ignores
        // expire in that case.
        return "licensee:" + licensee + " licensor:" + licensor + " expire=" + (evaluation ? "" : expire.toString())
                + " valid:" + (evaluation ? "" : valid.toString()) + " count=" + this.arg1 + " bindingMac="
                + bindingMac + " tag=" + this.arg3;
    }

    private static final String checkNull(String str) {
        if (str == null) {
            return "";
        } else {
            return str;
        }
    }

    /**
     * Fields must be read in exactly the order toStream writes them; any difference in layout
     * shifts every later field.
     */
    public final void from(InputStream ins) throws IOException {
        DataInputStream dis = new DataInputStream(ins);
        licensee = dis.readUTF();
        licensor = dis.readUTF();
        expire = new Date(dis.readLong());
        valid = new Date(dis.readLong());
        arg1 = dis.readInt();
        arg2 = dis.readInt();
        arg3 = dis.readInt();
        arg4 = dis.readInt();
        evaluation = dis.readBoolean();

        bindingMac = dis.readBoolean();
        bindingHost = dis.readBoolean();
        bindingIp = dis.readBoolean();
        mac = new byte[dis.readInt()];
        dis.read(mac);
        host = dis.readUTF();
        ip = new byte[dis.readInt()];
        dis.read(ip);

        int size = dis.readInt();
        extras = new HashMap<String, String>(size);
        for (int i = 0; i < size; i++) {
            extras.put(dis.readUTF(), dis.readUTF());
        }
    }

    public final void from(byte[] data) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        this.from(bis);
        bis.close();
    }

    /**
     * A license counts as expired once daysleft rounds to zero or below, so one with 0.4 days left
     * (0.4 + 0.5 = 0.9, truncated to 0) is already expired. Evaluation licenses never expire here,
     * since daysleft returns 100 for them.
     */
    public final boolean isExpired() {
        int days = daysleft();
        if (days <= 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int daysleft() {
        if (evaluation) {
            return 100;
        }
        long dleft = expire.getTime() - new Date().getTime();
        // Milliseconds left are converted to fractional days, 0.5 is added and the result is
        // truncated. For example, 1.6 days becomes 2, while -2.7 days becomes -2 because the int
        // cast truncates toward zero.
        return (int) ((dleft) / (3600 * 24 * 1000.0) + 0.5);
    }

    /**
     * TYPE_PERPETUAL and TYPE_SERVICE decide the result directly. Any other arg4 value, including
     * TYPE_SUBSCRIPTION, counts as perpetual only when expire falls in year 2222 or later in the
     * default calendar.
     */
    public final boolean isPerpetual() {
        if (arg4 == TYPE_PERPETUAL) {
            return true;
        } else if (arg4 == TYPE_SERVICE) {
            return false;
        } else {
            // fall back to the expire year
            Calendar c = Calendar.getInstance();
            c.setTime(expire);
            if (c.get(Calendar.YEAR) >= 2222) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the mac and ip arrays, the extras
        // map and both Date objects with this instance.
        return super.clone();
    }

    public final String toJson(String domain) {
        // Values are inserted exactly as they are, with no escaping, and expire uses the default
        // Date.toString format.
        String txt = "{\"total\":" + arg1;
        txt += ",\"expire\":\"" + expire.toString() + "\"";
        txt += ", \"licensor\": \"" + licensor + "\"";
        txt += ", \"licensee\": \"" + licensee + "\"";
        txt += ", \"sn\":" + arg3;
        // The callback member is added only for a non-null, non-empty domain.
        if (domain != null && domain.length() > 0) {
            txt += ", \"callback\": \"" + domain + "\"";
        }
        txt += "}";
        return txt;
    }
}
