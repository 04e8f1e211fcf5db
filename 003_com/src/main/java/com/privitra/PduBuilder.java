/*
 * Writes fixed binary blocks into a DataView, field after field in little-endian order. Each
 * writer is static and depends only on the view passed in; the config field is only stored. Each
 * block starts with a 16-bit value followed by a 16-bit size equal to the block's total byte
 * count, so several writers can be chained into one buffer. writeConfirmActivePdu follows the same
 * size rule and embeds both key tables.
 */
package com.privitra;

import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

public final class PduBuilder
{


	/**
	 * Written verbatim, all 16 bytes, by writeConfirmActivePdu; its length is part of that block's
	 * 0x5f size.
	 */
	public static final byte[]  defaultKey =
	{ (byte)0x5C, (byte)0x03, (byte)0x0B, (byte)0x4F, (byte)0x54, (byte)0xb1, (byte)0x7A, (byte)0x14, (byte)0x9e, (byte)0x9f, (byte)0x85, (byte)0x08,
	  (byte)0xcb, (byte)0x0f, (byte)0x36, (byte)0xFF };


	/**
	 * The second 16-byte table written by writeConfirmActivePdu, also counted in its size.
	 */
	public static final byte[]  secondaryKey =
	{ (byte)0x8f, 0x65, (byte)0x98, (byte)0xc4, 0x10, 0x23, 0x41, 0x02, 0x18, (byte)0x9a, (byte)0xac, 0x45, 0x69, (byte)0xC2, (byte)0xe8,
	  (byte)0xfe };


	public static Logger log = Logger.getLogger( RdpConnection.class.getName() );


	/**
	 * Stored by the constructor; none of the static writers read it.
	 */
	public RdpConfig config;

	public PduBuilder(RdpConfig config) {
		this.config = config;
	}


	/**
	 * Advances 8 bytes without writing them.
	 */
	public static void skipHeader(DataView hdr)
	{
		hdr.skipPosition(8);
	}

	/**
	 * Size 8 is 4 header bytes plus one 32-bit zero.
	 */
	public static void writeOrderCapability(DataView hdr)
	{
		hdr.setLittleEndian16(15);
		hdr.setLittleEndian16(8);

		hdr.setLittleEndian32(0);
	}

	/**
	 * Size 8 is 4 header bytes, one 16-bit value and 2 skipped bytes.
	 */
	public static void writePointerCapability(DataView hdr)
	{
		hdr.setLittleEndian16(14);
		hdr.setLittleEndian16(8);

		hdr.setLittleEndian16(1);
		hdr.skipPosition(2);
	}

	public static void writeSoundCapability(DataView hdr)
	{
		hdr.setLittleEndian16(12);
		hdr.setLittleEndian16(8);

		hdr.setLittleEndian16(1);
		hdr.skipPosition(2);
	}

	/**
	 * Size 40 is 4 header bytes, 24 skipped bytes and six 16-bit values.
	 */
	public static void writeBitmapCapability(DataView hdr)
	{
		hdr.setLittleEndian16(4);
		hdr.setLittleEndian16(40);

		hdr.skipPosition(24);
		hdr.setLittleEndian16(0xc8);
		hdr.setLittleEndian16(0x100);
		hdr.setLittleEndian16(0x12c);
		hdr.setLittleEndian16(0x400);
		hdr.setLittleEndian16(0x106);
		hdr.setLittleEndian16(0x1000);
	}

	public static void writeInputCapability(DataView hdr)
	{
		hdr.setLittleEndian16(10);
		hdr.setLittleEndian16(8);

		hdr.setLittleEndian16(6);
		hdr.setLittleEndian16(0);
	}

	/**
	 * Size 12 is 4 header bytes plus four 16-bit zeros.
	 */
	public static void writeOffscreenCapability(DataView hdr)
	{
		hdr.setLittleEndian16(7);
		hdr.setLittleEndian16(12);

		hdr.setLittleEndian16(0);
		hdr.setLittleEndian16(0);
		hdr.setLittleEndian16(0);
		hdr.setLittleEndian16(0);
	}

	public static void writeColorCapability(DataView hdr)
	{
		hdr.setLittleEndian16(5);
		hdr.setLittleEndian16(12);

		hdr.setLittleEndian16(0);
		hdr.setLittleEndian16(0);
		hdr.setLittleEndian16(2);
		hdr.setLittleEndian16(2);
	}

	/**
	 * Size 10 is 4 header bytes plus three 16-bit values.
	 */
	public static void writeGlyphCapability(DataView hdr)
	{
		hdr.setLittleEndian16(8);
		hdr.setLittleEndian16(10);

		hdr.setLittleEndian16(1);
		hdr.setLittleEndian16(20);
		hdr.setLittleEndian16(20);
	}

	public static void writeShareCapability(DataView hdr)
	{
		hdr.setLittleEndian16(9);
		hdr.setLittleEndian16(8);

		hdr.setLittleEndian16(0);
		hdr.setLittleEndian16(0);
	}



