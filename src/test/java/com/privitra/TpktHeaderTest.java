package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import net.renvatec.utils.DataView;

import org.junit.jupiter.api.Test;

/**
 * Wire encodings of the RDP input path: TPKT header and the variable-length integers of the
 * touch input (MS-RDPEI).
 */
class TpktHeaderTest {

	private static byte[] written(java.util.function.Consumer<DataView> writer) {
		DataView view = new DataView(16);
		writer.accept(view);
		return Arrays.copyOf(view.getData(), view.getPosition());
	}

	@Test
	void tpktHeaderIsVersionReservedAndBigEndianLength() {
		assertArrayEquals(new byte[] { 3, 0, 0x01, 0x2C }, written(v -> TpktHeader.writeBigEndian16Record(v, 300)));
	}

	@Test
	void twoByteUnsignedSwitchesToTwoBytesAt0x80() {
		assertArrayEquals(new byte[] { 0x7F }, written(v -> TpktHeader.writeTwoByteUnsigned(v, 0x7F)));
		assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0x80 }, written(v -> TpktHeader.writeTwoByteUnsigned(v, 0x80)));
		assertThrows(IllegalArgumentException.class, () -> written(v -> TpktHeader.writeTwoByteUnsigned(v, 0x8000)));
	}

	@Test
	void fourByteSignedCarriesCountAndSignInTheFirstByte() {
		assertArrayEquals(new byte[] { 0x1F }, written(v -> TpktHeader.writeFourByteSigned(v, 31)));
		assertArrayEquals(new byte[] { 0x21 }, written(v -> TpktHeader.writeFourByteSigned(v, -1)));
		assertArrayEquals(new byte[] { 0x40, 0x20 }, written(v -> TpktHeader.writeFourByteSigned(v, 32)));
		assertArrayEquals(new byte[] { (byte) 0x80, 0x20, 0x00 }, written(v -> TpktHeader.writeFourByteSigned(v, 0x2000)));
		assertArrayEquals(new byte[] { (byte) 0xE0, 0x20, 0x00, 0x00 }, written(v -> TpktHeader.writeFourByteSigned(v, -0x200000)));
		assertThrows(IllegalArgumentException.class, () -> written(v -> TpktHeader.writeFourByteSigned(v, 0x20000000)));
	}
}
