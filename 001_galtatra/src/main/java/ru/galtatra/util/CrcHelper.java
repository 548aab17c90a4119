/*
 * Computes a 16-bit CRC (polynomial 0x8005, start value 0, most significant bit first) through a
 * 256-entry table built once at class load; GetCrc16Msb validates its arguments and returns the
 * CRC as two big-endian bytes.
 */
package ru.galtatra.util;

import java.nio.ByteBuffer;

/* Вычисление контрольной суммы CRC16 */
public class CrcHelper {

	static private int poly = 0x8005;

	static private final char[] table;
	static private char initialValue;
	static {
		table = new char[256];
		initialValue = (char) 0;

		// Each entry is the CRC of the single byte i placed in the high half; char arithmetic
		// drops bits shifted past 16.
		for (int i = 0; i < table.length; ++i) {

			char temp = (char) 0;
			char a = (char) (i << 8);
			for (int j = 0; j < 8; ++j) {
				if (((temp ^ a) & 0x8000) != 0) {
					temp = (char) ((temp << 1) ^ poly);
				} else {
					temp <<= 1;
				}
				a <<= 1;
			}
			table[i] = temp;
		}
	}

	static public char ComputeChecksum(byte[] bytes, int startIndex, int length) {

		char crc = initialValue;

		for (int i = startIndex; i < startIndex + length; i++) {
			// The unsigned top byte of crc, XORed with the input byte masked to 0..255, indexes
			// the table; a zero length returns 0.
			crc = (char) ((crc << 8) ^ table[(crc >> 8) ^ (0xff & bytes[i])]);
		}
		return crc;
	}

	static public byte[] GetCrc16Msb(byte[] packet, int startIndex, int length) {

		// Needs two spare bytes after the range: length 10 from index 0 requires a packet of at
		// least 12.
		if (length < 1 || packet == null || (startIndex + length + 2) > packet.length)
			return null;

		char crc = ComputeChecksum(packet, startIndex, length);

		return ByteBuffer.allocate(2).putShort((short) (crc & 0xffff)).array();
	}
}