	/**
	 * Size 0x34 (52) is 4 header bytes, the 40-byte array, three 16-bit values and 2 skipped
	 * bytes.
	 */
	public static void writeBitmapCodecCapability(DataView hdr)
	{
		hdr.setLittleEndian16(0x10);
		hdr.setLittleEndian16(0x34);
		byte[] remotefx_guid = new byte[40]; 
		// Only the listed indices are set; the others stay zero from array creation.
		remotefx_guid[0]=(byte)0xfe;remotefx_guid[2]=4;remotefx_guid[4]=(byte)0xfe;remotefx_guid[6]=4;remotefx_guid[8]=(byte)0xfe;remotefx_guid[10]=8;remotefx_guid[12]=(byte)0xfe;remotefx_guid[14]=8;remotefx_guid[16]=(byte)0xfe;remotefx_guid[18]=16;remotefx_guid[20]=(byte)0xfe;remotefx_guid[22]=32;remotefx_guid[24]=(byte)0xfe;remotefx_guid[26]=64;remotefx_guid[28]=(byte)0xfe;remotefx_guid[30]=(byte)0x80;remotefx_guid[32]=(byte)0xfe;remotefx_guid[35]=1;remotefx_guid[36]=64;remotefx_guid[39]=1;
		hdr.setBytes(remotefx_guid);
		hdr.setLittleEndian16(0x100);
		hdr.setLittleEndian16(0x100);
		hdr.setLittleEndian16(2);
		hdr.skipPosition(2);
	}

	/**
	 * Size 12 is 4 header bytes plus two 32-bit values.
	 */
	public static void writeFontCapability(DataView hdr)
	{
		hdr.setLittleEndian16(20);
		hdr.setLittleEndian16(12);

		hdr.setLittleEndian32(0);
		hdr.setLittleEndian32(0x640);
	}

	public static void writeControlCapability(DataView hdr)
	{
		hdr.setLittleEndian16(23);
		hdr.setLittleEndian16(8);

		hdr.setLittleEndian32(3);
	}

	/**
	 * Size 0x0b (11) is 4 header bytes, one 32-bit value, a single byte and one 16-bit value,
	 * which is why the size is odd.
	 */
	public static void writeActivateCapability(DataView hdr)
	{
		hdr.setLittleEndian16(0x18);
		hdr.setLittleEndian16(0x0b);
		hdr.setLittleEndian32(2);
		hdr.setByte((byte) 3);
		hdr.setLittleEndian16(0x0c);
	}

	/**
	 * Size 6 is 4 header bytes plus one 16-bit value.
	 */
	public static void writeSynchronizeCapability(DataView hdr)
	{
		hdr.setLittleEndian16(27);
		hdr.setLittleEndian16(6);

		hdr.setLittleEndian16(1);
	}

	/**
	 * Size 0x0c is 4 header bytes, one 32-bit value and 4 skipped bytes.
	 */
	public static void writeFrameAckCapability(DataView s)
	{
		s.setLittleEndian16(0x1c);
		s.setLittleEndian16(0x0c);
		s.setLittleEndian32(0x52);
		s.skipPosition(4);
	}

	/**
	 * The 0x5f (95) size adds up as follows: 4 header bytes, 20 for the byte, key, byte and short,
	 * 12 for three 32-bit values, then groups of 8, 7, 6, 8 and 8, the 16-byte secondaryKey and 6
	 * trailing bytes.
	 */
	public static void writeConfirmActivePdu(DataView s)
	{
		s.setLittleEndian16(0x1d);
		s.setLittleEndian16(0x5f);

		s.setByte(2);
		// Changing the length of defaultKey would make the 0x5f size written above wrong.
		s.setBytes(defaultKey);
		s.setByte(3);
		s.setLittleEndian16(0x31);

		s.setLittleEndian32(0x31);
		s.setLittleEndian32(0x01);
		s.setLittleEndian32(0x25);

		s.setLittleEndian16(0xcbc0);
		s.setLittleEndian32(0x08);
		s.setLittleEndian16(0x01);

		s.setLittleEndian16(0xcbc1);
		s.setLittleEndian32(0x1d);
		s.setByte(0x1);

		s.setLittleEndian16(0xcfc0);
		s.setLittleEndian16(0x2);
		s.setLittleEndian16(0x8);

		s.setLittleEndian16(0x100);
		s.setLittleEndian16(0x40);
		s.setByte(0x0);
		s.setByte(0x1);
		s.setByte(0x1);
		s.setByte(0x1);

		s.setLittleEndian16(0x100);
		s.setLittleEndian16(0x40);
		s.setByte(0x0);
		s.setByte(0x1);
		s.setByte(0x1);
		s.setByte(0x4);

		s.setBytes(secondaryKey);

		s.setByte(0x1);
		s.setLittleEndian16(0x3);
		s.setByte(0x1);
		s.setByte(0x1);
		s.setByte(0x3);
	}


}
