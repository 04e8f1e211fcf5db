package com.privitra;

import com.privitra.tools.DataUtil;

import java.io.UnsupportedEncodingException;

import net.renvatec.utils.DataView;

/**
 * Represents an attribute value pair for the target info of the NTLM
 * challenge message
 */
public final class AvPair {

	/**
	 * Shared empty AvPair instance
	 */
	public static final AvPair EMPTY = new AvPair((byte)0);

	/** The end-of-list pair, under the names the older NTLM clients use */
	public static final AvPair EOL = EMPTY, TERMINATOR = EMPTY;

	/** Attribute ids of the target info */
	public static final int MsvAvEOL = 0, MsvAvNbComputerName = 1, MsvAvNbDomainName = 2, MsvAvDnsDomainName = 4,
			MsvAvFlags = 6, MsvAvTimestamp = 7;
	
	/**
	 * The id of the attribute
	 */
	int avId;
	
	/**
	 * The length of the attribute
	 */
	int avLength;

	/**
	 * The value of the attribute
	 */
	byte[] avValue;

	/**
	 * Constructor
	 */
	public AvPair() {}

	/**
	 * Creates a pair whose length is that of the value
	 */
	public AvPair(int avId, byte[] value) {
		this.avId = avId;
		this.avLength = value.length;
		this.avValue = value;
	}

	/**
	 * Used only for EMPTY. The unused byte parameter just separates it from the public
	 * constructor.
	 */
	private AvPair(byte empty) {
		super();
		this.avId = 0;
		this.avLength = 0;
		this.avValue = null;
	}

	/**
	 * Returns the avValue as a string
	 * 
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public final String asString() throws UnsupportedEncodingException {
		return new String(avValue, "UTF-16LE");
	}

	/**
	 * Write this object to a byte array output stream
	 * @param baos
	 */
	public final void writeTo(DataView baos) {
		// set AV_PAIR.AvId
		baos.setLittleEndian16(avId);
		// set AV_PAIR.Length
		baos.setLittleEndian16(this.avLength);
		// The id and length are always written. So EMPTY writes four zero bytes, the id 0 pair
		// that toString shows as EOL.
		if (this.avLength > 0 && this.avValue != null) {
			// set AV_PAIR.Value
			baos.setBytes(this.avValue);
		}
	}

	public final void write(DataView view) {
		writeTo(view);
	}

	public final int length() {
		return avLength;
	}

	/**
	 * Reads a new AvPair from a byte reader
	 * @param baos
	 * @return
	 */
	public static AvPair read(DataView baos) {
		AvPair avpair = new AvPair();
		avpair.avId = baos.getLittleEndian16();
		avpair.avLength = baos.getLittleEndian16();
		// A zero-length pair leaves avValue null.
		if (avpair.avLength > 0) {
			avpair.avValue = baos.getBytes(avpair.avLength);
		}
		return avpair;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("id:").append(this.avId);
		buf.append(", value:");
		// Ids 1 to 5 and 9 hold UTF-16LE text. Id 6 holds a 32-bit little-endian number. Other ids
		// show no value.
		switch (this.avId) {
		case 0:
			buf.append("EOL");
			break;

		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 9:
			try {
				buf.append(this.asString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		case 6:
			buf.append(DataUtil.getLittleEndian32(avValue, 0));
			break;
		default:
			break;
		}
		
		return buf.toString();
	}
}
