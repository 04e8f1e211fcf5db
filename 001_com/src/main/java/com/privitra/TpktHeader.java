package com.privitra;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.renvatec.utils.DataView;

/**
 * Wire helpers of the RDP path: the TPKT record header, the variable-length integers of the input
 * extension, the wake-on-LAN packet and the resolving of configured folders.
 */
public final class TpktHeader {

	private TpktHeader() {
	}

	/**
	 * TPKT header: version 3, a reserved byte and the big-endian length of the whole record.
	 */
	public static void writeBigEndian16Record(DataView view, int length) {
		view.setByte(3);
		view.setByte(0);
		view.setBigEndian16(length);
	}

	/**
	 * TWO_BYTE_UNSIGNED_INTEGER: values below 0x80 take one byte, others two with the top bit set.
	 */
	public static void writeTwoByteUnsigned(DataView view, int value) {
		if (value < 0 || value > 0x7FFF) {
			throw new IllegalArgumentException("Value out of range: " + value);
		}
		if (value < 0x80) {
			view.setByte(value);
		} else {
			view.setByte(0x80 | (value >> 8));
			view.setByte(value & 0xFF);
		}
	}

	/**
	 * FOUR_BYTE_SIGNED_INTEGER: the first byte holds the byte count less one in its top two bits,
	 * the sign in bit 5 and the highest five bits of the magnitude.
	 */
	public static void writeFourByteSigned(DataView view, int value) {
		int sign = value < 0 ? 0x20 : 0;
		int abs = Math.abs(value);
		if (abs > 0x1FFFFFFF) {
			throw new IllegalArgumentException("Value out of range: " + value);
		}
		if (abs <= 0x1F) {
			view.setByte(sign | abs);
		} else if (abs <= 0x1FFF) {
			view.setByte(0x40 | sign | (abs >> 8));
			view.setByte(abs & 0xFF);
		} else if (abs <= 0x1FFFFF) {
			view.setByte(0x80 | sign | (abs >> 16));
			view.setByte((abs >> 8) & 0xFF);
			view.setByte(abs & 0xFF);
		} else {
			view.setByte(0xC0 | sign | (abs >> 24));
			view.setByte((abs >> 16) & 0xFF);
			view.setByte((abs >> 8) & 0xFF);
			view.setByte(abs & 0xFF);
		}
	}

	/**
	 * Sends the magic packet (6 x 0xFF, then the MAC 16 times) to UDP port 9 of the given address.
	 */
	public static void sendWakeOnLan(String ip, String mac) throws IOException {
		String[] parts = mac.split("[:\\-]");
		if (parts.length != 6) {
			throw new IOException("Invalid MAC address: " + mac);
		}
		byte[] macBytes = new byte[6];
		for (int i = 0; i < 6; i++) {
			macBytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		byte[] packet = new byte[6 + 16 * 6];
		for (int i = 0; i < 6; i++) {
			packet[i] = (byte) 0xFF;
		}
		for (int i = 6; i < packet.length; i += 6) {
			System.arraycopy(macBytes, 0, packet, i, 6);
		}
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(ip), 9));
		}
	}

	/**
	 * A relative folder is taken from the working folder.
	 */
	public static Path resolvePath(String path) {
		return Paths.get(path).toAbsolutePath().normalize();
	}
}
